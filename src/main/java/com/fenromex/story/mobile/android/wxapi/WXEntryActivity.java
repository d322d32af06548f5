/*
 * Receives the WeChat SDK callbacks for this app: onCreate hands the launching intent to
 * MyApplication.WX_api, which calls back onReq or onResp on this activity. onResp branches first
 * on the error code and then on the response type. For a successful login it exchanges the
 * returned code for an access token with an asynchronous OkHttp GET. It then routes the result
 * according to the string flag held by MyApplication: a package-limited broadcast for
 * "modify_activity" or "backup", and otherwise a LoginActivity launch. Every completed request
 * path clears that flag and finishes this activity.
 */
package com.fenromex.story.mobile.android.wxapi;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.LoginActivity;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.entity.WeiXinLoginGetTokenBean;
import com.fenromex.story.mobile.android.entity.WeiXinLoginGetUserinfoBean;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	/**
	 * Error code checked in onResp; both its share and login branches treat it as a user cancel.
	 */
	private static final int CANCEL = -2;
	private static final int RETURN_MSG_TYPE_LOGIN = 1; //登录
	private static final int RETURN_MSG_TYPE_SHARE = 2; //分享

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs MyApplication.WX_api to be created before this activity starts, because
		// handleIntent is what calls onReq or onResp on this object.
		MyApplication.WX_api.handleIntent(getIntent(), this);
		LogUtil.e("WXEntryActivity.create");
	}

	@Override
	public void onReq(BaseReq baseReq) {
		LogUtil.e("onReq");
	}

	@Override
	public void onResp(BaseResp baseResp) {
		LogUtil.e("onResp");
		int type = baseResp.getType();   // 判断是登陆还是分享
		int errCode = baseResp.errCode;
		LogUtil.e("onResp getType:"+type);
		LogUtil.e("onResp  errCode :"+errCode);
		// Cancel on a share only shows a toast, while cancel on a login also reopens
		// LoginActivity; any error code other than cancel or ERR_OK just finishes silently in the
		// default branch.
		switch (errCode) {
			case CANCEL: {
				LogUtil.e("取消");
				if (type == RETURN_MSG_TYPE_SHARE) {
					CustomToast.showToast(WXEntryActivity.this, "分享取消");
				} else {
					CustomToast.showToast(WXEntryActivity.this, "登陆取消");
					startActivity(new Intent(WXEntryActivity.this, LoginActivity.class));
				}
				this.finish();
				break;
			}
			case BaseResp.ErrCode.ERR_OK: {
				switch (type) {
					case RETURN_MSG_TYPE_LOGIN:
						// 用户换取 access_token 的 code，仅在 ErrCode 为 0 时有效
						LogUtil.e("登陆成功");
						// The cast assumes any response of the login type is a SendAuth.Resp.
						String code = ((SendAuth.Resp) baseResp).code;
						LogUtil.e("获取code成功：");
						if(code!=null){
							OkHttpClient mOkHttpClient = new OkHttpClient();
							Request request = new Request.Builder()
									.url(MyConstant.WEIXIN_API + "sns/oauth2/access_token?appid=YOUR_APP_ID&secret=YOUR_APP_SECRET&grant_type=authorization_code&code="+code)
									.get()
									.build();
							Call call = mOkHttpClient.newCall(request);
							// OkHttp calls back on its own worker thread, so the broadcasts,
							// startActivity and finish below run off the main thread.
							call.enqueue(new Callback() {
								@Override
								public void onFailure(Call call, IOException e) {
									String error = e.toString();
									LogUtil.e("onFailure" + error);
									// The flag is read with equals on the returned value, so it
									// must not be null. It is reset to "" before broadcasting so a
									// later login is not routed to the same receiver. For example,
									// with the flag "backup" a network failure sends action
									// "backup" with isOk false and the exception text as error.
									if (MyApplication.getInstance().getIsModifyActivity().equals("modify_activity")) {
										MyApplication.getInstance().setIsModifyActivity("");
										// setPackage limits delivery to receivers inside this app.
										WXEntryActivity.this.sendBroadcast(new Intent("modify_activity")
												.setPackage(WXEntryActivity.this.getPackageName())
												.putExtra("isOk", false)
												.putExtra("error", error));
										finish();
									}else if (MyApplication.getInstance().getIsModifyActivity().equals("backup")) {
										MyApplication.getInstance().setIsModifyActivity("");
										WXEntryActivity.this.sendBroadcast(new Intent("backup")
												.setPackage(WXEntryActivity.this.getPackageName())
												.putExtra("isOk", false)
												.putExtra("error", error));
										finish();
									}else {
										startActivity(new Intent(WXEntryActivity.this, LoginActivity.class).putExtra("is_gst",3).putExtra("isOk",false).putExtra("error",error));
										finish();
									}
								}

								@Override
								public void onResponse(Call call, Response response) throws IOException {
									// The body is read once, before the status check, so its text
									// can be passed on as "error" in both the success and failure
									// branches.
									String json = response.body().string();
									if(response.isSuccessful()){
										LogUtil.e("成功：");
										String access_token ="";
										String openid ="";
										// isOk stays true only if both fields parse. A body
										// holding access_token but no openid throws on the second
										// getString, leaving access_token filled, openid "" and
										// isOk false.
										boolean isOk = true;
										try {
											JSONObject jsonObject = new JSONObject(json);
											access_token = jsonObject.getString("access_token");
											openid = jsonObject.getString("openid");
										} catch (JSONException e) {
											e.printStackTrace();
											isOk = false;
										}
										if (MyApplication.getInstance().getIsModifyActivity().equals("modify_activity")) {
											MyApplication.getInstance().setIsModifyActivity("");
											WXEntryActivity.this.sendBroadcast(new Intent("modify_activity")
													.setPackage(WXEntryActivity.this.getPackageName())
													.putExtra("isOk", isOk)
													.putExtra("error", json)
													.putExtra("accessToken", access_token)
													.putExtra("openid", openid));
											WXEntryActivity.this.finish();
										}else if (MyApplication.getInstance().getIsModifyActivity().equals("backup")) {
											MyApplication.getInstance().setIsModifyActivity("");
											WXEntryActivity.this.sendBroadcast(new Intent("backup")
													.setPackage(WXEntryActivity.this.getPackageName())
													.putExtra("isOk", isOk)
													.putExtra("error", json)
													.putExtra("accessToken", access_token)
													.putExtra("openid", openid));
											WXEntryActivity.this.finish();
										} else {
											// With no flag set, LoginActivity receives the whole
											// outcome as extras, including the raw JSON under
											// "error" even on success.
											startActivity(new Intent(WXEntryActivity.this, LoginActivity.class).putExtra("is_gst",3).putExtra("isOk",isOk).putExtra("error", json).putExtra("accessToken",access_token).putExtra("openid", openid));
											WXEntryActivity.this.finish();
										}
									} else {
										// A non-success HTTP status always reports isOk false;
										// only the "modify_activity" broadcast also carries is_gst
										// 3.
										if (MyApplication.getInstance().getIsModifyActivity().equals("modify_activity")) {
											MyApplication.getInstance().setIsModifyActivity("");
											WXEntryActivity.this.sendBroadcast(new Intent("modify_activity")
													.setPackage(WXEntryActivity.this.getPackageName())
													.putExtra("is_gst",3)
													.putExtra("isOk",false)
													.putExtra("error",json));
											WXEntryActivity.this.finish();
										}else if (MyApplication.getInstance().getIsModifyActivity().equals("backup")) {
											MyApplication.getInstance().setIsModifyActivity("");
											WXEntryActivity.this.sendBroadcast(new Intent("backup")
													.setPackage(WXEntryActivity.this.getPackageName())
													.putExtra("isOk",false)
													.putExtra("error",json));
											WXEntryActivity.this.finish();
										}else {
											LogUtil.e("失败：" + json);
											LogUtil.e("失败：" + response.code());
											startActivity(new Intent(WXEntryActivity.this, LoginActivity.class).putExtra("is_gst", 3).putExtra("isOk", false).putExtra("error", json));
											WXEntryActivity.this.finish();
										}
									}
								}
							});
						}
						break;
					case RETURN_MSG_TYPE_SHARE:
						LogUtil.e("分享成功");
						// A share success shows the shared-success string resource and closes at
						// once; no network call is involved.
						CustomToast.showToast(WXEntryActivity.this, R.string.share_actvity_share_success);
						this.finish();
						break;
				}
				break;
			}
			default:
				this.finish();
				break;
		}
	}



	/**
	 * doInBackground only logs its first argument and returns null, so it needs at least one
	 * non-null argument and onPostExecute always receives null.
	 */
	class AsynctaskToken extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			LogUtil.e(params[0].toString());
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			WeiXinLoginGetTokenBean obj = null;
			// Builds the user-info URL from the token bean's access token and openid and passes it
			// to a new AsynctaskInfo as its single argument.
			String url = MyConstant.WEIXIN_API + "sns/userinfo?access_token=" + obj.getAccess_token() + "&openid=" + obj.getOpenid();
			new AsynctaskInfo().execute(url);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Like AsynctaskToken, the background step only logs the URL; when it completes, it finishes
	 * the enclosing activity through WXEntryActivity.this.
	 */
	class AsynctaskInfo extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			LogUtil.e(params[0].toString());
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			WeiXinLoginGetUserinfoBean userinfo = null;
			WXEntryActivity.this.finish();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}
	}
}
