/*
 * Fetches the story type list and the story tag list from the server with asynchronous OkHttp
 * calls, and checks a batch of tag names with a synchronous request. Both fetch methods read the
 * cookie, CSRF token and user random string from the "uesrIsLogin" preferences. They parse a
 * "storytype" array of nodes into parallel name and tid arrays, store these on the MyApplication
 * singleton, and then pass them to the caller's UtilCallBack. These callbacks run on an OkHttp
 * background thread, not on the main thread.
 */
package com.fenromex.story.mobile.android.util;

import com.fenromex.story.mobile.android.constant.MyConstant;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenromex.story.mobile.android.app.MyApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetUtils {

    public NetUtils() {
    }

    //类型、标签获取结果回调
    public interface  UtilCallBack {
        void isSuccess(String[] arrStoryTpye,int[] code);
        void isFailure();
    }
    /**
     * 通过网络获取数据
     */
    private String[] typeItems;
    private int[] typeCodes;
    private String[] tagItems;
    private int[] tagCodes;
    /**
     * Returns at once, and the result arrives later through utilCallBack. Preference values that
     * are missing become empty strings, and the request is still sent with them.
     */
    public void getType(Context context, final UtilCallBack utilCallBack) {
        OkHttpClient okHttpClient = new OkHttpClient();
        SharedPreferences sp = context.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE);
        String session_name = sp.getString("Cookie", "");
        String token = sp.getString("X-CSRF-Token", "");
        String userRandom = sp.getString("userRandom", "");
        Request request = new Request.Builder()
                .url(MyConstant.COMPANY_SERVER + "storytype-list-json/" + userRandom)
                .addHeader("Cookie", session_name)
                .addHeader("X-CSRF-Token", token)
                .get()
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                utilCallBack.isFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body. A non-2xx response is still parsed here, and it
                // ends in isFailure only if it lacks a parsable "storytype" array.
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("storytype");
                    typeItems = new String[jsonArray.length()];
                    typeCodes = new int[jsonArray.length()];
                    JSONObject jsonObject2;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject2 = (JSONObject) jsonArray.get(i);
                        String typeName = jsonObject2.getJSONObject("node").getString("name");
                        // tid is sent as a JSON string and parsed to int. For example,
                        // {"node":{"name":"x","tid":"12"}} gives the name "x" and the code 12,
                        // while a non-numeric tid throws and is reported as a failure.
                        int tpyeCode = Integer.valueOf(jsonObject2.getJSONObject("node").getString("tid"));
                        typeItems[i] = typeName;
                        typeCodes[i] = tpyeCode;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    utilCallBack.isFailure();
                    return;
                }

                MyApplication myApplication = MyApplication.getInstance();
                if (typeItems != null) {
                    LogUtil.e("typeItems:" + typeItems.length);
                    // The arrays are stored on the singleton before the callback runs, so code
                    // reached from the callback can read them from MyApplication.
                    myApplication.setTypeCodes(typeCodes);
                    myApplication.setTypeItems(typeItems);
                    utilCallBack.isSuccess(typeItems,typeCodes);
                }
            }
        });
    }

    /**
     * Follows the same flow as getType against the tag endpoint, and also reads its array from the
     * "storytype" key. Results go to the tag setters.
     */
    public void getTag(final Context context, final UtilCallBack utilCallBack){
        OkHttpClient okHttpClient = new OkHttpClient();
        SharedPreferences sp = context.getSharedPreferences("uesrIsLogin",Context.MODE_PRIVATE);
        String session_name = sp.getString("Cookie", "");
        String token = sp.getString("X-CSRF-Token","");
        String userRandom = sp.getString("userRandom", "");
        LogUtil.e("user random :" + userRandom);
        Request request = new Request.Builder()
                .url(MyConstant.COMPANY_SERVER + "storytag-list-json-access/" + userRandom)
                .addHeader("Cookie",session_name)
                .addHeader("X-CSRF-Token",token)
                .get()
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                utilCallBack.isFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getJSONArray throws when the key is missing instead of returning null, so
                    // that case ends in the catch block.
                    JSONArray jsonArray = jsonObject.getJSONArray("storytype");
                    if(jsonArray != null){
                        tagItems = new String[jsonArray.length()];
                        tagCodes = new int[jsonArray.length()];
                        for (int  i = 0 ; i < jsonArray.length() ; i++){
                            JSONObject jObject = (JSONObject) jsonArray.get(i);
                            String tagName = jObject.getJSONObject("node").getString("name");
                            int tpyeCode = Integer.valueOf(jObject.getJSONObject("node").getString("tid"));
                            tagItems[i] = tagName;
                            tagCodes[i] = tpyeCode;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    utilCallBack.isFailure();
                    return;
                }


                if (tagItems != null){
                    MyApplication myApplication = MyApplication.getInstance();
                    myApplication.setTagItems(tagItems);
                    myApplication.setTagCodes(tagCodes);
                    utilCallBack.isSuccess(tagItems,tagCodes);
                }
            }
        });
    }

    /**
     * 将没有标签的加入标签云中
     * @param context 上下文
     * @param list 标签名列表
     * @return 形如 |名称:tid|名称:-1| 的标签串
     */
    public String changeTagFromServer(Context context, ArrayList<String> list){
        // Sends the names as name_0, name_1, … with the request code 5 passed through as it
        // stands, and waits for the reply on the calling thread.
        RequestManager requestManager = RequestManager.getInstance(context);
        HashMap<String,String> hashMap = new HashMap<>();
        for (int i = 0 ; i < list.size() ; i++) {
            hashMap.put("name_" + i, list.get(i));
        }
        HashMap<String,String> newTagMap = new HashMap<>();
        String msg =requestManager.requestSyn("storytag-list-json-check", 5,hashMap);
        StringBuffer tagString = new StringBuffer();
        try {
            JSONObject jsonObject = new JSONObject(msg);
            JSONArray jsonArray = jsonObject.getJSONArray("storytype");
            for (int i = 0 ; i < jsonArray.length() ; i++){
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                JSONObject node = jsonObject1.getJSONObject("node");
                String name = node.getString("name");
                // Changes the caller's list so that it ends up holding only the names the server
                // did not return. remove(Object) removes only the first copy, so a name given
                // twice keeps one copy, which later gets -1.
                list.remove(name);
                // Keyed by name, so a repeated name in the response keeps its last tid. HashMap
                // order also means known tags may not come out in response order.
                newTagMap.put(name,node.getString("tid"));
            }
            if (newTagMap.size() > 0) {
                for (String key:newTagMap.keySet()) {
                    tagString.append("|").append(key).append(":").append(newTagMap.get(key));
                }
            }
            for (String s:list) {
                // Names the server does not know are marked with the tid -1.
                tagString.append("|").append(s).append(":").append("-1");
            }
            // The closing bar is added only when something was written. For example, a server
            // reply of a:3 for the list [a, b] gives "|a:3|b:-1|", while no names and no matches
            // give "".
            if (tagString.toString().length() > 0){
                tagString.append("|");
            }
        } catch (JSONException e) {
            // On a JSON error, whatever was appended before it is returned, possibly without the
            // closing bar.
            e.printStackTrace();
        }



        return tagString.toString();
    }


}
