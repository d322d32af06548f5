/*
 * Holds the key names of the server's system configuration and the code that fetches, stores and
 * reads that configuration. getWebDataForConfig requests it asynchronously and extracts one
 * "key=value&..." string. It keeps that string in the system-config table, then acts on it:
 * version-based update prompts, a "vip" flag in preferences, and a one-time download of a guide
 * story. changeServicesUrl reads the stored row back and, through getMapFormUrl, replaces a config
 * key inside a string with its value. The guide-story step calls changeServicesUrl, so the table
 * has to be written first, which the callback does.
 */
package com.fenromex.story.mobile.android.constant;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.biz.CallService2DownLoad;
import com.fenromex.story.mobile.android.biz.UpdateAppManager;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.dao.TableSystemConfig;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.util.VersionControl;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 与服务器的协议 注意： 并不是所有的key都有相同的value. 也不是所有的值都有返回结果（有的时候不存在）
 * 所以，凡是涉及到服务器端的，一定要有判断的堤防措施
 * 
 */
public class ServicesConfig {
	/**
	 * Bracketed markers in the same form as MyConstant's WEBVIEW_TYPE_ values; unlike those, they
	 * are instance fields.
	 */
	public String web_try = "[try]";
	public String web_download = "[download]";
	public String web_favorite = "[favorite]";
	public String web_share = "[share]";
	public String web_plan = "[plan]";

	// public是服务器webroot根目录下的，不需要登入都可以直接访问
	// private是在权限验证下有权限的用户才可访问
	public static String WEB_PUBLIC = "public://";
	/**
	 * Private and static, yet writable through setWebPrivate, so one change is seen by every later
	 * getWebPrivate call in the process.
	 */
	private static String WEB_PRIVATE = "private://";

	/**
	 * 直接在key值后面的为常量 网站权限角色
	 * brief VIP身份
	 */
	public static String VIP_ROLE = "vip-role";
	/**
	 * These are key names inside the config string, not values; getWebDataForConfig looks the
	 * version and VIP keys up in the map built from that string.
	 */
	public static String MINI_VERSION = "AndroidMinVer";
	public static String CURRENT_VERSION = "AndroidCurrentVer";
	public static String TASKLISTEN = "TaskListen";

	public static String MAXPICTURE = "MaxPicture";
	public static String MAXFILE = "MaxFile";
	public static String NOEMAIL = "NoEmail";
	public static String QQ_GROUP = "QQG";
	public static String MANAGER_ROLE = "m-role";
	public static String STORIESMAX = "StoriesMax";

	/**
	 * 服务器返回开启引导页第一个故事nid和rid
	 */
	public static String GUIDENID = "GuideNid";
	/**
	 * Resolved through changeServicesUrl on a user's first run to find the guide story to
	 * download.
	 */
	public static String GUIDERID = "GuideRid";

