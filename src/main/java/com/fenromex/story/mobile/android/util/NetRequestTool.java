/*
 * Handles network checks and account login and registration against the server whose base URL is
 * in MyConstant. The two static helpers read Android's connectivity and Wi-Fi services. login and
 * regist each build a JSON body and POST it asynchronously with OkHttp. On success the callback
 * parses the returned user record and commits session values to SharedPreferences. It then updates
 * the per-user baby-information database, starts the backup and device-token helpers, opens
 * MainActivity and finishes the calling Activity. The parsed profile values and the progress
 * dialog live in instance fields that both callbacks overwrite.
 */
package com.fenromex.story.mobile.android.util;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.BabyInformation;
import com.fenromex.story.mobile.android.entity.Guest;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each login or regist call writes the same instance fields from a background callback, so a
 * second request on one instance overwrites values the first has not finished using.
 */
public class NetRequestTool {
    /**
     * Set only by login, and read by dialogShow, so it must be assigned before the dialog is
     * built.
     */
    private Context mContext;


    /**
     * Endpoint paths such as "ss/user/login" are appended with no separator, so this value alone
     * decides the host and path prefix of every request.
     */
    private final static String service_test = MyConstant.COMPANY_SERVER;
    private OkHttpClient okHttpClient;
    /**
     * Holds the raw field_user_mobile JSON while parsing, then the literal "true" or "false" that
     * is stored under the "phone" preference key.
     */
    private String mobileString;
    /**
     * Set only when a response carries a mobile entry, so on this instance it keeps an earlier
     * call's number when a later response has none.
     */
    private String mobile = "";
    /**
     * Child sex value from the profile, or "" when the field is missing or an empty array.
     */
    private String sex;
    /**
     * Child birth time in epoch milliseconds, 0 when absent, and left unchanged when the text does
     * not match the date pattern.
     */
    private long brithDate;
    /**
     * School year parsed as an int, 0 when the field is missing or an empty array.
     */
    private int yearSchool;
    /**
     * Value of field_user_rid, or "" when absent, passed on to preferences and to
     * BackUpData2Services.
     */
    String userRandom;
    /**
     * Raw field_user_backup string from the response, handed to BackUpData2Services.info.
     */
    private String backUp;
    /**
     * Created only by dialogShow, so it stays null unless a login with mark 2 has run on this
     * instance.
     */
    private MyProgressDialog myProgressDialog;


    /**
     * Reports whether the active network is connected, returning false when the service or the
     * active network is null.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager != null) {

            NetworkInfo network = conManager.getActiveNetworkInfo();
            if (network != null) {
                // Both checks must hold, so a network that is still connecting counts as
                // unavailable.
                return network.isConnected() && network.getState() == NetworkInfo.State.CONNECTED;
            }
            return false;
        }
        return false;
    }

    /**
     * Treats Wi-Fi as active only when the radio is on and the connection has a non-zero IPv4
     * address. If the radio is on but not yet associated, the address is 0 and the result is
     * false.
     */
    public static boolean isWiFiActive(Context inContext) {
        WifiManager mWifiManager = (WifiManager) inContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // A null WifiInfo is mapped to address 0, which makes the check below fail instead of
        // throwing.
        int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        if (mWifiManager.isWifiEnabled() && ipAddress != 0) {
            System.out.println("**** WIFI is on");
            return true;
        } else {
            System.out.println("**** WIFI is off");
        }
        return false;
    }

