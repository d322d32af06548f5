/*
 * Lets a user write a comment on a story passed in through the intent and, in the same submit,
 * attach a category and tags to that story. onCreate reads the story and sends a guest who has not
 * set a password to registration. onClick sends the comment through CommentStory, which reports
 * back to the static handler, and opens picker activities whose results onActivityResult stores in
 * selectType and tagSB. tagSB is the state shared between the tag picker and submission: it is
 * written as a "|name:code|" chain and parsed back both to reopen the picker and to build the
 * request fields.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.biz.CommentStory;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetUtils;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SerializableMap;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CommentActivity extends CompatStatusBarActivity implements View.OnClickListener{

	private TextView commentBtn;
	private ImageView cancelBtn;
	private EditText comemntEt;
	private EditText subjectEt;
	/**
	 * -1 means no story was received; the submit branch checks this before sending anything.
	 */
	private int storyId = -1;
	private StoryInformation mStoryInformation;
	private RelativeLayout typeRl,tagRl;
	private String[] mItems;
	private MyApplication mMyApplication;
	/**
	 * typeCodes[i] is the server code for mItems[i], and tagCodes pairs with nItems the same way,
	 * so the arrays must stay index-aligned.
	 */
	private int[] typeCodes,tagCodes;
	/**
	 * Check flags parallel to mItems, sent to and returned from the type picker so earlier choices
	 * stay checked when it is reopened.
	 */
	boolean[] isChooseType;
	boolean[] isChoose;
	private String myStoryTag;//故事已有的tag
	private String[] nItems;
	private String storyName;
    /**
     * Layout is a leading "|" then "name:code|" per tag, with code "-1" for tags the user typed,
     * e.g. "|fun:-1|Love:12|".
     */
    private  StringBuffer tagSB = new StringBuffer();// 记录tag
    private HashMap<String, String> hashMap = new HashMap<String, String>();// 记录名称对应的ID
    private String mark = "";//"0"代表游客未设置密码（未注册）
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // On KITKAT and above the toolbar and status bar take the accent color; below that both
        // bars are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusBarColor = ContextCompat.getColor(this, R.color.colorAccent);
            toolbar.setBackgroundColor(statusBarColor);
            setImmersiveStatusBar(false,statusBarColor);
            toolbar.setVisibility(View.VISIBLE);

            setBarVisiable(View.VISIBLE);

        } else {
            toolbar.setVisibility(View.GONE);

            setBarVisiable(View.GONE);
        }

        //判断游客是否已经注册过，注册过才能进行添加标签，否则直接跳转注册
        mark = SharedPreferenceUtils.getSPInformation(this,"guestIsLogin","is_set_pass");
        LogUtil.e("UserFrament"+mark);
        if("0".equals(mark)){
            // Redirects only when the logged-in name equals the guest account's name, i.e. the
            // current user is still that unregistered guest.
            if(SharedPreferenceUtils.getSPInformation(this,"uesrIsLogin","name").equals(SharedPreferenceUtils.getSPInformation(this,"guestIsLogin","name"))){
                Intent intent = new Intent(this,RegisterAcitivity.class);
                intent.putExtra("UserFragment","UserFragment");
                startActivityForResult(intent,1);
                // finish() only schedules closing, so the rest of onCreate still runs after it.
                finish();
            }
        }
        mMyApplication = MyApplication.getInstance();
    	// Must exist before any comment is sent, because CommentStory reports its result through
    	// this handler.
    	handler = new MyCommentActivity(CommentActivity.this);
		Intent intent = getIntent();
		mStoryInformation = (StoryInformation) intent.getSerializableExtra("myStory");

		if(mStoryInformation != null){
			LogUtil.e(mStoryInformation.toString());
	    	storyId = mStoryInformation.getStoryNid();
	    	LogUtil.e(storyId+"");
	    	storyName = mStoryInformation.getStoryName();
	    	myStoryTag = mStoryInformation.getStoryTage();
		}else {
			CustomToast.showToast(CommentActivity.this, getString(R.string.comment_activity_cannot_find_story));
			finish();
		}
    	// Runs even after the finish() above, so the views are wired either way.
    	init();
    }

  

	private void init() {
		commentBtn = (TextView) findViewById(R.id.btn_comment_activity);
		comemntEt = (EditText) findViewById(R.id.et_comment_comment_activity);
		subjectEt = (EditText) findViewById(R.id.et_comment_subject_activity);
		cancelBtn = (ImageView) findViewById(R.id.btn_comment_cancel);
		cancelBtn.setOnClickListener(this);
		commentBtn.setOnClickListener(this);

		//选择类型和标签
		typeRl = (RelativeLayout) findViewById(R.id.btn_create_fragment_storyType);
		typeRl.setOnClickListener(this);
		tagRl = (RelativeLayout) findViewById(R.id.btn_create_fragment_storyTag);
		tagRl.setOnClickListener(this);
		
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_comment_activity) {
			if("".equals(comemntEt.getText().toString())){
				CustomToast.showToast(CommentActivity.this, getString(R.string.comment_activity_comment_content_not_null));
				
			}else {
				if(storyId != -1){
					// The comment request and the tag update below are sent independently; the
					// handler closes the activity on comment success whatever the tag request
					// does.
					new CommentStory().comment(CommentActivity.this,storyId+"", subjectEt.getText().toString(),comemntEt.getText().toString(), handler);
					LogUtil.e("selectTag："+selectTag);
					LogUtil.e("selectType："+selectType);
					LogUtil.e("tagSB："+tagSB);
					// tagSB stays empty until the tag picker has returned once, so this needs a
					// picked type, a picked tag or a picker result.
					if(selectTag != -1 || selectType != -1 || !tagSB.toString().equals("")){
					   //编辑tag和type

						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("type", "usertag");
						hashMap.put("title", storyName);
						hashMap.put("field_nid_tagged[und]", mStoryInformation.getStoryNid()+"");
						//当type发生变化时
						if(selectType != -1){

							hashMap.put("field_user_storytype[und]["+selectType+"]", selectType+"");
							LogUtil.e(selectType+"");

						}
						//类型型tag发生变化时
						if(tagSB != null){
							String tagStr = tagSB.toString();
							LogUtil.e("tag"+tagStr);
							String str = new String();
							String mystr;
							int i=0;
							// Walks entries from the end. For "|fun:-1|Love:12|" the first pass
							// reads "12" between the last ":" and the last "|" and adds it; the
							// second pass reads "-1" and skips it.
							while (tagStr.lastIndexOf(":")!= -1){
									str = tagStr.substring(tagStr.lastIndexOf(":")+1, tagStr.lastIndexOf("|"));
									//过滤掉非正常的标签
									if(!str.equals("-1")){
										hashMap.put("field_user_storytag[und]["+str+"]", str);
									}


								// Drops the ":" and the character before it, e.g.
								// "|fun:-1|Love:12|" becomes "|fun:-1|Lov", so the next
								// lastIndexOf(":") finds the previous entry.
								mystr = tagStr.substring(0, tagStr.lastIndexOf(":")-1);
								tagStr = mystr;
							}

							//标签型tag发生变化时
							String editTag = tagSB.toString();
							LogUtil.e(editTag);
							if(editTag.lastIndexOf("|")!=-1 && editTag !=null) {
								LogUtil.e(editTag.lastIndexOf("|") + "");
								// Trimming the final "|" leaves each entry's code at the very end,
								// e.g. "|fun:-1|Love:12".
								editTag = editTag.substring(0, editTag.lastIndexOf("|"));
								LogUtil.e(editTag);
								// Keywords are numbered from 0 in reverse order of appearance,
								// since entries are read from the end.
								while (editTag.lastIndexOf(":") != -1) {
									String strs = new String();
									//过滤出用户自己填写的标签
									strs = editTag.substring(editTag.lastIndexOf(":") + 1, editTag.length());
									if (strs.equals("-1")) {
										// For a typed tag the name lies between the last "|" and
										// the last ":", e.g. "fun" in "|fun:-1".
										strs = editTag.substring(editTag.lastIndexOf("|") + 1, editTag.lastIndexOf(":"));
										LogUtil.e(strs);
										hashMap.put("field_keywords[und][" + i + "][value]", strs);
										i++;

									}
									String mystr1;
									// When the last "|" is at index 0 only the first entry
									// remained, so the string is emptied to end the loop.
									if(editTag.lastIndexOf("|")==0 || editTag.lastIndexOf("|")==-1)
										mystr1="";
									else
									   mystr1 = editTag.substring(0, editTag.lastIndexOf("|"));
									editTag = mystr1;
								}
							}
						}
						LogUtil.e(hashMap.toString());
						LogUtil.e("hashMap.size():"+hashMap.size());
						if(hashMap.size()!=0) {
							RequestManager manager = RequestManager.getInstance(this);
							// The result of the tag update is only logged; the user gets no
							// message either way.
							manager.requestAsyn("ss/node/", 3, hashMap, new RequestManager.ReqCallBack<String>() {
								@Override
								public void onReqSuccess(String result) {
									LogUtil.e(result);
								}
								@Override
								public void onReqFailed(String errorMsg) {
									LogUtil.e(errorMsg);
								}
							});
						}
					}


				}else {
					CustomToast.showToast(CommentActivity.this, getString(R.string.comment_activity_comment_content_not_null));
				}
			}
		}
		if (id == R.id.btn_comment_cancel) {
			finish();
			overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
		}

		if(id == R.id.btn_create_fragment_storyType){
			mItems = mMyApplication.getTypeItems();
			typeCodes = mMyApplication.getTypeCodes();
			if(mItems!=null&& typeCodes!=null) {
				// Sized only once, so the flags survive later reopenings.
				if (isChooseType == null)
					isChooseType = new boolean[mItems.length];

				Intent startTagIntent = new Intent(this, TagOrTypeActivity.class);
				startTagIntent.putExtra("storyName", mItems);
				startTagIntent.putExtra("item_select", isChooseType);
				startTagIntent.putExtra("title", "请选择故事分类");
				startActivityForResult(startTagIntent, 293);
			}else {
				// Fallback when the application holds no type list; isFailure is empty, so a
				// failed fetch leaves the tap without visible effect.
				new NetUtils().getType(this, new NetUtils.UtilCallBack() {
					@Override
					public void isSuccess(String[] items, int[] codes) {
						CommentActivity.this.mItems =items;
						CommentActivity.this.typeCodes = codes;
						if (isChooseType == null)
							isChooseType = new boolean[mItems.length];

						Intent startTagIntent = new Intent(CommentActivity.this, TagOrTypeActivity.class);
						startTagIntent.putExtra("storyName", mItems);
						startTagIntent.putExtra("item_select", isChooseType);
						startTagIntent.putExtra("title", "请选择故事分类");
						startActivityForResult(startTagIntent, 293);
					}

					@Override
					public void isFailure() {

					}
				});
			}
		}

		if(id == R.id.btn_create_fragment_storyTag){
			nItems = mMyApplication.getTagItems();
			tagCodes = mMyApplication.getTagCodes();
			if(nItems!=null&&tagCodes!=null) {
				if (isChoose == null)
					isChoose = new boolean[nItems.length];

				// The name-to-code map is filled only once, from the first tag list seen.
				if (hashMap.size() == 0) {
					for (int i = 0; i < nItems.length; i++) {
						hashMap.put(nItems[i], tagCodes[i] + "");
					}
				}
				ArrayList<String> array = new ArrayList<String>();
				String s;
				if (tagSB != null && !"".equals(tagSB.toString())) {
					s = tagSB.toString();
					while (s.indexOf(":") != -1) {
						// Takes the text between the "|" before each ":" and that ":". For
						// "|fun:-1|Love:12|" the first pass yields "fun" and leaves "-1|Love:12|",
						// and the next yields "Love"; typed and listed tags are both included.
						array.add(s.substring(s.substring(0, s.indexOf(":")).indexOf("|") + 1, s.indexOf(":")));
						s = s.substring(s.indexOf(":") + 1, s.length());
					}
				}

				Intent startTagIntent = new Intent(this, WriteTagAndTypeActivity.class);
				startTagIntent.putExtra("array", array);
				LogUtil.e(myStoryTag);
				// The story's existing tags go to the picker along with the current selection.
				startTagIntent.putExtra("tag", myStoryTag);
				startActivityForResult(startTagIntent, 548);

			}else {
				new NetUtils().getTag(this, new NetUtils.UtilCallBack() {
					@Override
					public void isSuccess(String[] items, int[] codes) {
						CommentActivity.this.nItems =items;
						CommentActivity.this.tagCodes = codes;

						if (hashMap.size() == 0) {
							for (int i = 0; i < nItems.length; i++) {
								hashMap.put(nItems[i], tagCodes[i] + "");
							}
						}
						if (isChoose == null)
							isChoose = new boolean[nItems.length];

						ArrayList<String> array = new ArrayList<String>();
						String s;
						if (tagSB != null && !"".equals(tagSB.toString())) {
							s = tagSB.toString();
							while (s.indexOf(":") != -1) {
								array.add(s.substring(s.substring(0, s.indexOf(":")).indexOf("|") + 1, s.indexOf(":")));
								s = s.substring(s.indexOf(":") + 1, s.length());
							}
						}

						Intent startTagIntent = new Intent(CommentActivity.this, WriteTagAndTypeActivity.class);
						startTagIntent.putExtra("array", array);
						LogUtil.e(myStoryTag);
						startTagIntent.putExtra("tag", myStoryTag);
						startActivityForResult(startTagIntent, 548);
					}

					@Override
					public void isFailure() {

					}
				});
			}
		}
	}

	private MyCommentActivity handler; 
	
	/**
	 * Receives the comment result from CommentStory on the main thread and holds the activity only
	 * weakly.
	 */
	private static class MyCommentActivity extends Handler{
		/**
		 * 添加弱引用，避免内存泄漏
		 */
		WeakReference<CommentActivity> mWeekReference;
		
		
		public MyCommentActivity(CommentActivity mCommentActivity) {
			this.mWeekReference = new WeakReference<CommentActivity>(mCommentActivity);
		}


		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// If the activity has already been collected the message is dropped.
			CommentActivity mCommentActivity = mWeekReference.get();
			if(mCommentActivity != null){
				// what == 1 is success, which also closes the screen; any other value only shows
				// the failure toast.
				if(msg.what == 1){
					CustomToast.showToast(mCommentActivity.getBaseContext(), mCommentActivity.getString(R.string.comment_activity_comment_success));
					mCommentActivity.finish();
					mCommentActivity.overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
				}else{
					CustomToast.showToast(mCommentActivity.getBaseContext(), mCommentActivity.getString(R.string.comment_activity_comment_failure));
				}
			}
		}
	} 

		private int selectTag = -1;
		private int selectType = -1;
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The loop keeps the last checked item, e.g. flags [false,true,true] with codes
			// [4,7,9] give selectType 9; resetting to -1 first means no checked item leaves no
			// type.
			if(requestCode == 293 && resultCode == TagOrTypeActivity.OK){
				isChooseType = data.getBooleanArrayExtra("return_position");
				selectType = -1;

				for (int i = 0; i < isChooseType.length; i++) {
					if (isChooseType[i]) {
						LogUtil.e(mItems[i]);
						selectType = typeCodes[i];
						LogUtil.e(selectType+"");
					}

				}
		}else if (requestCode == 294 && resultCode == TagOrTypeActivity.OK){
				// Unlike the type branch, selectTag is not reset first, so a result with nothing
				// checked keeps the previous code.
				isChoose = data.getBooleanArrayExtra("return_position");
			for (int i = 0; i < isChoose.length; i++) {
				if (isChoose[i]) {
					LogUtil.e(nItems[i]);
					selectTag = tagCodes[i];
					LogUtil.e(selectTag+"");
				}
			}
		}else if(requestCode == 548 && resultCode == RESULT_OK){
				// The extras hold "hashMap", the chosen listed tags as name to code, and "array",
				// the tags the user typed.
				Bundle bundle = data.getExtras();
				SerializableMap serializableMap = (SerializableMap) bundle.get("hashMap");
				ArrayList<String> array = bundle.getStringArrayList("array");
				if(array == null){
					array = new ArrayList<String>();
				}
				HashMap<String, String> hashMap = serializableMap.getMap();
				LogUtil.e("------------");
				// Rebuilt from scratch on each result; after setLength(0) the string is empty, so
				// the leading "|" is appended every time.
				tagSB.setLength(0);
				if(tagSB.toString().equals(""))
					tagSB.append("|");
				for (int i = 0; i < array.size(); i++) {
					LogUtil.e(array.get(i)+"");
					tagSB.append(array.get(i)+":-1"+"|");
				}
				// HashMap iteration order decides the order of listed tags in tagSB, not the order
				// of selection.
				Set<String>   set   =   hashMap.keySet();
				Iterator<String> iter = set.iterator();
				String key;
				while (iter.hasNext()) {
					key = iter.next();
					tagSB.append(key + ":");
					tagSB.append(hashMap.get(key) + "|");
					LogUtil.e(key+"");
					LogUtil.e(hashMap.get(key)+"");
				}
				LogUtil.e(tagSB.toString());
		}
	}



	
	/**
	 * Rebuilds tagSB from the isChoose flags as "name:code|" entries, looking each code up in the
	 * name-to-code map. It needs isChoose to be non-null and the map filled; an empty flag array
	 * leaves tagSB empty, without the leading "|".
	 */
	private void tagDialogSure() {
		tagSB.setLength(0);
		if(isChoose.length!=0)
			tagSB.append("|");
		for (int i = 0; i < isChoose.length; i++) {
			if (isChoose[i]) {
				tagSB.append(nItems[i] + ":" + hashMap.get(nItems[i])+ "|");
			}
		}
	}


}