	/**
	 * 这个方法是为了构造出一个正确的URL 所暗含的逻辑是，在本地保存一个字符串，这个字符串和系统配置表里的那个字符串一样，我们可以循环一下，获取key值，
	 * 然后再在url中进行查找，如果找到，则拼装URL然后返回，如果找不到，则返回整个配置字符串
	 * 
	 * 其实关键在于key值跟本地字符串的一致性上
	 */
	public String changeServicesUrl(Context context, String url) {
		// Reads the whole system-config table but uses only its first row. The result is empty
		// when the table is empty, and the whole config string when no key occurs in url.
		// Otherwise it is url with a matching key replaced by its value. Example: with config
		// "GuideNid=12&GuideRid=3", url "GuideNid" gives "12" and "xGuideNidy" gives "x12y".
		DBManager dbManager = new DBManager(context,
				DBHelper.getDBName(context));
		@SuppressWarnings("unchecked")
		ArrayList<Object> arrayList = (ArrayList<Object>) dbManager
				.query(TableSystemConfig.tableName, null, null, null, null,
						null, null);
		String value = new String();
		if (arrayList != null && arrayList.size() != 0) {

			TableSystemConfig tableSystemConfig = (TableSystemConfig) arrayList
					.get(0);
			value = tableSystemConfig.getSysConfig();

			HashMap<String, String> hashMap = getMapFormUrl(value);
			// HashMap iteration order is unspecified, so when url contains several keys, which one
			// gets replaced is not fixed; the break limits the method to one replacement.
			Iterator<String> iterator = hashMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (url.contains(key)) {
					value = hashMap.get(key);
					// indexOf finds the first occurrence, so only that one is replaced.
					int startCount = url.indexOf(key);
					int endCount = startCount + key.length();
					String startUrl = url.substring(0, startCount);
					String endUrl = url.substring(endCount, url.length());
					value = startUrl + value + endUrl;
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Splits "k1=v1&k2=v2" into pairs: each loop pass cuts off the text before the first '&', and
	 * what remains after the loop is the last pair. Trace "a=1&b=2": the loop stores a→1 and
	 * leaves "b=2", which becomes b→2. Every segment must contain '=', or substring throws; a
	 * repeated key keeps its last value.
	 */
	private HashMap<String, String> getMapFormUrl(String url) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		String useurl = url;
		while (useurl.indexOf("&") != -1) {
			String key = useurl.substring(0, useurl.indexOf("="));
			String value = useurl.substring(useurl.indexOf("=") + 1,
					useurl.indexOf("&"));
			useurl = useurl.substring(useurl.indexOf("&") + 1, useurl.length());
			hashMap.put(key, value);
		}
		// 最后一个
		String key = useurl.substring(0, useurl.indexOf("="));
		String value = useurl.substring(useurl.indexOf("=") + 1, useurl.length());
		hashMap.put(key, value);
		return hashMap;
	}

	public static String getWebPrivate() {
		return WEB_PRIVATE;
	}

	public static void setWebPrivate(String webPrivate) {
		ServicesConfig.WEB_PRIVATE = webPrivate;
	}

	/**
	 * The whole refresh runs inside the success callback of one asynchronous request. onReqFailed
	 * does nothing. Any exception in the callback, including a response without
	 * nodes[0].node.field_sysconfig, is printed and stops the steps after it.
	 */
	public void getWebDataForConfig(final Context context) {
		RequestManager requestManager = RequestManager.getInstance(context);
		requestManager.requestAsyn(MyConstant.SYSTEM_CONFIG,
				5, null,
				new RequestManager.ReqCallBack<String>() {
					@Override
					public void onReqSuccess(String result) {
						LogUtil.e(result);
						try {
							JSONObject jsonObject = new JSONObject(result);

							// "nodes": [{
							JSONArray jsonArray = jsonObject
									.getJSONArray("nodes");
							// "node": {
							JSONObject jsonObject1 = jsonArray
									.getJSONObject(0);
							JSONObject jsonObject2 = jsonObject1
									.getJSONObject("node");
							// "field_sysconfig"
							String value = jsonObject2
									.getString("field_sysconfig");

							// Only the insert branch uses this object; the update branch writes
							// the value through ContentValues instead.
							TableSystemConfig tableSystemConfig = new TableSystemConfig();
							tableSystemConfig.setSysConfig(value);
							LogUtil.e(value);
							DBManager mDBManager = new DBManager(context,
									DBHelper.getDBName(context));

							@SuppressWarnings("unchecked")
							ArrayList<Object> arrayList = (ArrayList<Object>) mDBManager
									.query(TableSystemConfig.tableName, null,
											null, null, null, null, null);

							// Updates the first existing row by its ID, and inserts only when the
							// table is empty, so repeated refreshes do not add rows.
							if (arrayList.size() != 0 && arrayList != null) {
								TableSystemConfig dbTableSystemConfig = (TableSystemConfig) arrayList
										.get(0);
								ContentValues contentValues = new ContentValues();
								contentValues.put("Sysconfig", value);
								mDBManager.update(
										TableSystemConfig.tableName,
										contentValues,
										"ID = ? ",
										new String[] { dbTableSystemConfig
												.getId() });

							} else {
								mDBManager.insertStoryInformation(
										TableSystemConfig.tableName,
										tableSystemConfig);

							}

							// The version and role keys come from the map AccessControl returns
							// for the config string, not from the JSON response.
							AccessControl accessControl = AccessControl
									.getInstance(context);

							HashMap<String, String> hashMap = accessControl
									.setData(value);
							String version = hashMap.get(MINI_VERSION);
							String newVersion = hashMap.get(CURRENT_VERSION);
							LogUtil.e(version);
							// The version checks run only when the minimum-version key is present
							// and non-empty.
							if (version != null && !version.equals("")) {
								int serverVersionMini = VersionControl
										.serviceCurrentStrVersion2Int(context,
												version);
								int serverVersionNew = VersionControl
										.serviceCurrentStrVersion2Int(context,
												newVersion);
								int appVersion = VersionControl
										.getVersionCode(context);
								// A minimum above the installed version code takes priority and
								// shows the mandatory dialog; only otherwise is the current
								// version compared, for an optional prompt. E.g. app 10 with
								// minimum 12 gives mandatory; app 10 with minimum 8 and current 11
								// gives optional; current 10 gives no dialog.
								if (serverVersionMini > appVersion) {
									new MyAlertDialog(
											context,
											context.getString(R.string.my_alert_dialog_warn),
											context.getString(R.string.app_update))
											.setAlertDialog(
													context.getString(R.string.btn_update),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															UpdateAppManager mUpdateAppManager = new UpdateAppManager(
																	context);
															mUpdateAppManager
																	.showDownloadDialog();

														}
													},

													context.getString(R.string.btn_esc),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Declining the mandatory update sends the
															// "finish_sys" broadcast with extra
															// IsFinishSys="finish" instead of starting the
															// download.
															Intent finishActivity = new Intent(
																	"finish_sys")
																	.putExtra(
																			"IsFinishSys",
																			"finish");

															context.sendBroadcast(finishActivity);
														}
													})
											.create().show();

								} else if (serverVersionNew > appVersion) {
									new MyAlertDialog(
											context,
											context.getString(R.string.my_alert_dialog_prompt),
											context.getString(R.string.app_update_can_not))
											.setAlertDialog(
													context.getString(R.string.my_alert_dialog_sure),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															UpdateAppManager mUpdateAppManager = new UpdateAppManager(
																	context);
															mUpdateAppManager
																	.showDownloadDialog();

														}
													},

													context.getString(R.string.btn_cancel),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {

														}
													})
											.create().show();

								}

							}

