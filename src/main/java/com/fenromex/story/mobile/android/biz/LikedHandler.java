/*
 * Sends vote requests for a story node to the server through the shared RequestManager singleton.
 * Two methods set a vote of value 1 with value type points: one takes a caller-chosen tag and the
 * other uses the fixed tag vote. The third method deletes a node's vote-tagged entry. Each call
 * builds a new form map and returns the server reply to the caller's callback asynchronously.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.Context;

import com.fenromex.story.mobile.android.util.RequestManager;

import java.util.HashMap;

public class LikedHandler {
	private Context context;
	public final static String LINK_LISTEN = "listen", LINK_DOWNLOAD = "download", LINK_PAY = "pay",LINK_TASK_LISTEN = "tasklisten";

	public LikedHandler(Context context) {
		this.context = context;
	}

	/**
	 * 通过类型选中
	 */
	public void selectLikedByType(String nid, String type,RequestManager.ReqCallBack<String> mReqCallBack) {
		RequestManager requestManager = RequestManager.getInstance(context);
		HashMap<String, String> mHashMap = new HashMap<String, String>();
		// Every key addresses entry 0 of the votes array, so one request carries exactly one vote.
		mHashMap.put("votes[0][entity_id]", nid);
		mHashMap.put("votes[0][value]", "1");
		mHashMap.put("votes[0][tag]",type);
		mHashMap.put("votes[0][value_type]","points");
		// Uses the same endpoint and fields as selectLiked; only the tag differs.
		requestManager.requestAsyn("ss/votingapi/set_votes", 3, mHashMap, mReqCallBack);
	}

	/**
	 * 选中
	 */
	public void selectLiked(String nid, RequestManager.ReqCallBack<String> mReqCallBack) {
		RequestManager requestManager = RequestManager.getInstance(context);
		HashMap<String, String> mHashMap = new HashMap<String, String>();
		mHashMap.put("votes[0][entity_id]", nid);
		mHashMap.put("votes[0][value]", "1");
		mHashMap.put("votes[0][tag]","vote");
		mHashMap.put("votes[0][value_type]","points");
		requestManager.requestAsyn("ss/votingapi/set_votes", 3, mHashMap, mReqCallBack);
	}

	/**
	 * 取消选中
	 */
	public void cancel(String tid, RequestManager.ReqCallBack<String> mReqCallBack) {
		RequestManager requestManager = RequestManager.getInstance(context);
		HashMap<String, String> mHashMap = new HashMap<String, String>();
		// Deletion also names the entity type node and sends no value. It matches the fixed tag
		// vote that selectLiked sets, so votes set by selectLikedByType under another tag are not
		// addressed by this request.
		mHashMap.put("votes[0][entity_type]", "node");
		mHashMap.put("votes[0][entity_id]", tid);
		mHashMap.put("votes[0][tag]","vote");
		mHashMap.put("votes[0][value_type]","points");
		requestManager.requestAsyn("ss/votingapi/delete_votes",3,mHashMap,mReqCallBack);
	}
}
