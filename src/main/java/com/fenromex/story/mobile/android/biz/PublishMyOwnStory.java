package com.fenromex.story.mobile.android.biz;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Base64;

import com.fenromex.story.mobile.android.activity.RegisterAcitivity;
import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.constant.ServicesConfig;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.entity.UserOwnStory;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.ParserATASetFile;
import com.fenromex.story.mobile.android.util.ParserAndCompose;
import com.fenromex.story.mobile.android.util.ParserTTASetFile;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.RequestManager.ReqCallBack;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class PublishMyOwnStory {
	/**
	 * Used for preferences, the database, the request manager, toasts, broadcasts and starting the
	 * register screen; it must stay usable until the last asynchronous callback has run, since the
	 * callbacks use it.
	 */
	private Context context;
	/**
	 * Holds the row loaded by the latest publish call; the downstream methods receive the story as
	 * a parameter, so this field only records the last loaded one.
	 */
	private UserOwnStory userOwnStoryPublish;

	/**
	 * Stores the context only; no database manager exists until publish creates one.
	 */
	public PublishMyOwnStory(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Publishes by the entity's id alone: publish reloads the row from the database, so changes
	 * held in the passed object but not saved there are not sent.
	 */
	public void publishSelectHasPrice(UserOwnStory userOwnStory,
			PublishBack publishBack) {
		int storyId = userOwnStory.getId();
		LogUtil.e("-----------story id :" + storyId);
		publish(storyId, publishBack);
	}

	/**
	 * Created anew by each publish call and used afterwards by updateStoryTable and by the success
	 * callbacks that write results back; publishProduct uses its own local manager instead.
	 */
	private DBManager dbManager;

	/**
	 * 发布
	 * 
	 * @param id
	 *            本地数据库保存的对应id
	 * 
	 */
	public void publish(final int id, final PublishBack publishBack) {
		// A guest is sent to the register screen with an extra naming the user fragment, and
		// publishBack is not called on this path.
		if (isGus()) {
			Intent intent = new Intent(context, RegisterAcitivity.class);
			intent.putExtra("UserFragment", "UserFragment");
			context.startActivity(intent);
		} else {
			dbManager = new DBManager(context, DBHelper.getDBName(context));
			// Loads the row by primary key; the id must exist, because get(0) on an empty result
			// throws.
			ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(
					DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID
							+ " = ?", new String[] { id + "" }, null, null,
					null);
			userOwnStoryPublish = (UserOwnStory) arrayList.get(0);
			// With no server type nothing is sent and publishBack is not called.
			if (userOwnStoryPublish.getServerType() != null) {
				// Text stories: an empty or null url means the story has never been published, so
				// a new node is created; otherwise the existing node is updated.
				if (userOwnStoryPublish.getServerType().equals("MYTX")) {// 故事
					// 创建新的故事
					if ("".equals(userOwnStoryPublish.getUrl())
							|| userOwnStoryPublish.getUrl() == null) {
						LogUtil.e("storytext url创建新的"
								+ userOwnStoryPublish.getUrl());
						LogUtil.e("storytext id创建新的"
								+ userOwnStoryPublish.getId());
						LogUtil.e("storytext nid创建新的"
								+ userOwnStoryPublish.getNid());
						// A null text passes the first test because "".equals(null) is false, and
						// is then caught by the null check, so null and empty text both lead to
						// error(3).
						if (!"".equals(userOwnStoryPublish.getText())
								&& userOwnStoryPublish.getText() != null) {
							sendStory2Service(picSign, userOwnStoryPublish,
									publishBack);
						} else {
							if (publishBack != null) {
								publishBack.error(3);
							}
						}
					} else {// 更新已经存在的故事
						LogUtil.e("storytext走更新了");
						if (!"".equals(userOwnStoryPublish.getText())
								&& userOwnStoryPublish.getText() != null) {
							updateNetStoryText(picSign, userOwnStoryPublish,
									publishBack);
						} else {
							if (publishBack != null) {
								publishBack.error(3);
							}
						}
					}

				}
				LogUtil.e("绑定录音url:" + userOwnStoryPublish.getUrl());
				// A separate if rather than an else, but MYTX never matches these four recorded
				// types, so at most one branch runs. As with text, an empty url selects creation
				// and a stored url selects update, and both need a recording path, else error(3).
				if (userOwnStoryPublish.getServerType().equals("MYSR")
						|| userOwnStoryPublish.getServerType().equals("MYFR")
						|| userOwnStoryPublish.getServerType().equals("MYTR")
						|| userOwnStoryPublish.getServerType().equals("MYSA")) {// 录音
					// 2.创建新的录音
					if ("".equals(userOwnStoryPublish.getUrl())
							|| userOwnStoryPublish.getUrl() == null) {
						// 创建录音
						if ("".equals(userOwnStoryPublish.getRecording())
								|| userOwnStoryPublish.getRecording() == null) {
							if (publishBack != null) {
								publishBack.error(3);
							}
						} else {
							LogUtil.e("url:本地有录音");
							// recordSign goes in as the recording fid; it is only filled by the
							// success callback of sendRecord2Service, reached through
							// sendFile2Server.
							sendStory2ServiceForRecord(picSign,
									userOwnStoryPublish, recordSign, publishBack);
						}
					} else {// 3.更新录音
						LogUtil.e("story走更新了");
						if (!"".equals(userOwnStoryPublish.getRecording())
								&& userOwnStoryPublish.getRecording() != null) {
							// The update passes the same picSign and recordSign; updateNetStory
							// adds each to the form only when it is non-empty.
							updateNetStory(picSign, userOwnStoryPublish,
									recordSign, publishBack);
						} else {
							if (publishBack != null) {
								publishBack.error(3);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * @param picNumber
	 *            图片
	 * @param userOwnStory
	 *            故事
	 * @param fid
	 *            录音
	 * @param publishBack
	 */
	private void updateNetStory(String picNumber,
			final UserOwnStory userOwnStory, final String fid,
			final PublishBack publishBack) {

		// Stays empty when there is no recording or its duration cannot be read, and is still sent
		// as the story time.
		String timeStr = "";
		if (!"".equals(userOwnStory.getRecording())
				&& userOwnStory.getRecording() != null) {
			// 上传本地录音
			String tmpPath = userOwnStory.getRecording();
			File file = new File(tmpPath);
			LogUtil.e(tmpPath);
			// A missing recording ends the update silently: no request is made and publishBack is
			// not called.
			if (!file.exists()) {// 指定路径文件是否存在
				LogUtil.e("录音不存在");
				return;
			}
			LogUtil.e("file.length():" + file.length());
			// The limit comes from the MAXFILE setting in megabytes, with 20 kept when it is not a
			// number; 20 gives 20 × 1048576 = 20971520 bytes. The product is int arithmetic, so
			// settings of 2048 or more overflow it. The size check sits in finally so it runs
			// whether or not parsing succeeded, and a file over the limit ends the update without
			// a callback.
			String picSizeMax = new ServicesConfig().changeServicesUrl(context,
					ServicesConfig.MAXFILE);
			int resultInt = 20;
			try {
				resultInt = Integer.parseInt(picSizeMax);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				LogUtil.e("max size a:" + resultInt);
				if (file.length() > 1024 * 1024 * resultInt) {
					LogUtil.e("文件过大，不能上传");
					return;
				}
			}

			// Both substrings rely on the path having a '.' after its last '/': '/sd/rec01.tta'
			// gives name 'rec01' and extension 'tta', while a path with no '.' makes the first
			// substring throw.
			String recordingName = tmpPath.substring(
					tmpPath.lastIndexOf("/") + 1, tmpPath.lastIndexOf("."));

			String panduPath = tmpPath.substring(tmpPath.lastIndexOf(".") + 1,
					tmpPath.length());
			// A tta file is parsed and every sixth chunk, at indexes 5, 11, 17 and so on, is
			// composed into SDSTORAGE + name + '.mp4'; an IOException is only printed and leaves
			// the field composePath as it was.
			if ("tta".equals(panduPath)) {
				LogUtil.e("-----------" + recordingName);
				LogUtil.e("-----------这是tta文件");
				ParserTTASetFile parserTTASetFile = new ParserTTASetFile();
				try {
					parserTTASetFile.startHeadParse(file);
					ArrayList<byte[]> arrayList = parserTTASetFile
							.startDataParse();
					ArrayList<byte[]> arrayList1 = new ArrayList<byte[]>();
					for (int i = 5; i < arrayList.size(); i += 6) {
						LogUtil.e(arrayList.get(i).length + "");
						arrayList1.add(arrayList.get(i));
					}
					String composePath = new ParserAndCompose(
							MyConstant.SDSTORAGE + recordingName + ".mp4")
							.startHandler(arrayList1);
					// The path is stored in the field so that updateStory's callback can upload it
					// after the node update returns. A recording that is neither tta nor ata
					// (a local mp3 or mp4) is uploaded as a copy.
					this.composePath = composePath;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if ("ata".equals(panduPath)) {
				LogUtil.e("-----------" + recordingName);
				LogUtil.e("-----------这是ata文件");
				ParserATASetFile parserATASetFile = new ParserATASetFile();
				try {
					parserATASetFile.startParserHead(file);
					ArrayList<byte[]> arrayList = parserATASetFile
							.startParserData();
					ArrayList<byte[]> arrayList1 = new ArrayList<byte[]>();
					for (int i = 6; i < arrayList.size(); i += 7) {
						LogUtil.e(arrayList.get(i).length + "");
						arrayList1.add(arrayList.get(i));
					}
					String composePath = new ParserAndCompose(
							MyConstant.SDSTORAGE + recordingName + ".mp4")
							.startHandler(arrayList1);
					this.composePath = composePath;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				composePath = copyLocalRecording(file, recordingName, panduPath);
			}
			// An empty path means the copy failed; both this and a missing composed file report
			// error(2) before any request is made.
			if (composePath.equals("")) {
				if (publishBack != null) {
					publishBack.error(2);
				}
				return;
			}
			File file1 = new File(composePath);// 指定路径文件是否存在
			if (!file1.exists()) {
				if (publishBack != null) {
					publishBack.error(2);
				}
				return;
			}
			// 获取文件类型
			String filePath = file1.getPath();
			// The suffix keeps its dot, so only '.mp3' or '.mp4' pass; anything else ends the
			// update silently without a callback.
			String suffix = filePath.substring(filePath.lastIndexOf("."),
					filePath.length());
			String fileName = file1.getName();
			LogUtil.e(filePath);
			LogUtil.e(fileName);
			LogUtil.e(suffix);
			if (!suffix.equals(".mp3") && !suffix.equals(".mp4")) {
				LogUtil.e("录音请求类型错误");
				return;
			}

			// 获取文件时长
			MediaPlayer mediaPlayer = null;
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(composePath);
				mediaPlayer.prepare();
				double time = Double.valueOf(mediaPlayer.getDuration()) / 60000;
				LogUtil.e("上传时长 time:" + time);
				mediaPlayer.release();

				String a = time + "";
				BigDecimal bd = new BigDecimal(a)
						.setScale(2, BigDecimal.ROUND_HALF_UP);
				LogUtil.e("上传时长 time:" + bd.toString());
				timeStr = bd.toString();
			} catch (IOException e) {
				e.printStackTrace();
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
			}
		}

		// Type entries are read from the end, and each id must be followed by '|': '|xy:11|ab:12|'
		// yields '12' then '11', added as field_storytype[und][12] and [11]. Cutting one character
		// before the ':' leaves part of the name behind, which the next search passes over.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		if (userOwnStory.getType() != null) {
			String t = userOwnStory.getType();
			LogUtil.e("type" + t);

			while (t.lastIndexOf(":") != -1) {
				String temp = new String();
				temp = t.substring(t.lastIndexOf(":") + 1, t.lastIndexOf("|"));
				hashMap.put("field_storytype[und][" + temp + "]", temp);
				t = t.substring(0, t.lastIndexOf(":") - 1);

			}
		}
		// The picture and recording fids are sent only when non-empty.
		if (!"".equals(picNumber)) { // 图片数字
			hashMap.put("field_storypicture[und][0][fid]", picNumber);
		}
		if (!"".equals(fid)) { // 新录音数字 录音所在的URL
			hashMap.put("field_storyrecord[und][0][fid]", fid);
		}

		final RequestManager requestManager = RequestManager
				.getInstance(context);
		hashMap.put("type", "story");
		hashMap.put("title", userOwnStory.getStoryName()); // 故事名字
		hashMap.put("field_storyintro[und][0][value]",
				userOwnStory.getIntro());// 简介
		hashMap.put("field_storytime[und][0][value]", timeStr);// 录音的时间
		if (userOwnStory.getTag() != null) {
			final String tagString = userOwnStory.getTag();

			String temptag = tagString;
			// A tag string containing '-100' takes a server round trip: every name is sent to
			// storytag-list-json-check, names the server already knows become tag tids, and the
			// rest become keywords. The return below keeps the synchronous update at the end of
			// the method from also running.
			if (!TextUtils.isEmpty(temptag) && temptag.contains("-100")) {
				final HashMap<String, String> tagHashMap = new HashMap<String, String>();
				final ArrayList<String> valueArr = new ArrayList<String>();
				int i = 0;
				// Walks forward over the ':' separators, taking each name from just after the
				// first '|' before its ':', or from the start when there is none:
				// '|xy:11|ab:-100|' gives 'xy' and 'ab' as name_0 and name_1.
				while (temptag.contains(":")) {
					valueArr.add(temptag.substring(temptag.substring(0, temptag.indexOf(":")).indexOf("|") + 1,
							temptag.indexOf(":")));
					tagHashMap.put("name_" + i,
							temptag.substring(temptag.substring(0, temptag.indexOf(":")).indexOf("|") + 1,
									temptag.indexOf(":")));
					i++;
					temptag = temptag.substring(temptag.indexOf(":") + 1,
							temptag.length());
				}
				requestManager.requestAsyn("storytag-list-json-check",
						5, tagHashMap,
						new ReqCallBack<String>() {
							@Override
							public void onReqSuccess(String result) {
								LogUtil.e(result);
								try {
									JSONObject arr = new JSONObject(result);
									JSONArray arr1 = arr
											.getJSONArray("storytype");
									for (int j = 0; j < arr1.length(); j++) {
										JSONObject objp = arr1
												.getJSONObject(j);
										JSONObject objn = objp
												.getJSONObject("node");
										String tid = objn.getString("tid");
										String strS = "field_storytag[und]["
												+ tid + "]";
										hashMap.put(strS, tid);
										valueArr.remove(objn.getString("name"));
									}
									for (int j = 0; j < valueArr.size(); j++) {
										hashMap.put("field_keywords[und][" + j
												+ "][value]", valueArr.get(j));
									}
									updateStory(userOwnStory, publishBack,
											hashMap, requestManager);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// Left empty, so a failed tag check sends nothing and publishBack is
							// never called.
							@Override
							public void onReqFailed(String errorMsg) {
							}
						});

				return;

			}
			LogUtil.e("tag" + tagString);
			// Tags with id '-1' are skipped here and sent as keywords by the next loop; every
			// other id becomes field_storytag[und][id], using the same backward walk as the type
			// loop.
			int i = 0;
			String t = tagString;
			while (t.lastIndexOf(":") != -1) {
				String temp = new String();
				temp = t.substring(t.lastIndexOf(":") + 1, t.lastIndexOf("|"));
				LogUtil.e("tag" + temp);
				if (!temp.equals("-1")) {
					hashMap.put("field_storytag[und][" + temp + "]", temp);
				}
				LogUtil.e("tagfield_storytag[und][" + temp + "]");
				t = t.substring(0, t.lastIndexOf(":") - 1);

				LogUtil.e("tag" + t);

			}
			// Drops the final '|' so each remaining entry ends in its id, then reads entries from
			// the end: '|xy:11|ab:-1|' becomes '|xy:11|ab:-1', 'ab' is stored as keyword 0, the
			// string is cut to '|xy:11', '11' is not '-1', and a '|' at index 0 empties the
			// string. Keywords are therefore numbered in reverse order of the tags.
			String newTag = userOwnStory.getTag();
			LogUtil.e(newTag);
			LogUtil.e(newTag.lastIndexOf("|") + "");
			// +百科+:11 | 小迷糊 ： -1 | 吗 ： -1
			if (newTag.lastIndexOf("|") != -1) {
				newTag = newTag.substring(0, newTag.lastIndexOf("|"));
			}
			LogUtil.e(newTag);
			while (newTag.lastIndexOf(":") != -1) {
				String temp = new String();
				temp = newTag.substring(newTag.lastIndexOf(":") + 1,
						newTag.length());
				LogUtil.e("---------------------" + temp);
				LogUtil.e("---------------------" + newTag);
				if (temp.equals("-1")) {
					String tag = newTag.substring(newTag.lastIndexOf("|") + 1,
							newTag.lastIndexOf(":"));
					LogUtil.e(tag);
					hashMap.put("field_keywords[und][" + i + "][value]", tag); // --关键字如果已经存在需要用到的话
																				// 应该直接使用它的tid
					i++;
				}
				LogUtil.e(newTag);
				if (newTag.lastIndexOf("|") == 0
						|| newTag.lastIndexOf("|") == -1) {
					newTag = "";
				} else {
					newTag = newTag.substring(0, newTag.lastIndexOf("|"));
				}
			}
		}
		updateStory(userOwnStory, publishBack, hashMap, requestManager);

	}

	/**
	 * Sends the update for an existing recorded story to ss/node_data/{node number}/{random id}
	 * with the form fields in hashMap, then on success writes the nid back and attaches the
	 * converted and raw recordings.
	 */
	private void updateStory(final UserOwnStory userOwnStory,
			final PublishBack publishBack,
			final HashMap<String, String> hashMap,
			final RequestManager requestManager) {
		StringBuilder tempParams = new StringBuilder();
		int pos = 0;
		for (String key : hashMap.keySet()) {
			if (pos > 0) {
				tempParams.append("&");
			}
			try {
				tempParams.append(String.format("%s=%s", key,
						URLEncoder.encode(hashMap.get(key), "utf-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			pos++;
		}

		String params = tempParams.toString();
		LogUtil.e("params" + params);
		HashMap<String, String> tempmap = new HashMap<String, String>();
		tempmap.put("node", params);
		// The node number is the url's last path segment, so '…/node/123' gives '123'. A url
		// without '/' only logs: no request, no database write and no callback.
		String texturi = userOwnStory.getUrl();

		if (texturi.lastIndexOf("/") == -1) {
			LogUtil.e("AppSystemt异常");
		} else {
			String num = texturi.substring(texturi.lastIndexOf("/") + 1,
					texturi.length());
			LogUtil.e("num" + num);
			LogUtil.e(num);
			LogUtil.e(userOwnStory.getRandomID());
			// The local story list is refreshed before the request, so it changes even when the
			// request fails.
			updateStoryTable(userOwnStory);
			requestManager.requestAsyn("ss/node_data/" + num + "/"
					+ userOwnStory.getRandomID(), 4,
					hashMap, AccessControl.ACCESSTYPE_UPLOAD,
					new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							LogUtil.e("录音更新结果：" + result.toString());
							// A response without 'nid' leaves jsonNid at its initial value, which
							// is then stored and used in the attach urls.
							String jsonNid = "";
							try {
								JSONObject jsonObject = new JSONObject(
										result.toString());
								jsonNid = jsonObject.getString("nid");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							CustomToast.showToast(context, "更新成功", 0);
							MyProgressDialog.dialogDismiss();
							(userOwnStory)
									.setPublishTime(System.currentTimeMillis());
							ContentValues cv = new ContentValues();
							cv.put("my_story_publish_time",
									userOwnStory.getPublishTime());
							// The url is written back unchanged, so the next publish of this row
							// again takes the update path.
							cv.put("my_story_url", userOwnStory.getUrl());
							cv.put("my_story_nid", jsonNid);
							dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE,
									cv, DBHelper.ID + " = ?",
									new String[] { userOwnStory.getId() + "" });

							LogUtil.e("userOwnStory：" + userOwnStory.toString());
							LogUtil.e("图片地址：" + userOwnStory.getPicture());
							// The converted recording held in the composePath field is attached
							// with attach '0'; the picture is attached later from inside
							// bindingRec2Story, once that upload succeeds.
							if (!"".equals(userOwnStory.getRecording())
									&& userOwnStory.getRecording() != null) {

								/*
								 * 修改绑定服务器录音
								 */
								LogUtil.e("准备绑定录音");
								HashMap<String, String> hasMap2 = new HashMap<String, String>();
								hasMap2.put("field_name", "field_storyrecord");
								hasMap2.put("attach", "0");
								bindingRec2Story(jsonNid, composePath, "",
										hasMap2, userOwnStory);

								// 绑定原始数据文件
								HashMap<String, String> hasMap4 = new HashMap<String, String>();
								// The raw recording file as the user saved it is uploaded
								// separately as field_storydatafile; the content type follows the
								// suffix and falls back to application/octet-stream for anything
								// other than mp3 and mp4.
								hasMap4.put("field_name", "field_storydatafile");
								hasMap4.put("attach", "1");
								final RequestManager requestManager = RequestManager
										.getInstance(context);
								String url = "ss/node/" + jsonNid
										+ "/attach_file";
								File file = new File(
										userOwnStory.getRecording());// 指定路径文件是否存在
								// If the raw file is gone the callback returns before okBack, so
								// publishBack hears nothing even though the node update succeeded.
								if (!file.exists()) {
									return;
								}
								// 获取文件类型
								String filePath = file.getPath();
								String suffix = filePath.substring(filePath
										.lastIndexOf("."), filePath.length());
								String fileName = file.getName();
								LogUtil.e(filePath);
								LogUtil.e(fileName);
								LogUtil.e(suffix);
								String contentTyoe = "application/octet-stream";
								if (suffix.equals(".mp3")) {
									contentTyoe = "audio/mpeg";
								} else if (suffix.equals(".mp4")) {
									contentTyoe = "video/mp4";
								}

								LogUtil.e(url);
								LogUtil.e(filePath);
								LogUtil.e(fileName);
								LogUtil.e(contentTyoe);
								requestManager.requestFileAsyn(url, filePath,
										fileName,
										7,
										contentTyoe, hasMap4,
										new ReqCallBack<String>() {
											@Override
											public void onReqSuccess(
													String result) {
												LogUtil.e(result);
												LogUtil.e("音频绑定成功");
											}

											@Override
											public void onReqFailed(
													String errorMsg) {
												LogUtil.e(errorMsg);
												LogUtil.e("音频绑定失败");
											}
										});

							}
							// okBack(1) is reported right after the attach requests are started,
							// not after they finish.
							if (publishBack != null) {
								publishBack.okBack(1);
							}

						}

						@Override
						public void onReqFailed(String errorMsg) {
							// A failed node update reports error(0); the local story table was
							// already changed by updateStoryTable.
							if (publishBack != null) {
								publishBack.error(0);
							}
							LogUtil.e(errorMsg);
						}
					});

		}
	}

	/**
	 * Mirrors the story into the story-table row whose story_url is 'local:' + the row id, if that
	 * row exists. Intro, tag and type names, picture, a copy of the recording, nid and random id
	 * are written there, then UPDATE_LIST is broadcast so lists refresh. With no such row nothing
	 * happens.
	 */
	private void updateStoryTable(UserOwnStory userOwnStory) {
		String createUrl = "local:" + userOwnStory.getId();
		ArrayList<Object> arrayListTemp = (ArrayList<Object>) dbManager.query(
				DBHelper.DB_STORY_TABLE, null, "story_url = ?",
				new String[] { createUrl }, null, null, null);
		if (arrayListTemp != null && arrayListTemp.size() > 0) {
			StoryInformation storyInformation = (StoryInformation) arrayListTemp
					.get(0);
			storyInformation.setStoryIntrodution(userOwnStory.getIntro());
			String t = userOwnStory.getTag();
			if (t != null && !t.equals("")) {
				StringBuffer stringBuffer = new StringBuffer();
				// Collects tag names, each taken from just after the first '|' before its ':', and
				// separates them with spaces: '|xy:11|ab:-1|' gives 'xy ab '.
				while (t.indexOf(":") != -1) {
					LogUtil.e(t.substring(t.substring(0, t.indexOf(":")).indexOf("|") + 1, t.indexOf(":")));
					stringBuffer.append(t.substring(t.substring(0, t.indexOf(":")).indexOf("|") + 1,
							t.indexOf(":")));
					stringBuffer.append(" ");
					t = t.substring(t.indexOf(":") + 1, t.length());
				}
				LogUtil.e(stringBuffer.toString());
				storyInformation.setStoryTage(stringBuffer.toString());
			}
			t = userOwnStory.getType();
			if (t != null && !t.equals("")) {
				StringBuffer stringBuffer = new StringBuffer();
				// Type names are cut from just after the first '|' in the remaining text, so each
				// name needs a '|' before its ':'. '|xy:11|ab:12|' gives 'xy ab ', while a string
				// that does not start with '|' makes substring throw on its first entry.
				while (t.indexOf(":") != -1) {
					LogUtil.e(t.substring(t.indexOf("|") + 1, t.indexOf(":")));
					stringBuffer.append(t.substring(t.indexOf("|") + 1,
							t.indexOf(":")));
					stringBuffer.append(" ");
					t = t.substring(t.indexOf(":") + 1, t.length());
				}
				LogUtil.e(stringBuffer.toString());
				storyInformation.setStoryType(stringBuffer.toString());
			}
			storyInformation
					.setStoryLocalPicture(userOwnStory.getPicture());
			String records = "";
			try {
				// The recording is copied into the per-user story folder and that path is stored;
				// an IOException is printed and leaves the stored path empty.
				records = parseFileAndCompositeFile(userOwnStory.getRecording());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			storyInformation.setStoryLocalRecording(records);

			ContentValues cv = new ContentValues();
			cv.put("story_introduction", storyInformation.getStoryIntrodution());
			cv.put("story_name", storyInformation.getStoryName());
			cv.put("story_type", storyInformation.getStoryType());
			cv.put("story_tag", storyInformation.getStoryTage());
			cv.put("story_local_picture", storyInformation.getStoryLocalPicture());
			cv.put("story_local_recording",
					storyInformation.getStoryLocalRecording());
			cv.put("story_nid", userOwnStory.getNid());
			cv.put("story_random_nid", userOwnStory.getRandomID());
			dbManager.update(DBHelper.DB_STORY_TABLE, cv, "story_url = ?",
					new String[] { createUrl });
			context.sendBroadcast(new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST));
		}
	}
	/**
	 * 本地音频文件（MYSA 的 mp3/mp4）不用合成：复制到合成文件的位置 SDSTORAGE + 名字 + 后缀，
	 * 上传后删除的是这份副本。失败时为 ""。
	 */
	private String copyLocalRecording(File source, String recordingName, String suffix) {
		String copyPath = MyConstant.SDSTORAGE + recordingName + "." + suffix;
		// When the recording already sits at SDSTORAGE + name + suffix, the copy gets '_1' added
		// to its name, so rec01.mp3 becomes rec01_1.mp3. This way the copy never writes onto the
		// file being read, and deleting the uploaded copy later leaves the user's file in place.
		if (new File(copyPath).getAbsolutePath().equals(source.getAbsolutePath())) {// 文件本身就在那里
			copyPath = MyConstant.SDSTORAGE + recordingName + "_1." + suffix;
		}
		try {
			FileInputStream in = new FileInputStream(source);
			FileOutputStream out = new FileOutputStream(copyPath);
			byte[] b = new byte[8192];
			int len;
			while ((len = in.read(b)) != -1) {
				out.write(b, 0, len);
			}
			out.close();
			in.close();
			return copyPath;
		} catch (IOException e) {
			LogUtil.e("复制录音失败:" + e);
			return "";
		}
	}

	/**
	 * Copies the file at urlBang into SDSTORAGE + user name + '/story/', keeping its file name,
	 * and returns the new path. The folder must already exist, because createNewFile and
	 * FileOutputStream throw IOException otherwise.
	 */
	public String parseFileAndCompositeFile(String urlBang) throws IOException{
		File sourceFile=new File(urlBang);
		String name=sourceFile.getName();
		String strNewPath=MyConstant.SDSTORAGE+MyConstant.getUserName(context)+"/story/"+name;
		FileInputStream fileInputStream=new FileInputStream(sourceFile);
		FileOutputStream fileOutputStream=null;
		try {
			File file=new File(strNewPath);
			if (!file.exists()) {
				file.delete();
				file.createNewFile();
			}else {
				file.createNewFile();
			}
			// FileOutputStream truncates the target, so a file already at that path is
			// overwritten.
			fileOutputStream=new FileOutputStream(strNewPath);
			byte[] b=new byte[1024];
			int len;
			while ((len=fileInputStream.read(b))!=-1) {
				fileOutputStream.write(b,0,len);
			}
			fileOutputStream.flush();
		} finally {
			// The nested finally blocks close the input stream even if closing the output stream
			// throws.
			try {
				if (fileOutputStream!=null) {
					fileOutputStream.close();
				}
			} finally {
				fileInputStream.close();
			}
		}
		return strNewPath;
	}

	/* 更新文字故事 */
	private void updateNetStoryText(String picNumber,
			final UserOwnStory userOwnStory, final PublishBack publishBack) {
		// Builds the storytext form from title, body text and intro, then adds types and tags
		// under the field_storytext_* keys with the same parsing as updateNetStory and hands the
		// form to updataLoad.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("type", "storytext");
		hashMap.put("title", userOwnStory.getStoryName()); // 故事名字

		LogUtil.e("更新故事内容：" + userOwnStory.getText());

		hashMap.put("body[und][0][value]", userOwnStory.getText());
		hashMap.put("field_storytext_intro[und][0][value]",
				userOwnStory.getIntro());// 简介

		final RequestManager requestManager = RequestManager
				.getInstance(context);
		if (userOwnStory.getType() != null) {
			String t = userOwnStory.getType();
			LogUtil.e("type" + t);
			while (t.lastIndexOf(":") != -1) {
				String temp = new String();
				temp = t.substring(t.lastIndexOf(":") + 1, t.lastIndexOf("|"));
				LogUtil.e("type" + temp);
				hashMap.put("field_storytext_type[und][" + temp + "]", temp);
				LogUtil.e("typefield_storytext_type[und][" + temp + "]");
				t = t.substring(0, t.lastIndexOf(":") - 1);

				LogUtil.e("type" + t);

			}
		}
		if (userOwnStory.getTag() != null) {
			final String tagString = userOwnStory.getTag();

			String temptag = tagString;
			// The same '-100' tag check as in updateNetStory, except that resolved tags go under
			// field_storytext_tag and updataLoad sends the result; a failed check sends nothing.
			if (!TextUtils.isEmpty(temptag) && temptag.contains("-100")) {
				final HashMap<String, String> tagHashMap = new HashMap<String, String>();
				final ArrayList<String> valueArr = new ArrayList<String>();
				int i = 0;
				while (temptag.contains(":")) {
					valueArr.add(temptag.substring(temptag.substring(0, temptag.indexOf(":")).indexOf("|") + 1,
							temptag.indexOf(":")));
					tagHashMap.put("name_" + i,
							temptag.substring(temptag.substring(0, temptag.indexOf(":")).indexOf("|") + 1,
									temptag.indexOf(":")));
					i++;
					temptag = temptag.substring(temptag.indexOf(":") + 1,
							temptag.length());
				}
				requestManager.requestAsyn("storytag-list-json-check",
						5, tagHashMap,
						new ReqCallBack<String>() {
							@Override
							public void onReqSuccess(String result) {
								LogUtil.e(result);
								try {
									JSONObject arr = new JSONObject(result);
									JSONArray arr1 = arr
											.getJSONArray("storytype");
									for (int j = 0; j < arr1.length(); j++) {
										JSONObject objp = arr1
												.getJSONObject(j);
										JSONObject objn = objp
												.getJSONObject("node");
										String tid = objn.getString("tid");
										String strS = "field_storytext_tag[und]["
												+ tid + "]";
										hashMap.put(strS, tid);
										valueArr.remove(objn.getString("name"));
									}
									for (int j = 0; j < valueArr.size(); j++) {
										hashMap.put("field_keywords[und][" + j
												+ "][value]", valueArr.get(j));
									}
									updataLoad(userOwnStory, publishBack,
											hashMap, requestManager);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onReqFailed(String errorMsg) {
							}
						});

				return;
			}
			LogUtil.e("tag" + tagString);
			int i = 0;
			String t = tagString;
			while (t.lastIndexOf(":") != -1) {
				String temp = new String();
				temp = t.substring(t.lastIndexOf(":") + 1, t.lastIndexOf("|"));
				LogUtil.e("tag" + temp);
				if (!temp.equals("-1")) {
					hashMap.put("field_storytext_tag[und][" + temp + "]", temp);
				}
				LogUtil.e("tagfield_storytext_tag[und][" + temp + "]");
				t = t.substring(0, t.lastIndexOf(":") - 1);

				LogUtil.e("tag" + t);

			}
			String newTag = userOwnStory.getTag();
			LogUtil.e(newTag);
			LogUtil.e(newTag.lastIndexOf("|") + "");
			// +百科+:11 | 小迷糊 ： -1 | 吗 ： -1
			if (newTag.lastIndexOf("|") != -1) {
				newTag = newTag.substring(0, newTag.lastIndexOf("|"));
			}
			LogUtil.e(newTag);
			while (newTag.lastIndexOf(":") != -1) {
				String temp = new String();
				temp = newTag.substring(newTag.lastIndexOf(":") + 1,
						newTag.length());
				LogUtil.e("---------------------" + temp);
				LogUtil.e("---------------------" + newTag);
				if (temp.equals("-1")) {
					String tag = newTag.substring(newTag.lastIndexOf("|") + 1,
							newTag.lastIndexOf(":"));
					LogUtil.e(tag);
					hashMap.put("field_keywords[und][" + i + "][value]", tag); // --关键字如果已经存在需要用到的话
																				// 应该直接使用它的tid
					i++;
				}
				LogUtil.e(newTag);
				if (newTag.lastIndexOf("|") == 0
						|| newTag.lastIndexOf("|") == -1) {
					newTag = "";
				} else {
					newTag = newTag.substring(0, newTag.lastIndexOf("|"));
				}
			}
		}
		updataLoad(userOwnStory, publishBack, hashMap, requestManager);
	}

	/**
	 * Updates an existing text story at ss/node/{node number}, the number being the last path
	 * segment of the stored url; a url with no '/' only logs and nothing is sent.
	 */
	private void updataLoad(final UserOwnStory userOwnStory,
			final PublishBack publishBack,
			final HashMap<String, String> hashMap,
			final RequestManager requestManager) {
		StringBuilder tempParams = new StringBuilder();
		int pos = 0;
		for (String key : hashMap.keySet()) {
			if (pos > 0) {
				tempParams.append("&");
			}
			try {
				LogUtil.e("key:" + key);
				LogUtil.e("URLEncoder.encode(hashMap.get(key):"
						+ URLEncoder.encode(hashMap.get(key)));
				if (key != null) {
					tempParams.append(String.format("%s=%s", key,
							URLEncoder.encode(hashMap.get(key), "utf-8")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			pos++;
		}

		String params = tempParams.toString();
		LogUtil.e("params" + params);
		HashMap<String, String> tempmap = new HashMap<String, String>();
		tempmap.put("node", params);
		String texturi = userOwnStory.getUrl();

		if (texturi.lastIndexOf("/") == -1) {
			LogUtil.e("AppSystemt异常");
		} else {
			String num = texturi.substring(texturi.lastIndexOf("/") + 1,
					texturi.length());
			LogUtil.e("num" + num);
			requestManager.requestAsyn("ss/node/" + num,
					4, hashMap,
					AccessControl.ACCESSTYPE_UPLOAD, new ReqCallBack<String>() {
						@Override
						public void onReqSuccess(String result) {
							LogUtil.e("修改结果" + result.toString());
							// Both url and nid are replaced by the response's 'uri' and 'nid'. If
							// 'uri' is missing, both keep their initial values and those are
							// stored, so the next publish sees an empty url and creates a new
							// node.
							String jsonUri = "";
							String jsonNid = "";
							try {
								JSONObject jsonObject = new JSONObject(result);
								jsonUri = jsonObject.getString("uri");
								jsonNid = jsonObject.getString("nid");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							CustomToast.showToast(context, "更新成功", 0);
							MyProgressDialog.dialogDismiss();
							userOwnStory.setPublishTime(System
									.currentTimeMillis());
							ContentValues cv = new ContentValues();
							cv.put("my_story_publish_time",
									userOwnStory.getPublishTime());
							cv.put("my_story_nid", jsonNid);
							cv.put("my_story_url", jsonUri);
							dbManager.update(DBHelper.DB_USE_WRITE_STORY_TABLE,
									cv, DBHelper.ID + " = ?",
									new String[] { userOwnStory.getId() + "" });
							// The picture is attached as field_storytext_picture, and okBack(1)
							// follows without waiting for that upload.
							if (!"".equals(userOwnStory.getPicture())
									&& userOwnStory.getPicture() != null) {
								// 绑定图片
								LogUtil.e("准备绑定图片");
								HashMap<String, String> hasMap2 = new HashMap<String, String>();
								hasMap2.put("field_name",
										"field_storytext_picture");
								hasMap2.put("attach", "0");
								bindingPic2StoryText(jsonNid,
										userOwnStory.getPicture(), "", hasMap2);
							}
							if (publishBack != null) {
								publishBack.okBack(1);
							}

						}

						@Override
						public void onReqFailed(String errorMsg) {
							// Failure dismisses the progress dialog, shows a toast and reports
							// error(0).
							MyProgressDialog.dialogDismiss();
							CustomToast.showToast(context, "发布失败");
							LogUtil.e(errorMsg);
							if (publishBack != null) {
								publishBack.error(0);
							}

						}
					});

		}
	}

	/* 判断是游客身份 */
	private boolean isGus() {
		// A user counts as a guest only when all three hold: either preference file marks a login,
		// the stored user name equals the guest name, and the guest has not set a password. The
		// defaults 'user' and 'gst' differ, so with no names stored the user is not a guest.
		boolean bGus = false;
		/* 判断新游客登录 */
		SharedPreferences userSP = context.getSharedPreferences(
				"uesrIsLogin", context.MODE_PRIVATE);
		String uesrName = userSP.getString("name", "user");
		SharedPreferences gstSp = context.getSharedPreferences("guestIsLogin",
				context.MODE_PRIVATE);

		if (gstSp != null) {
			boolean isGstLogin = "1".equals(gstSp.getString("isLogin", "0"))
					|| "1".equals(userSP.getString("isLogin", "0"));
			boolean isGusLogin = uesrName.equals(gstSp.getString("name", "gst"));
			boolean isSetPass = "0".equals(gstSp.getString("is_set_pass", "0"));
			if (isGstLogin && isGusLogin && isSetPass) {
				bGus = true;
			}
		}

		return bGus;
	}

	/* 发布文字故事 */
	/**
	 * @params 图片数字标识
	 */
	private void sendStory2Service(String picString,
			final UserOwnStory userOwnStory, final PublishBack publishBack) {
		// 将故事的其他信息的保存
		HashMap<String, String> hashMap = new HashMap<String, String>();
		// Creates a new text story with the same form as updateNetStoryText, sent through onload
		// to ss/node_data/ rather than to an existing node.
		hashMap.put("type", "storytext");
		hashMap.put("title", userOwnStory.getStoryName()); // 故事名字

		hashMap.put("body[und][0][value]", userOwnStory.getText());
		hashMap.put("field_storytext_intro[und][0][value]",
				userOwnStory.getIntro());// 简介

		if (userOwnStory.getType() != null) {
			String t = userOwnStory.getType();
			LogUtil.e("type：" + t);

			while (t.lastIndexOf(":") != -1) {
				String temp = new String();
				temp = t.substring(t.lastIndexOf(":") + 1, t.lastIndexOf("|"));
				hashMap.put("field_storytext_type[und][" + temp + "]", temp);
				t = t.substring(0, t.lastIndexOf(":") - 1);
			}
		}
		final RequestManager requestManager = RequestManager
				.getInstance(context);
		if (userOwnStory.getTag() != null) {
			final String tagString = userOwnStory.getTag();

			String temptag = tagString;
			// The same '-100' tag check as the other paths: on success onload creates the node,
			// while on failure nothing is sent and publishBack is not called.
			if (!TextUtils.isEmpty(temptag) && temptag.contains("-100")) {
				final HashMap<String, String> tagHashMap = new HashMap<String, String>();
				final ArrayList<String> valueArr = new ArrayList<String>();
				int i = 0;
				while (temptag.contains(":")) {
					valueArr.add(temptag.substring(temptag.substring(0, temptag.indexOf(":")).indexOf("|") + 1,
							temptag.indexOf(":")));
					tagHashMap.put("name_" + i,
							temptag.substring(temptag.substring(0, temptag.indexOf(":")).indexOf("|") + 1,
									temptag.indexOf(":")));
					i++;
					temptag = temptag.substring(temptag.indexOf(":") + 1,
							temptag.length());
				}
				requestManager.requestAsyn("storytag-list-json-check",
						5, tagHashMap,
						new ReqCallBack<String>() {
							@Override
							public void onReqSuccess(String result) {
								LogUtil.e(result);
								try {
									JSONObject arr = new JSONObject(result);
									JSONArray arr1 = arr
											.getJSONArray("storytype");
									for (int j = 0; j < arr1.length(); j++) {
										JSONObject objp = arr1
												.getJSONObject(j);
										JSONObject objn = objp
												.getJSONObject("node");
										String tid = objn.getString("tid");
										String strS = "field_storytext_tag[und]["
												+ tid + "]";
										hashMap.put(strS, tid);
										valueArr.remove(objn.getString("name"));
									}
									for (int j = 0; j < valueArr.size(); j++) {
										hashMap.put("field_keywords[und][" + j
												+ "][value]", valueArr.get(j));
									}

									onload(userOwnStory, publishBack, hashMap,
											requestManager);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onReqFailed(String errorMsg) {
							}
						});

				return;

			}

			LogUtil.e("tag" + tagString);
			int i = 0;
			String t = tagString;
			while (t.lastIndexOf(":") != -1) {
				String temp = new String();
				temp = t.substring(t.lastIndexOf(":") + 1, t.lastIndexOf("|"));
				if (!temp.equals("-1")) {
					hashMap.put("field_storytext_tag[und][" + temp + "]", temp);
				}
				t = t.substring(0, t.lastIndexOf(":") - 1);

			}
			String newTag = userOwnStory.getTag();
			LogUtil.e(newTag);
			LogUtil.e(newTag.lastIndexOf("|") + "");
			// +百科+:11 | 小迷糊 ： -1 | 吗 ： -1
			if (newTag.lastIndexOf("|") != -1) {
				newTag = newTag.substring(0, newTag.lastIndexOf("|"));
			}
			LogUtil.e(newTag);
			while (newTag.lastIndexOf(":") != -1) {
				String temp = new String();
				temp = newTag.substring(newTag.lastIndexOf(":") + 1,
						newTag.length());
				LogUtil.e("---------------------" + temp);
				LogUtil.e("---------------------" + newTag);
				if (temp.equals("-1")) {
					String tag = newTag.substring(newTag.lastIndexOf("|") + 1,
							newTag.lastIndexOf(":"));
					LogUtil.e(tag);
					hashMap.put("field_keywords[und][" + i + "][value]", tag); // --关键字如果已经存在需要用到的话
																				// 应该直接使用它的tid
					i++;
				}
				LogUtil.e(newTag);
				if (newTag.lastIndexOf("|") == 0
						|| newTag.lastIndexOf("|") == -1) {
					newTag = "";
				} else {
					newTag = newTag.substring(0, newTag.lastIndexOf("|"));
				}
			}
		}
		LogUtil.e("准备上传故事");
		onload(userOwnStory, publishBack, hashMap, requestManager);
	}

	/**
	 * 发布故事，并把故事的地址，id等信息放到数据库的UseWriteStoryTable
	 * 
	 * @param userOwnStory
	 * @param publishBack
	 * @param hashMap
	 * @param requestManager
	 */
	private void onload(final UserOwnStory userOwnStory,
			final PublishBack publishBack,
			final HashMap<String, String> hashMap,
			final RequestManager requestManager) {
		// Creates the node; the response's 'uri', 'nid' and 'field_content_rid' are read in that
		// order, so a missing key leaves it and every later one at its initial value.
		requestManager.requestAsyn("ss/node_data/", 3, hashMap,
				AccessControl.ACCESSTYPE_UPLOAD, new ReqCallBack<String>() {
					@Override
					public void onReqSuccess(String result) {
						LogUtil.e("storytext PublishMyOwnStory" + result.toString());
						String jsonUri = "";
						String jsonNid = "";
						String contentid = "";
						try {
							JSONObject jsonObject = new JSONObject(result);
							jsonUri = jsonObject.getString("uri");
							jsonNid = jsonObject.getString("nid");
							contentid = jsonObject.getString("field_content_rid");
							LogUtil.e("storytext随机数" + contentid);
							LogUtil.e("storytext发布完成后contentid" + contentid);
							LogUtil.e("storytext发布完成后storyUri " + jsonUri);
						} catch (JSONException e) {
							LogUtil.e("解析错误");
							e.printStackTrace();
						}

						CustomToast.showToast(context, "发布成功");
						(userOwnStory).setPublishTime(System.currentTimeMillis());
						// The content id is kept on the entity as its random id and stored as
						// my_story_content_id; the stored uri makes the next publish of this row
						// take the update path.
						userOwnStory.setRandomID(contentid);

						ContentValues cv = new ContentValues();
						cv.put("my_story_publish_time",
								userOwnStory.getPublishTime());
						cv.put("my_story_content_id",
								userOwnStory.getRandomID());
						cv.put("my_story_nid", jsonNid);
						LogUtil.e("返回的texturl:"+jsonUri);
						cv.put("my_story_url", jsonUri);
						dbManager.update(
								DBHelper.DB_USE_WRITE_STORY_TABLE,
								cv,
								DBHelper.ID + " = ?",
								new String[] { userOwnStory.getId() + "" });
						LogUtil.e("storytext更新数据库:"
								+ userOwnStory.getId());
						LogUtil.e("发布及分享  发布:" + userOwnStory.getId());
						// Unlike the recorded-story path, no story-table row is refreshed here;
						// only the picture is attached, and okBack(1) does not wait for it.
						if (!"".equals(userOwnStory.getPicture())
								&& userOwnStory.getPicture() != null) {
							// 绑定图片
							LogUtil.e("准备绑定图片");
							HashMap<String, String> hasMap3 = new HashMap<String, String>();
							hasMap3.put("field_name", "field_storytext_picture");
							hasMap3.put("attach", "0");
							bindingPic2StoryText(jsonNid,
									userOwnStory.getPicture(), "", hasMap3);
						}
						MyProgressDialog.dialogDismiss();
						if (publishBack != null) {
							publishBack.okBack(1);
						}

					}

					@Override
					public void onReqFailed(String errorMsg) {
						MyProgressDialog.dialogDismiss();
						if (publishBack != null) {
							publishBack.error(0);
						}

					}
				});
	}

	/* 绑定图片到StoryText */
	private void bindingPic2StoryText(final String id, String picPath,
			String picName, HashMap<String, String> hashMap) {
		File file = null;

		if (!picPath.contains("http://")) {
			file = new File(picPath);
			if (!file.exists()) {// 指定路径文件是否存在
				LogUtil.e("上传图片不存在");
				return;
			}
		}
		if (file == null) {
			return;
		}
		LogUtil.e(file.getAbsolutePath());
		String fileName = file.getName();
		LogUtil.e("filename" + file.getName());
		RequestManager requestManager = RequestManager.getInstance(context);
		String url = "ss/node/" + id + "/attach_file";
		String filePath = picPath;
		String contentTyoe = "";
		// The suffix is taken from the last '.', so a file name without one throws here.
		String suffix = fileName.substring(fileName.lastIndexOf("."),
				fileName.length());
		LogUtil.e(suffix);
		// Only ".jpg", ".jpeg" and ".png", in any case, are uploaded; anything else returns.
		// Upload results are only logged.
		if (suffix.equalsIgnoreCase(".jpg") || suffix.equalsIgnoreCase(".jpeg")) {
			contentTyoe = "image/jpeg";
		} else if (suffix.equalsIgnoreCase(".png")) {
			contentTyoe = "image/png";
		} else {
			LogUtil.e("图片请求类型错误");
			return;
		}
		LogUtil.e("简单录音绑定图片---开始url "+url);
		LogUtil.e("简单录音绑定图片---开始filePath "+filePath);
		LogUtil.e("简单录音绑定图片---开始fileName "+fileName);
		requestManager.requestFileAsyn(url, filePath, fileName,
				6, contentTyoe, hashMap,
				new ReqCallBack<String>() {
					@Override
					public void onReqSuccess(String result) {
						LogUtil.e(result);
						LogUtil.e("图片绑定成功");
					}

					@Override
					public void onReqFailed(String errorMsg) {
						LogUtil.e("图片绑定失败");
						LogUtil.e(errorMsg);
					}
				});
	}

	/*
	 * 录音 绑定StoryText
	 */

	private void bindingRec2Story(final String id, String path, String random,
			HashMap<String, String> hashMap, final UserOwnStory userOwnStory) {
		// Uploads the file at path to node id's attach_file with the given field map. The file is
		// deleted whether the upload succeeds or fails, so path must be a disposable file such as
		// the one held in composePath.
		final int dbID = userOwnStory.getId();
		final RequestManager requestManager = RequestManager
				.getInstance(context);
		String url = "ss/node/" + id + "/attach_file";
		final File file1 = new File(path);// 指定路径文件是否存在
		if (!file1.exists()) {
			return;
		}
		// 获取文件类型
		String filePath = file1.getPath();
		String suffix = filePath.substring(filePath.lastIndexOf("."),
				filePath.length());
		String fileName = file1.getName();
		LogUtil.e(filePath);
		LogUtil.e(fileName);
		LogUtil.e(suffix);
		// Only '.mp3' and '.mp4' get an audio or video type; any other file is sent as
		// application/octet-stream.
		String contentTyoe = "application/octet-stream";
		if (suffix.equals(".mp3")) {
			contentTyoe = "audio/mpeg";
		} else if (suffix.equals(".mp4")) {
			contentTyoe = "video/mp4";
		}

		LogUtil.e(url);
		LogUtil.e(filePath);
		LogUtil.e(fileName);
		LogUtil.e(contentTyoe);
		requestManager.requestFileAsyn(url, filePath, fileName,
				7, contentTyoe, hashMap,
				new ReqCallBack<String>() {
					@Override
					public void onReqSuccess(String result) {
						LogUtil.e(result);
						if (file1.exists()) {
							file1.delete();
						}
						LogUtil.e("音频绑定成功");
						// On success the story-table row 'local:' + row id gets the server nid and
						// the random value, and UPDATE_LIST is broadcast. The picture is attached
						// only after this upload succeeds, under field_storypicture.
						ArrayList<Object> arrayList = (ArrayList<Object>) dbManager
								.query(DBHelper.DB_STORY_TABLE, null,
										"story_url = ?",
										new String[] { "local:" + dbID + "" },
										null, null, null);
						if (arrayList != null && arrayList.size() != 0) {
							ContentValues cv = new ContentValues();
							cv.put("story_nid", id);
							cv.put("story_random_nid", random);
							dbManager.update(DBHelper.DB_STORY_TABLE, cv,
									"story_url = ?", new String[] { "local:"
											+ dbID + "" });
							context.sendBroadcast(new Intent(
									"com.fenromex.story.mobile.download.brocast")
									.putExtra("state", DownLoadManager.UPDATE_LIST));
						}
						if (!"".equals(userOwnStory.getPicture())
								&& userOwnStory.getPicture() != null) {
							// 绑定图片
							LogUtil.e("准备绑定图片");
							HashMap<String, String> hasMap2 = new HashMap<String, String>();
							hasMap2.put("field_name", "field_storypicture");
							hasMap2.put("attach", "0");
							bindingPic2StoryText(id,
									userOwnStory.getPicture(), "", hasMap2);
						}
					}

					@Override
					public void onReqFailed(String errorMsg) {
						if (file1.exists()) {
							file1.delete();
						}
						LogUtil.e(errorMsg);
						LogUtil.e("音频绑定失败");
					}
				});

	}

	/* 发布故事 */
	private void sendStory2ServiceForRecord(String picNumber,
			final UserOwnStory userOwnStory, final String fid,
			final PublishBack publishBack) {

		// Prepares a new recorded story the way updateNetStory prepares an update: size check,
		// conversion or copy, duration in minutes, then type and tag fields, ending in
		// uploadStory. The same silent returns apply when the file is missing, too large or not
		// mp3 or mp4.
		String timeStr = "";
		if (!"".equals(userOwnStory.getRecording())
				&& userOwnStory.getRecording() != null) {
			// 上传本地录音
			String tmpPath = userOwnStory.getRecording();
			File file = new File(tmpPath);
			LogUtil.e(tmpPath);
			if (!file.exists()) {// 指定路径文件是否存在
				LogUtil.e("录音不存在");
				return;
			}
			LogUtil.e("file.length():" + file.length());
			String picSizeMax = new ServicesConfig().changeServicesUrl(context,
					ServicesConfig.MAXFILE);
			int resultInt = 20;
			try {
				resultInt = Integer.parseInt(picSizeMax);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				LogUtil.e("max size a:" + resultInt);
				if (file.length() > 1024 * 1024 * resultInt) {
					LogUtil.e("文件过大，不能上传");
					return;
				}
			}
			String recordingName = tmpPath.substring(
					tmpPath.lastIndexOf("/") + 1, tmpPath.lastIndexOf("."));

			String panduPath = tmpPath.substring(tmpPath.lastIndexOf(".") + 1,
					tmpPath.length());
			if ("tta".equals(panduPath)) {
				LogUtil.e("-----------" + recordingName);
				LogUtil.e("-----------这是tta文件");
				ParserTTASetFile parserTTASetFile = new ParserTTASetFile();
				try {
					parserTTASetFile.startHeadParse(file);
					ArrayList<byte[]> arrayList = parserTTASetFile
							.startDataParse();
					ArrayList<byte[]> arrayList1 = new ArrayList<byte[]>();
					for (int i = 5; i < arrayList.size(); i += 6) {
						LogUtil.e(arrayList.get(i).length + "");
						arrayList1.add(arrayList.get(i));
					}
					// The composed path goes straight into the field that uploadStory's callback
					// later reads.
					composePath = new ParserAndCompose(MyConstant.SDSTORAGE
							+ recordingName + ".mp4").startHandler(arrayList1);
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else if ("ata".equals(panduPath)) {
				LogUtil.e("-----------" + recordingName);
				LogUtil.e("-----------这是ata文件");
				ParserATASetFile parserATASetFile = new ParserATASetFile();
				try {
					parserATASetFile.startParserHead(file);
					ArrayList<byte[]> arrayList = parserATASetFile
							.startParserData();
					ArrayList<byte[]> arrayList1 = new ArrayList<byte[]>();
					for (int i = 6; i < arrayList.size(); i += 7) {
						LogUtil.e(arrayList.get(i).length + "");
						arrayList1.add(arrayList.get(i));
					}
					composePath = new ParserAndCompose(MyConstant.SDSTORAGE
							+ recordingName + ".mp4").startHandler(arrayList1);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				composePath = copyLocalRecording(file, recordingName, panduPath);
			}

			if (composePath.equals("")) {
				if (publishBack != null) {
					publishBack.error(2);
				}
				return;
			}
			File file1 = new File(composePath);// 指定路径文件是否存在
			if (!file1.exists()) {
				if (publishBack != null) {
					publishBack.error(2);
				}
				return;
			}
			// 获取文件类型
			String filePath = file1.getPath();
			String suffix = filePath.substring(filePath.lastIndexOf("."),
					filePath.length());
			String fileName = file1.getName();
			LogUtil.e(filePath);
			LogUtil.e(fileName);
			LogUtil.e(suffix);
			if (!suffix.equals(".mp3") && !suffix.equals(".mp4")) {
				LogUtil.e("录音请求类型错误");
				return;
			}

			// 获取文件时长
			MediaPlayer mediaPlayer = null;
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(composePath);
				mediaPlayer.prepare();
				double time = Double.valueOf(mediaPlayer.getDuration()) / 60000;
				mediaPlayer.release();
				String a = time + "";
				BigDecimal bd = new BigDecimal(a)
						.setScale(2, BigDecimal.ROUND_HALF_UP);
				LogUtil.e("上传时长 time:" + bd.toString());
				timeStr = bd.toString();
			} catch (IOException e) {
				e.printStackTrace();
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
			}

		}

		HashMap<String, String> hashMap = new HashMap<String, String>();
		if (userOwnStory.getType() != null) {
			String t = userOwnStory.getType();
			LogUtil.e("type" + t);

			while (t.lastIndexOf(":") != -1) {
				String temp = new String();
				temp = t.substring(t.lastIndexOf(":") + 1, t.lastIndexOf("|"));
				hashMap.put("field_storytype[und][" + temp + "]", temp);
				t = t.substring(0, t.lastIndexOf(":") - 1);
			}
		}
		LogUtil.e("准备绑定录音");
		hashMap.put("type", "story");
		hashMap.put("title", userOwnStory.getStoryName()); // 故事名字
		hashMap.put("field_storyintro[und][0][value]",
				userOwnStory.getIntro());// 简介
		hashMap.put("field_storytime[und][0][value]", timeStr);// 录音的时间
		final RequestManager requestManager = RequestManager
				.getInstance(context);

		if (userOwnStory.getTag() != null) {
			final String tagString = userOwnStory.getTag();

			String temptag = tagString;
			// The same '-100' tag check: on success uploadStory creates the node, while on failure
			// nothing is sent.
			if (!TextUtils.isEmpty(temptag) && temptag.contains("-100")) {
				final HashMap<String, String> tagHashMap = new HashMap<String, String>();
				final ArrayList<String> valueArr = new ArrayList<String>();
				int i = 0;
				while (temptag.contains(":")) {
					valueArr.add(temptag.substring(temptag.substring(0, temptag.indexOf(":")).indexOf("|") + 1,
							temptag.indexOf(":")));
					tagHashMap.put("name_" + i,
							temptag.substring(temptag.substring(0, temptag.indexOf(":")).indexOf("|") + 1,
									temptag.indexOf(":")));
					i++;
					temptag = temptag.substring(temptag.indexOf(":") + 1,
							temptag.length());
				}
				requestManager.requestAsyn("storytag-list-json-check",
						5, tagHashMap,
						new ReqCallBack<String>() {
							@Override
							public void onReqSuccess(String result) {
								LogUtil.e(result);
								try {
									JSONObject arr = new JSONObject(result);
									JSONArray arr1 = arr
											.getJSONArray("storytype");
									for (int j = 0; j < arr1.length(); j++) {
										JSONObject objp = arr1
												.getJSONObject(j);
										JSONObject objn = objp
												.getJSONObject("node");
										String tid = objn.getString("tid");
										String strS = "field_storytag[und]["
												+ tid + "]";
										hashMap.put(strS, tid);
										valueArr.remove(objn.getString("name"));
									}
									for (int j = 0; j < valueArr.size(); j++) {
										hashMap.put("field_keywords[und][" + j
												+ "][value]", valueArr.get(j));
									}

									uploadStory(userOwnStory, publishBack,
											hashMap, requestManager);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onReqFailed(String errorMsg) {
							}
						});

				return;

			}
			LogUtil.e("tag" + tagString);
			int i = 0;
			String t = tagString;
			while (t.lastIndexOf(":") != -1) {
				String temp = new String();
				temp = t.substring(t.lastIndexOf(":") + 1, t.lastIndexOf("|"));
				LogUtil.e("tag" + temp);
				if (!temp.equals("-1")) {
					hashMap.put("field_storytag[und][" + temp + "]", temp);
				}
				LogUtil.e("tagfield_storytag[und][" + temp + "]");
				t = t.substring(0, t.lastIndexOf(":") - 1);

				LogUtil.e("tag" + t);

			}
			String newTag = userOwnStory.getTag();
			LogUtil.e(newTag);
			LogUtil.e(newTag.lastIndexOf("|") + "");
			// +百科+:11 | 小迷糊 ： -1 | 吗 ： -1
			if (newTag.lastIndexOf("|") != -1) {
				newTag = newTag.substring(0, newTag.lastIndexOf("|"));
			}
			LogUtil.e(newTag);
			while (newTag.lastIndexOf(":") != -1) {
				String temp = new String();
				temp = newTag.substring(newTag.lastIndexOf(":") + 1,
						newTag.length());
				LogUtil.e("---------------------" + temp);
				LogUtil.e("---------------------" + newTag);
				if (temp.equals("-1")) {
					String tag = newTag.substring(newTag.lastIndexOf("|") + 1,
							newTag.lastIndexOf(":"));
					LogUtil.e(tag);
					hashMap.put("field_keywords[und][" + i + "][value]", tag); // --关键字如果已经存在需要用到的话
																				// 应该直接使用它的tid
					i++;
				}
				LogUtil.e(newTag);
				if (newTag.lastIndexOf("|") == 0
						|| newTag.lastIndexOf("|") == -1) {
					newTag = "";
				} else {
					newTag = newTag.substring(0, newTag.lastIndexOf("|"));
				}
			}

		}
		uploadStory(userOwnStory, publishBack, hashMap, requestManager);
	}

	/* 上传故事 更新故事的内容并绑定数据文件和图片文件 */
	private void uploadStory(final UserOwnStory userOwnStory,
			final PublishBack publishBack,
			final HashMap<String, String> hashMap,
			final RequestManager requestManager) {

		// Creates the recorded-story node at ss/node_data/; the response's 'uri', 'nid' and
		// 'field_content_rid' become the row's url, nid and content id.
		requestManager.requestAsyn("ss/node_data/", 3, hashMap,
				AccessControl.ACCESSTYPE_UPLOAD, new ReqCallBack<String>() {
					@Override
					public void onReqSuccess(String result) {
						LogUtil.e("PublishMyOwnStory：" + result.toString());
						String jsonUri = "";
						String jsonNid = "";
						String contentid = "";
						try {
							JSONObject jsonObject = new JSONObject(
									result.toString());
							jsonUri = jsonObject.getString("uri");
							jsonNid = jsonObject.getString("nid");
							contentid = jsonObject.getString("field_content_rid");
							LogUtil.e("随机数" + contentid);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						CustomToast.showToast(context, "发布成功", 0);
						MyProgressDialog.dialogDismiss();
						(userOwnStory).setPublishTime(System.currentTimeMillis());
						(userOwnStory).setUrl(jsonUri);

						// The nid is parsed to int only for the entity; a non-numeric nid leaves
						// the entity's nid as it was, while the raw string is still written to
						// my_story_nid.
						try {
							userOwnStory.setNid(Integer.parseInt(jsonNid));
						} catch (Exception e) {
							e.printStackTrace();
						}
						(userOwnStory).setUrl(jsonUri);
						(userOwnStory).setRandomID(contentid);

						ContentValues cv = new ContentValues();
						cv.put("my_story_publish_time",
								userOwnStory.getPublishTime());
						cv.put("my_story_url", userOwnStory.getUrl());
						cv.put("my_story_nid", jsonNid);
						cv.put("my_story_content_id", contentid);
						dbManager.update(
								DBHelper.DB_USE_WRITE_STORY_TABLE,
								cv,
								DBHelper.ID + " = ?",
								new String[] { userOwnStory.getId() + "" });

						// 更新故事列表
						updateStoryTable(userOwnStory);

						// After the story table is refreshed, the converted recording is attached
						// with attach '1', its picture follows that upload, and the raw file goes
						// as field_storydatafile. okBack(1) does not wait for any of these
						// uploads.
						if (!"".equals(userOwnStory.getRecording())
								&& userOwnStory.getRecording() != null) {
							LogUtil.e("准备绑定录音");
							HashMap<String, String> hasMap2 = new HashMap<String, String>();
							hasMap2.put("field_name", "field_storyrecord");
							hasMap2.put("attach", "1");
							bindingRec2Story(jsonNid, composePath, "", hasMap2,
									userOwnStory);

							// 绑定原始数据文件
							HashMap<String, String> hasMap4 = new HashMap<String, String>();
							hasMap4.put("field_name", "field_storydatafile");
							hasMap4.put("attach", "1");
							final RequestManager requestManager = RequestManager
									.getInstance(context);
							String url = "ss/node/" + jsonNid + "/attach_file";
							File file = new File(userOwnStory.getRecording());// 指定路径文件是否存在
							// As in updateStory, a missing raw file returns before okBack, so
							// publishBack is not called.
							if (!file.exists()) {
								return;
							}
							// 获取文件类型
							String filePath = file.getPath();
							String suffix = filePath
									.substring(filePath.lastIndexOf("."),
											filePath.length());
							String fileName = file.getName();
							LogUtil.e(filePath);
							LogUtil.e(fileName);
							LogUtil.e(suffix);
							String contentTyoe = "application/octet-stream";
							if (suffix.equals(".mp3")) {
								contentTyoe = "audio/mpeg";
							} else if (suffix.equals(".mp4")) {
								contentTyoe = "video/mp4";
							}

							LogUtil.e(url);
							LogUtil.e(filePath);
							LogUtil.e(fileName);
							LogUtil.e(contentTyoe);
							requestManager.requestFileAsyn(url, filePath,
									fileName, 7,
									contentTyoe, hasMap4,
									new ReqCallBack<String>() {
										@Override
										public void onReqSuccess(String result) {
											LogUtil.e(result);
											LogUtil.e("音频绑定成功");
										}

										@Override
										public void onReqFailed(String errorMsg) {
											LogUtil.e(errorMsg);
											LogUtil.e("音频绑定失败");
										}
									});

						}

						if (publishBack != null) {
							publishBack.okBack(1);
						}

					}

					@Override
					public void onReqFailed(String errorMsg) {
						// A failed create reports error(0) and leaves the row's url as it was, so
						// the next publish tries to create the node again.
						LogUtil.e(errorMsg);
						if (publishBack != null) {
							publishBack.error(0);
						}

					}
				});
	}



	/* 返回一个map集合供后面的上传图片使用 */
	private HashMap<String, String> produceParam(String urlLocalPic,
			String pic64String) {
		// 获取文件类型
		String suffix = urlLocalPic.substring(urlLocalPic.lastIndexOf("."),
				urlLocalPic.length());
		String fileName = urlLocalPic.substring(
				urlLocalPic.lastIndexOf("/"), urlLocalPic.lastIndexOf("."));
		HashMap<String, String> tempmap = new HashMap<String, String>();
		tempmap.put("file", pic64String);
		tempmap.put("filename", fileName);
		tempmap.put("filepath", "public://" + fileName + "." + suffix);
		tempmap.put("filesize", "0");
		tempmap.put("filemime", "image/" + suffix);
		return tempmap;
	}

	/* 返回一个map集合供后面的上传录音使用 */
	private HashMap<String, String> produceParamR(String urlrecordPic,
			String record64String) {
		// 获取文件类型
		String suffix = urlrecordPic.substring(
				urlrecordPic.lastIndexOf("."), urlrecordPic.length());
		String fileName = urlrecordPic.substring(
				urlrecordPic.lastIndexOf("/") + 1,
				urlrecordPic.lastIndexOf("."));
		HashMap<String, String> tempmap = new HashMap<String, String>();
		LogUtil.e("录音的名字:" + fileName);
		tempmap.put("file", record64String);
		tempmap.put("filename", fileName + ".mp4");
		tempmap.put("filepath", "public://story/" + fileName + ".mp4");
		tempmap.put("filesize", "0");
		return tempmap;
	}

	/**
	 * Converts a tta or ata recording to mp4 under SDSTORAGE + testName, reads the result as
	 * base64 and posts it with the fields from AssembledParamter, while other files are sent as
	 * they are. The fid comes back through interfaceCallBack.getFid and is also kept in recordSign
	 * for publish.
	 */
	public void sendFile2Server(String filepath, String testName,
			final InterfaceCallBack interfaceCallBack) {
		File filetemp=new File(filepath);
		String filename=filetemp.getName();
		// The extension is taken after the first '.', so 'rec.01.tta' gives '01.tta' and the file
		// is sent without conversion.
		String panduPath = filename.substring(filename.indexOf(".")+1, filename.length());
		String composePath=filepath;
		if ("tta".equals(panduPath)) {
			LogUtil.e("-----------这是tta文件");
			ParserTTASetFile parserTTASetFile = new ParserTTASetFile();
			try {
				parserTTASetFile.startHeadParse(filetemp);
				ArrayList<byte[]> arrayList = parserTTASetFile.startDataParse();
				ArrayList<byte[]> arrayList1 = new ArrayList<byte[]>();
				for (int i = 5; i < arrayList.size(); i += 6) {
					LogUtil.e(arrayList.get(i).length + "");
					arrayList1.add(arrayList.get(i));
				}
				composePath = new ParserAndCompose(MyConstant.SDSTORAGE
						+ testName + ".mp4").startHandler(arrayList1);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if ("ata".equals(panduPath)) {
			LogUtil.e("-----------" + testName);
			LogUtil.e("-----------这是ata文件");
			ParserATASetFile parserATASetFile = new ParserATASetFile();
			try {
				parserATASetFile.startParserHead(filetemp);
				ArrayList<byte[]> arrayList = parserATASetFile
						.startParserData();
				ArrayList<byte[]> arrayList1 = new ArrayList<byte[]>();
				for (int i = 6; i < arrayList.size(); i += 7) {
					LogUtil.e(arrayList.get(i).length + "");
					arrayList1.add(arrayList.get(i));
				}
				composePath = new ParserAndCompose(MyConstant.SDSTORAGE
						+ testName + ".mp4").startHandler(arrayList1);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If conversion threw, composePath is still filepath and the original file is encoded.
		String record64String = record2Base64(composePath);
		HashMap<String, String> tempmap = AssembledParamter(filepath,record64String);
		// sendRecord2Service returns a constant at once; the real fid is written to recordSign
		// later by its callback.
		recordSign = sendRecord2Service(tempmap, interfaceCallBack);
	}

	/*
	 * 组装集合
	 */
	public HashMap<String, String> AssembledParamter(String urlrecordPic,
			String record64String) {
		// 获取文件类型
		String suffix = urlrecordPic.substring(
				urlrecordPic.lastIndexOf("."), urlrecordPic.length());
		String fileName = urlrecordPic.substring(urlrecordPic
				.lastIndexOf("/") + 1, urlrecordPic.lastIndexOf("."));
		HashMap<String, String> tempmap = new HashMap<String, String>();
		tempmap.put("file", record64String);
		tempmap.put("filename", fileName);
		tempmap.put("filepath", "public://" + fileName + ".mp4");
		tempmap.put("filesize", "0");
		tempmap.put("filemime", "application/octet-stream");
		return tempmap;
	}

	/* 将录音文件转为base64 */
	private String record2Base64(String uriLocalRecord) {
		String record64String;
		File file = new File(uriLocalRecord);
		// Reads the whole file into one array sized from file.length() and encodes it with
		// Base64.DEFAULT, which wraps lines. A missing file is logged and encodes an empty buffer.
		byte[] buffer = new byte[(int) file.length()];
		LogUtil.e("filesize:" + file.length());
		FileInputStream inputFile;
		try {
			inputFile = new FileInputStream(file);
			inputFile.read(buffer);
			inputFile.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		record64String = Base64.encodeToString(buffer, Base64.DEFAULT);
		LogUtil.e("record64String" + record64String);
		return record64String;
	}

	/**
	 * Receives the fid from sendRecord2Service; getFid runs only when that request succeeds.
	 */
	public interface InterfaceCallBack {
		void getFid(String fid);
	}

	/* 发布音频文件得到fid返回 */
	public String sendRecord2Service(HashMap<String, String> hashMap,
			final InterfaceCallBack interfaceCallBack) {
		RequestManager requestManager = RequestManager.getInstance(context);
		// Posts the base64 file to 'file'. On success the 'fid' goes into recordSign and getFid is
		// called from finally even when parsing fails, in which case it gets the previous
		// recordSign, so interfaceCallBack must not be null. A failed request only logs, and
		// getFid is not called.
		requestManager.requestAsyn("file", 1,
				hashMap, new ReqCallBack<String>() {
					@Override
					public void onReqSuccess(String result) {
						JSONObject jsonObject;
						try {
							LogUtil.e(result.toString());
							jsonObject = new JSONObject(result);
							recordSign = jsonObject.getString("fid");
							LogUtil.e("recordSign" + picSign.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							interfaceCallBack.getFid(recordSign);
						}
					}

					@Override
					public void onReqFailed(String errorMsg) {
						LogUtil.e(errorMsg.toString());

					}
				});
		return "";
	}

	/**
	 * Passed by publish as the picture number to every path; the recorded-story update adds it as
	 * field_storypicture[und][0][fid] when it is non-empty.
	 */
	private String picSign = "";
	/**
	 * Set by the success callback of sendRecord2Service and passed by publish as the recording
	 * fid.
	 */
	private String recordSign = "";
	/**
	 * Path of the converted or copied recording. It is written by updateNetStory and
	 * sendStory2ServiceForRecord and read later by the node callbacks, which upload it through
	 * bindingRec2Story, and that method then deletes the file.
	 */
	String composePath = "";

	/* 将本地图片转为base64 */
	private String pic2base64(String uriLocalPic) {
		String pic64String;
		Bitmap bitmap = BitmapFactory.decodeFile(uriLocalPic);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();// outputstream
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		pic64String = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		return pic64String;
	}

	/**
	 * Publishes a priced product in three chained requests: create the commerce product with the
	 * sku, a price in CNY and the file fid, create a story node that refers to it by sku, then
	 * update the product to point at the new node. Only the last success writes nid, content id,
	 * product id and publish time to row dbID. The return value is a local constant that is ready
	 * before any request finishes, and failures of the first two steps show nothing.
	 */
	public String publishProduct(final String fid, final String sku,
			final String price, final String title, final int dbID) {
		final String result = "";
		final RequestManager requestManager = RequestManager
				.getInstance(context);

		final DBManager dbManager = new DBManager(context,
				DBHelper.getDBName(context));
		ArrayList<Object> arrayList = (ArrayList<Object>) dbManager.query(
				DBHelper.DB_USE_WRITE_STORY_TABLE, null, DBHelper.ID + " = ?",
				new String[] { dbID + "" }, null, null, null);

		// dbID must exist in the write-story table; the row supplies only the intro.
		final UserOwnStory userOwnStory = (UserOwnStory) arrayList.get(0);

		HashMap<String, String> commmap = new HashMap<String, String>();
		commmap.put("sku", sku);
		commmap.put("type", "storyproduct");
		commmap.put("title", title); // 故事名字
		commmap.put("commerce_price[und][0][amount]", price);
		commmap.put("commerce_price[und][0][currency_code]", "CNY");
		commmap.put("commerce_price[und][0][data][components]", "");
		commmap.put("commerce_file[und][0][fid]", fid); // 把录音的fid放上去
		commmap.put("commerce_file[und][0][display]", "1");
		commmap.put("commerce_license_type[und][0][value]", "file");
		requestManager.requestAsyn("ss/entity_commerce_product",
				3, commmap,
				AccessControl.ACCESSTYPE_UPLOAD, new ReqCallBack<String>() {
					@Override
					public void onReqSuccess(String result) {
						LogUtil.e(result);
						String product_id = "";
						try {
							JSONObject jsonObject = new JSONObject(result);
							product_id = jsonObject.getString("product_id");
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
						// A response without 'product_id' leaves it at its initial value, which is
						// still used in the later product update and in its url.
						final String finalProduct_id = product_id;
						HashMap<String, String> conetnmap = new HashMap<String, String>();
						conetnmap.put("type", "story");
						conetnmap.put("title", title); // 故事名字

						conetnmap.put("field_storyproduct[und]", sku); // 商品的SKU放上去
						conetnmap.put("field_storyintro[und][0][value]",
								userOwnStory.getIntro());

						// The node links to the product through field_storyproduct holding the
						// sku, and carries the intro from the database row.
						requestManager.requestAsyn("ss/node_data/",
								3, conetnmap,
								new ReqCallBack<String>() {
									@Override
									public void onReqSuccess(String result) {
										LogUtil.e(result);
										String nid = "";
										String random = "";
										try {
											JSONObject jsonObject = new JSONObject(
													result);
											nid = jsonObject.getString("nid");
											random = jsonObject
													.getString("field_content_rid");
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
										HashMap<String, String> hashMap2 = new HashMap<String, String>();
										hashMap2.put("type", "storyproduct");
										hashMap2.put("product_id",
												finalProduct_id);
										hashMap2.put(
												"field_story_r[und][0][target_id]",
												nid);

										LogUtil.e("nid" + nid);
										LogUtil.e("finalProductId"
												+ finalProduct_id);
										final String finalNid = nid;
										final String finalRandom = random;
										// The product is updated at
										// ss/entity_commerce_product/{product id} so that its
										// field_story_r points at the new node's nid.
										requestManager
												.requestAsyn(
														"ss/entity_commerce_product"
																+ "/"
																+ finalProduct_id,
														4,
														hashMap2,
														new ReqCallBack<String>() {
															@Override
															public void onReqSuccess(
																	String result) {
																LogUtil.e(result);
																CustomToast
																		.showToast(
																				context,
																				"发布付费产品成功");
																ContentValues cv = new ContentValues();
																cv.put(
																		"my_story_nid",
																		finalNid
																				+ "");
																cv.put(
																		"my_story_content_id",
																		finalRandom
																				+ "");
																cv.put(
																		"my_story_product_id",
																		finalProduct_id);
																cv.put(
																		"my_story_publish_time",
																		System.currentTimeMillis());
																dbManager
																		.update(DBHelper.DB_USE_WRITE_STORY_TABLE,
																				cv,
																				DBHelper.ID
																						+ " = ?",
																				new String[] { dbID
																						+ "" });
															}

															@Override
															public void onReqFailed(
																	String errorMsg) {
																CustomToast
																		.showToast(
																				context,
																				"发布付费产品失败");
															}
														});
									}

									@Override
									public void onReqFailed(String errorMsg) {
									}
								});
					}

					@Override
					public void onReqFailed(String errorMsg) {
					}
				});
		return result;
	}

	public interface PublishBack {

		/**
		 * Called with 1 once a node request succeeds, before the attachment uploads finish.
		 */
		void okBack(int msg);

		/**
		 * Codes seen here are 0 when the node request fails, 2 when the converted or copied
		 * recording is missing, and 3 when the text or recording path is empty.
		 */
		void error(int errorCode);
	}
}