							String vipRole = hashMap.get(VIP_ROLE);
							// OR的身份判断
							if (vipRole != null && !vipRole.equals("")) {
								ArrayList<String> vipArrlist = new ArrayList<String>();
								// Splits a comma list: "gold,silver" yields "gold" inside the loop
								// and "silver" as the trailing piece. A trailing comma leaves an
								// empty tail, which the check below skips.
								while (vipRole.contains(",")) {
									String vip = vipRole.substring(0,
											vipRole.indexOf(","));
									vipRole = vipRole.substring(
											vipRole.indexOf(",") + 1,
											vipRole.length());
									vipArrlist.add(vip);
								}
								if (vipRole != null && !vipRole.equals("")) {
									LogUtil.e(vipRole);
									vipArrlist.add(vipRole);
								}

								LogUtil.e(SharedPreferenceUtils
										.getSPInformation(context,
												MyConstant.SP_USER_LOGIN,
												"roles", ""));

								// Each role name is looked up with optString on the top-level
								// response object, not in the config map. Any non-empty hit writes
								// vip=true to the SP_USER_LOGIN preferences. Nothing here sets it
								// back to false, so an earlier true stays.
								for (int i = 0; i < vipArrlist.size(); i++) {
									String vipValue = jsonObject
											.optString(vipArrlist.get(i));
									if (vipValue == null
											|| vipValue.equals("")) {

									} else {
										SharedPreferences sharedPreferences = context
												.getSharedPreferences(
														MyConstant.SP_USER_LOGIN,
														Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = sharedPreferences
												.edit();
										editor.putString("vip", "true");
										editor.commit();
									}
								}

							}
							/**
							 * 在这里调用游客的开启引导页
							 */
							String userName = MyConstant.getUserName(context);
							// The first-run flag lives in a per-user preferences file named by the
							// user name plus User_Config and defaults to "true", so this block
							// runs once per user name.
							String userFirst = SharedPreferenceUtils.getSPInformation(
									context,
									userName + SharedPreferenceUtils.User_Config,
									SharedPreferenceUtils.APP_First_2_PLay, "true");
							if(userFirst.equals("true")){
								// This must come after the database write above, because
								// changeServicesUrl reads the stored row. Comparing the result
								// with value rules out an absent key, where the whole config
								// string comes back.
								String nid = changeServicesUrl(context,
										GUIDENID);
								String rid = changeServicesUrl(context,
										GUIDERID);
								// 获取nid
								if (nid != null && rid != null && !nid.equals("")
										&& !rid.equals("") && !nid.equals(value)
										&& !rid.equals(value)) {
									String dbName = DBHelper.getDBName(context);
									DBManager dbManager = new DBManager(context,
											dbName);
									// The guide story's address is COMPANY_SERVER +
									// "ss/node_data/" + nid, while rid is passed to downloadStory
									// separately.
									final String url = MyConstant.COMPANY_SERVER
											+ MyConstant.STORY_INFORMATION_RANDOM
											+ nid;
									// 自动下载
									new CallService2DownLoad(
											context,dbManager)
											.downloadStory(
													url,
													context.getString(R.string.player_list_story_defult_name),
													rid, true);
									
								}
								
								SharedPreferences sharedPreferences2 = context
										.getSharedPreferences(
												userName
														+ SharedPreferenceUtils.User_Config,
												Context.MODE_PRIVATE);
								SharedPreferences.Editor editorPoints2 = sharedPreferences2
										.edit();
								// The flag is cleared whether or not a download started, so a
								// missing guide story is not retried on a later refresh.
								editorPoints2.putString(
										SharedPreferenceUtils.APP_First_2_PLay,
										"false");
								editorPoints2.commit();
							}
						}  catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onReqFailed(String errorMsg) {

					}
				});

	}

}