    /**
     * Posts the credentials with device data to ss/user/login and returns at once; the outcome
     * reaches the caller through handler messages or through starting MainActivity. mark 2 shows a
     * progress dialog, and mark 1 also saves the session under guestIsLogin. context is later cast
     * to Activity and finished, so it must be an Activity.
     */
    public void login(final Handler handler, final Context context, final String username, final String password, final int mark) {
        mContext = context;

        // The dialog is shown only for mark 2, while dialogDismiss is called on every path, which
        // its null check allows.
        if (mark == 2) {
            dialogShow();
        }
        LogUtil.e("准备登录");
        // A JSONException while building the body is only printed, so the request is still sent
        // with whatever keys were added.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            // The device object is optional, and a null result leaves the "device" key out of the
            // body.
            JSONObject deviceJson = GetDeviceInformation.makeDeviceGetJson(context);
            if (deviceJson != null) {
                jsonObject.put("device", deviceJson);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String loginJson = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(RequestManager.JSON, loginJson);
        Request request = new Request.Builder()
                .url(service_test + "ss/user/login")
                .post(requestBody)
                .build();
        // A new client is created per call instead of using the okHttpClient field.
        OkHttpClient okHttpClient = new OkHttpClient();
        // enqueue runs the callback on an OkHttp worker thread, not on the UI thread, so results
        // go to the UI through handler messages.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                LogUtil.e("超时" + e.toString());
                dialogDismiss();
                Message message = new Message();
                message.what = 4;
                Guest guest = new Guest();
                guest.setUsername(username);
                guest.setPassword(password);
                message.obj = guest;
                handler.sendMessage(message);

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // The body is read once into res before the status check, so the error branch can
                // pass the same text to the handler.
                final String res = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(res);
                        // Session fields sit at the top level of the login response, and a missing
                        // key throws JSONException, which leads to what 3.
                        String sessid = jsonObject.getString("sessid");
                        String session_name = jsonObject.getString("session_name");
                        String token = jsonObject.getString("token");
                        JSONObject jsonUser = jsonObject.getJSONObject("user");
                        String uid = jsonUser.getString("uid");
                        String name = jsonUser.getString("name");
                        String mail = jsonUser.getString("mail");

                        // roles is read as a string and reparsed as an object keyed by role id.
                        String rolesJSO = jsonUser.getString("roles");
                        JSONObject jsonObject1 = new JSONObject(rolesJSO);
                        // Only the entry under key "2" matters: roles {"2":"x"} gives rol "x", and
                        // roles without key "2" give "-1", so no roles preference is written.
                        String rol = jsonObject1.optString("2", "-1");


                        // Profile fields share one shape: an empty string or "[]" means unset,
                        // otherwise an object whose "und" array holds entries with a "value" key.
                        mobileString = jsonUser.optString("field_user_mobile");
                        if (mobileString == null || mobileString.equals("")) {
                            mobileString = "false";
                        } else {
                            // Worked example: {"und":[{"value":"5551234"}]} sets mobile to
                            // "5551234" and mobileString to "true".
                            if (mobileString.equals("[]")) {
                                mobileString = "false";
                            } else {
                                JSONObject jsonObjectM = new JSONObject(mobileString);
                                JSONArray jsonArrayM = jsonObjectM.getJSONArray("und");
                                JSONObject jsonObjectM1 = jsonArrayM.getJSONObject(0);
                                mobile = jsonObjectM1.getString("value");
                                mobileString = "true";
                            }
                        }

                        // A sex field of "[]" or one that is missing both give sex "".
                        String sexJson = jsonUser.optString("field_user_child1_sex");
                        if (sexJson == null || sexJson.equals("")) {
                            sex = "";
                        } else {
                            if (sexJson.equals("[]")) {
                                sex = "";
                            } else {
                                JSONObject jsonObjectS = new JSONObject(sexJson);
                                JSONArray jsonArrayS = jsonObjectS.getJSONArray("und");
                                JSONObject jsonObjectS1 = jsonArrayS.getJSONObject(0);
                                sex = jsonObjectS1.getString("value");
                                LogUtil.e("sex:---------:" + sex);
                            }
                        }

                        // The birth value is parsed with the pattern below, and a ParseException
                        // is only printed, so brithDate keeps its previous value.
                        String brithDateJson = jsonUser.optString("field_user_child1_birth");
                        if (brithDateJson == null || brithDateJson.equals("")) {
                            brithDate = 0;
                        } else {
                            if (brithDateJson.equals("[]")) {
                                brithDate = 0;
                            } else {
                                JSONObject jsonObjectB = new JSONObject(brithDateJson);
                                JSONArray jsonArrayB = jsonObjectB.getJSONArray("und");
                                JSONObject jsonObjectB1 = jsonArrayB.getJSONObject(0);
                                // A new formatter is built each time, using the device's default
                                // time zone to turn the text into epoch milliseconds.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date dade = null;
                                try {
                                    dade = simpleDateFormat.parse(jsonObjectB1.getString("value"));
                                } catch (ParseException e1) {
                                    e1.printStackTrace();
                                }
                                if (dade != null) {
                                    brithDate = dade.getTime();
                                    LogUtil.e("brithDate:---------:" + brithDate);
                                }
                            }
                        }

                        // A value "3" inside the und array gives yearSchool 3, and non-numeric
                        // text raises NumberFormatException from Integer.parseInt.
                        String yearSchoolJson = jsonUser.optString("field_user_child1_school_year");
                        if (yearSchoolJson == null || yearSchoolJson.equals("")) {
                            yearSchool = 0;
                        } else {
                            if (yearSchoolJson.equals("[]")) {
                                yearSchool = 0;
                            } else {
                                JSONObject jsonObjectY = new JSONObject(yearSchoolJson);
                                JSONArray jsonArrayY = jsonObjectY.getJSONArray("und");
                                JSONObject jsonObjectY1 = jsonArrayY.getJSONObject(0);
                                yearSchool = Integer.parseInt(jsonObjectY1.getString("value"));
                                LogUtil.e("yearSchool:---------:" + yearSchool);
                            }
                        }

                        // Same und/value layout as the fields above, with a missing or "[]" field
                        // giving "".
                        String random = jsonUser.optString("field_user_rid");
                        if (random == null || random.equals("")) {
                            userRandom = "";
                        } else {
                            if (random.equals("[]")) {
                                userRandom = "";
                            } else {
                                JSONObject jsonObjectR = new JSONObject(random);
                                JSONArray jsonArrayR = jsonObjectR.getJSONArray("und");
                                JSONObject jsonObjectR1 = jsonArrayR.getJSONObject(0);
                                userRandom = jsonObjectR1.getString("value");
                            }
                        }

                        // getString is used, not optString, so a response without
                        // field_user_backup throws JSONException and leads to what 3.
                        backUp = jsonUser.getString("field_user_backup");
                        // Guest sessions (mark 1) are written to the separate guestIsLogin file
                        // with is_set_pass "0", on top of the shared uesrIsLogin write below.
                        if (mark == 1) {
                            //游客登录时，保存游客的登录信息
                            SharedPreferences.Editor se = context.getSharedPreferences("guestIsLogin", Context.MODE_PRIVATE).edit();
                            se.putString("isLogin", "1");
                            se.putString("sessid", sessid);
                            se.putString("session_name", session_name);
                            se.putString("token", token);
                            se.putString("uid", uid);
                            se.putString("name", name);
                            // The cookie is built as name=value, so session_name "S" and sessid
                            // "123" give "S=123".
                            se.putString("Cookie", session_name + "=" + sessid);
                            se.putString("X-CSRF-Token", token);
                            se.putString("mail", mail);
                            se.putString("mobile", mobile);
                            se.putString("is_set_pass", "0");
                            // Without this check a user lacking role "2" would get the literal
                            // "-1" stored as a role.
                            if (!rol.equals("-1")) {
                                LogUtil.e("记录当前用户为会员");
                                se.putString("roles", "" + rol);
                            }
                            se.putString("userRandom", userRandom);
                            se.putString("phone", mobileString);
                            se.putString("mobile", mobile);
                            se.commit();

                        }
                        // Every successful login writes this file, so any guest or normal login
                        // replaces the session values stored here.
                        SharedPreferences.Editor se2 = context.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).edit();
                        se2.putString("isLogin", "1");
                        se2.putString("sessid", sessid);
                        se2.putString("session_name", session_name);
                        se2.putString("token", token);
                        se2.putString("uid", uid);
                        se2.putString("name", name);
                        se2.putString("Cookie", session_name + "=" + sessid);
                        se2.putString("X-CSRF-Token", token);
                        se2.putString("mail", mail);
                        // An earlier roles value is not cleared when this one is skipped, because
                        // only put is called.
                        if (!rol.equals("-1")) {
                            LogUtil.e("记录当前用户为会员2");
                            se2.putString("roles", "" + rol);
                        }
                        //存入手机相关信息
                        se2.putString("phone", mobileString);
                        se2.putString("mobile", mobile);
                        se2.putString("userRandom", userRandom);
                        // commit writes to disk synchronously on this worker thread before the
                        // database and backup steps run.
                        se2.commit();

                        //存入宝贝信息,覆盖原数据
                        DBManager dbManager = new DBManager(context, uid + ".db");
                        List<Object> list = dbManager.query(DBHelper.DB_USER_BABY_INFORMATION, null, "", new String[]{}, null, null, null);
                        // Login only overwrites an existing first row; when the table is empty
                        // nothing is inserted here.
                        if (list != null && list.size() != 0) {
                            BabyInformation babyInformation = (BabyInformation) list.get(0);
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("user_child1_sex", sex);
                            contentValues.put("user_child1_school_year", yearSchool);
                            contentValues.put("user_child1_birth", brithDate);
                            LogUtil.e("" + yearSchool);
                            // The update targets the first returned row by its ID, so only that
                            // row changes.
                            dbManager.update(DBHelper.DB_USER_BABY_INFORMATION, contentValues, DBHelper.ID + " = ?", new String[]{babyInformation.getId() + ""});
                        }
                        //记录 备份数据
                        BackUpData2Services sendBackUpData2Services =
                                new BackUpData2Services();
                        // Receives the backup text together with the password and userRandom from
                        // this login.
                        sendBackUpData2Services.info(backUp, context, uid, password, userRandom);
                        //提交设备id
                        String uMengToken = SharedPreferenceUtils.getSPInformation(context, "Device_information", "UMengToken");
                        if (!"-1".equals(uMengToken)) {
                            NotificationSendDeviceID2Server notificationSendDeviceID2Server = new NotificationSendDeviceID2Server();
                            notificationSendDeviceID2Server.send(context, uMengToken);

                        }
                        LogUtil.e(backUp);
                        new FileHandler().createUserDir(name);
                        // The flag is set because the activity is started from a context outside
                        // the current task flow, and the same value is used for login and regist.
                        Intent intent = new Intent(context, MainActivity.class);
                        new FileHandler().createUserDir(name);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The dialog is closed before the calling Activity is finished.
                        dialogDismiss();
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    } catch (JSONException e) {
                        // A JSON error on a successful response sends what 3, different from the
                        // what 4 used for failed requests.
                        handler.sendEmptyMessage(3);
                        dialogDismiss();
                        e.printStackTrace();
                    }

                } else {

                    // Both failure paths use what 4, but here obj is the response body String
                    // while onFailure sends a Guest, so the handler must check the type.
                    Message message = new Message();
                    message.what = 4;
                    message.obj = res;
                    handler.sendMessage(message);
                    dialogDismiss();
                }
            }
        });
    }

    /**
     * Posts account data to one of two registration endpoints. On success it saves the session,
     * stores baby information and opens MainActivity, like login. mark 1 saves a guest session and
     * also forces the register_with_code endpoint. Failures are reported to handler as what 3 or
     * 2.
     */
    public void regist(final Handler handler, final Context context, final String username, final String password, final String phone, final String phoneOrEmail, int mark, String recommendCode, String phoneCode) {
        LogUtil.e("到注册界面了");
        OkHttpClient okHttpClient = new OkHttpClient();
        JSONObject jsonObject = new JSONObject();
        // The endpoint starts as ss/user/register, and each condition below can switch it to
        // ss/user/register_with_code.
        String url = service_test + "ss/user/register";
        try {
            jsonObject.put("name", username);
            jsonObject.put("pass", password);
            jsonObject.put("code", phoneCode);//注册时的手机验证码
            jsonObject.put("mail", phoneOrEmail);
            JSONObject deviceJson = GetDeviceInformation.makeDeviceGetJson(context);
            if (deviceJson != null) {
                jsonObject.put("device", deviceJson);
            }
            // Worked example: recommendCode "" with phone "" and mark 0 keeps ss/user/register,
            // but any non-empty code, non-empty phone or mark 1 selects register_with_code.
            if (recommendCode != null && !recommendCode.equals("")) {
                //带有推荐码
                jsonObject.put("title", recommendCode);
                url = service_test + "ss/user/register_with_code";
            }
            // The phone number is added as its own "phone" key, separate from phoneOrEmail, which
            // is sent as "mail".
            if (phone != null && !phone.equals("")) {
                //带有手机号
                jsonObject.put("phone", phone);
                url = service_test + "ss/user/register_with_code";
            }
            if (mark == 1) {
                url = service_test + "ss/user/register_with_code";
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put above threw, the body is sent without the keys that followed it.
        String loginJson = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(RequestManager.JSON, loginJson);
        LogUtil.e(url);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Connection failures send only what 3, with no obj.
                handler.sendEmptyMessage(3);

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // On success the handler gets what 8904 and then what 5 before the body is read or
                // parsed.
                if (response.isSuccessful()) {
                    LogUtil.e("注册成功，准备登录");
                    handler.sendEmptyMessage(8904);
                    handler.sendEmptyMessage(5);

                    // Read after those messages, so the handler may act on them before parsing
                    // ends.
                    final String result = response.body().string();
                    try {
                        JSONObject registerJson = new JSONObject(result);

                        // Unlike login, the session fields sit one level down under "user", and
                        // the profile is nested one level further in a second "user".
                        JSONObject jsonObject = registerJson.getJSONObject("user");
                        String sessid = jsonObject.getString("sessid");
                        String session_name = jsonObject.getString("session_name");
                        String token = jsonObject.getString("token");
                        JSONObject jsonUser = jsonObject.getJSONObject("user");
                        String uid = jsonUser.getString("uid");
                        String name = jsonUser.getString("name");
                        String mail = jsonUser.getString("mail");
                        String rolesJSO = jsonUser.getString("roles");
                        JSONObject jsonObject1 = new JSONObject(rolesJSO);
                        // Same role rule as in login: absent key "2" gives "-1" and no roles
                        // preference is written.
                        String rol = jsonObject1.optString("2", "-1");

                        // Parsing here repeats login's rules, so the same "" and "[]" cases mean
                        // unset.
                        mobileString = jsonUser.optString("field_user_mobile");
                        if (mobileString == null || mobileString.equals("")) {
                            mobileString = "false";
                        } else {
                            if (mobileString.equals("[]")) {
                                mobileString = "false";
                            } else {
                                JSONObject jsonObjectM = new JSONObject(mobileString);
                                JSONArray jsonArrayM = jsonObjectM.getJSONArray("und");
                                JSONObject jsonObjectM1 = jsonArrayM.getJSONObject(0);
                                mobile = jsonObjectM1.getString("value");
                                mobileString = "true";
                            }
                        }

                        String sexJson = jsonUser.optString("field_user_child1_sex");
                        if (sexJson == null || sexJson.equals("")) {
                            sex = "";
                        } else {
                            if (sexJson.equals("[]")) {
                                sex = "";
                            } else {
                                JSONObject jsonObjectS = new JSONObject(sexJson);
                                JSONArray jsonArrayS = jsonObjectS.getJSONArray("und");
                                JSONObject jsonObjectS1 = jsonArrayS.getJSONObject(0);
                                sex = jsonObjectS1.getString("value");
                                LogUtil.e("sex:---------:" + sex);
                            }
                        }

                        // Parse failures leave brithDate at its previous value, as in login.
                        String brithDateJson = jsonUser.optString("field_user_child1_birth");
                        if (brithDateJson == null || brithDateJson.equals("")) {
                            brithDate = 0;
                        } else {
                            if (brithDateJson.equals("[]")) {
                                brithDate = 0;
                            } else {
                                JSONObject jsonObjectB = new JSONObject(brithDateJson);
                                JSONArray jsonArrayB = jsonObjectB.getJSONArray("und");
                                JSONObject jsonObjectB1 = jsonArrayB.getJSONObject(0);
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date dade = null;
                                try {
                                    dade = simpleDateFormat.parse(jsonObjectB1.getString("value"));
                                } catch (ParseException e1) {
                                    e1.printStackTrace();
                                }
                                if (dade != null) {
                                    brithDate = dade.getTime();
                                    LogUtil.e("brithDate:---------:" + brithDate);
                                }
                            }
                        }

                        // A non-numeric value makes Integer.parseInt throw NumberFormatException.
                        String yearSchoolJson = jsonUser.optString("field_user_child1_school_year");
                        if (yearSchoolJson == null || yearSchoolJson.equals("")) {
                            yearSchool = 0;
                        } else {
                            if (yearSchoolJson.equals("[]")) {
                                yearSchool = 0;
                            } else {
                                JSONObject jsonObjectY = new JSONObject(yearSchoolJson);
                                JSONArray jsonArrayY = jsonObjectY.getJSONArray("und");
                                JSONObject jsonObjectY1 = jsonArrayY.getJSONObject(0);
                                yearSchool = Integer.parseInt(jsonObjectY1.getString("value"));
                                LogUtil.e("yearSchool:---------:" + yearSchool);
                            }
                        }
                        // Missing or "[]" gives userRandom "".
                        String random = jsonUser.optString("field_user_rid");
                        if (random == null || random.equals("")) {
                            userRandom = "";
                        } else {
                            if (random.equals("[]")) {
                                userRandom = "";
                            } else {
                                JSONObject jsonObjectR = new JSONObject(random);
                                JSONArray jsonArrayR = jsonObjectR.getJSONArray("und");
                                JSONObject jsonObjectR1 = jsonArrayR.getJSONObject(0);
                                userRandom = jsonObjectR1.getString("value");
                            }
                        }
                        // A missing field_user_backup throws JSONException here, which sends what
                        // 3.
                        backUp = jsonUser.getString("field_user_backup");
                        // The guest session copy is written only for mark 1, the same value that
                        // forced the register_with_code URL.
                        if (mark == 1) {
                            //游客登录时，保存游客的登录信息
                            SharedPreferences.Editor se = context.getSharedPreferences("guestIsLogin", Context.MODE_PRIVATE).edit();
                            se.putString("isLogin", "1");
                            se.putString("sessid", sessid);
                            se.putString("session_name", session_name);
                            se.putString("token", token);
                            se.putString("uid", uid);
                            se.putString("name", name);
                            se.putString("Cookie", session_name + "=" + sessid);
                            se.putString("X-CSRF-Token", token);
                            se.putString("mail", mail);
                            se.putString("mobile", mobile);
                            se.putString("is_set_pass", "0");
                            if (!rol.equals("-1")) {
                                LogUtil.e("记录当前用户为会员");
                                se.putString("roles", "" + rol);
                            }
                            se.putString("userRandom", userRandom);
                            se.putString("phone", mobileString);
                            se.putString("mobile", mobile);
                            se.commit();

                        }
                        // The regular session file is written for every successful registration.
                        SharedPreferences.Editor se2 = context.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE).edit();
                        se2.putString("isLogin", "1");
                        se2.putString("sessid", sessid);
                        se2.putString("session_name", session_name);
                        se2.putString("token", token);
                        se2.putString("uid", uid);
                        se2.putString("name", name);
                        se2.putString("Cookie", session_name + "=" + sessid);
                        se2.putString("X-CSRF-Token", token);
                        se2.putString("mail", mail);
                        if (!rol.equals("-1")) {
                            LogUtil.e("记录当前用户为会员2");
                            se2.putString("roles", "" + rol);
                        }
                        se2.putString("phone", mobileString);
                        se2.putString("mobile", mobile);
                        se2.putString("userRandom", userRandom);
                        se2.commit();
                        //存入宝贝信息,覆盖原数据
                        DBManager dbManager = new DBManager(context, uid + ".db");

                        List<Object> list = dbManager.query(DBHelper.DB_USER_BABY_INFORMATION, null, "", new String[]{}, null, null, null);
                        // Unlike login, registration inserts a new row when the table is empty.
                        if (list != null && list.size() == 0) {
                            BabyInformation babyInformation = new BabyInformation();
                            babyInformation.setSex(sex);
                            babyInformation.setBrith(brithDate);
                            babyInformation.setSchoolYear(yearSchool);
                            dbManager.insertStoryInformation(DBHelper.DB_USER_BABY_INFORMATION, babyInformation);
                        } else {
                            BabyInformation babyInformation = (BabyInformation) list.get(0);
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("user_child1_sex", sex);
                            contentValues.put("user_child1_school_year", yearSchool);
                            contentValues.put("user_child1_birth", brithDate);
                            LogUtil.e("" + yearSchool);
                            dbManager.update(DBHelper.DB_USER_BABY_INFORMATION, contentValues, DBHelper.ID + " = ?", new String[]{babyInformation.getId() + ""});
                        }
                        //记录 备份数据
                        BackUpData2Services sendBackUpData2Services =
                                new BackUpData2Services();
                        // Backup and device-token steps follow the preference and database writes,
                        // in the same order as login.
                        sendBackUpData2Services.info(backUp, context, uid, password, userRandom);
                        //提交设备id
                        String uMengToken = SharedPreferenceUtils.getSPInformation(context, "Device_information", "UMengToken");
                        if (!"-1".equals(uMengToken)) {
                            NotificationSendDeviceID2Server notificationSendDeviceID2Server = new NotificationSendDeviceID2Server();
                            notificationSendDeviceID2Server.send(context, uMengToken);

                        }

                        LogUtil.e(backUp);
                        new FileHandler().createUserDir(name);
                        // Starts MainActivity and finishes the calling context, which must
                        // therefore be an Activity.
                        Intent intent = new Intent(context, MainActivity.class);
                        new FileHandler().createUserDir(name);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dialogDismiss();
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    } catch (JSONException e) {
                        // A malformed success body sends what 3, after what 8904 and what 5 were
                        // already sent.
                        handler.sendEmptyMessage(3);
                        dialogDismiss();
                        e.printStackTrace();
                    }

                } else {
                    LogUtil.e("注册失败:" + response.toString());
                    // The body is closed here because this branch never reads it.
                    response.body().close();
                    // A server rejection sends what 2, distinct from the what 3 used for network
                    // failure.
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }


    /**
     * Builds and shows the dialog from mContext, so login must assign mContext before calling
     * this.
     */
    private void dialogShow() {
        myProgressDialog = new MyProgressDialog.Builder(mContext)
                .setContent("请输入你要输入的信息")
                .show();
    }

    /**
     * The null check covers calls made when no dialog was ever shown, such as logins with mark
     * other than 2.
     */
    private void dialogDismiss() {
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
        }
    }

}
