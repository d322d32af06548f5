/*
 * A singleton HTTP client over OkHttp. It builds each request from a relative path or full URL
 * plus a numeric request type, attaches the stored session Cookie and X-CSRF-Token headers, and
 * posts results to ReqCallBack on the main thread. An asynchronous call may also name an access
 * type. In that case AccessControl is asked before sending and is told to count the call only
 * after a 2xx response. A blocking variant returns the body or null, and separate paths handle
 * multipart upload and file download. Bad URLs and unknown request types on the asynchronous paths
 * are reported through onReqFailed instead of being thrown.
 */
package com.fenromex.story.mobile.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.fenromex.story.mobile.android.constant.AccessControl;
import com.fenromex.story.mobile.android.constant.MyConstant;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求：所有请求都带上登录时保存的 Cookie 和 X-CSRF-Token，回调在主线程执行
 * <p>
 * 请求方式：0 GET(地址原样) 1 POST JSON 2 DELETE 3 POST 表单 4 PUT 表单 5 GET 带参数
 */
public class RequestManager {
    /**
     * This is the media type of the body sent for type 1 requests.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Callers pass these as plain ints (GetUserPoints passes 3 and 5), so the numbers must not
     * change.
     */
    private static final int TYPE_GET = 0;
    private static final int TYPE_POST_JSON = 1;
    private static final int TYPE_DELETE = 2;
    private static final int TYPE_POST_FORM = 3;
    private static final int TYPE_PUT_FORM = 4;
    private static final int TYPE_GET_PARAMS = 5;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile RequestManager mInstance;
    private final OkHttpClient mOkHttpClient;
    /**
     * This Handler is bound to the main looper, and every callback is posted through it, so
     * ReqCallBack code may touch views.
     */
    private final Handler okHttpHandler;
    private final Context context;

    /**
     * For each request, exactly one of these is called on the main thread: success with the body
     * (or the File for downloads), or failure with a readable message.
     */
    public interface ReqCallBack<T> {
        void onReqSuccess(T result);

        void onReqFailed(String errorMsg);
    }

    private RequestManager(Context context) {
        this.context = context;
        // Writes get the longest timeout because uploads go through the same client.
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        okHttpHandler = new Handler(Looper.getMainLooper());
    }

    public static RequestManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (RequestManager.class) {
                if (mInstance == null) {
                    // The application context is kept so that the long-lived singleton does not
                    // hold on to an Activity. Only the first caller's context is used, and
                    // contexts passed later are ignored.
                    Context app = context == null ? null : context.getApplicationContext();
                    mInstance = new RequestManager(app != null ? app : context);
                }
            }
        }
        return mInstance;
    }

    /**
     * 异步请求
     */
    public void requestAsyn(String actionUrl, int requestType, Map<String, String> paramsMap, ReqCallBack<String> callBack) {
        enqueue(actionUrl, requestType, paramsMap, null, callBack);
    }

    /**
     * 受访问次数限制的异步请求：超过当天的次数不发请求，成功后计数
     */
    public void requestAsyn(String actionUrl, int requestType, Map<String, String> paramsMap, String accessType, ReqCallBack<String> callBack) {
        // The call is allowed only when AccessControl returns its canGoNet constant; any other
        // string is the reason passed to onReqFailed. An exception while checking is turned into
        // such a reason, so the request is refused instead of sent.
        String check;
        try {
            check = AccessControl.getInstance(context).checkAccessCount(context, accessType);
        } catch (Exception e) {
            check = "访问记录读取失败，请稍后再试";
        }
        if (!AccessControl.canGoNet.equals(check)) {
            LogUtil.e(check);
            failedCallBack(check, callBack);
            return;
        }
        // accessType is passed on to stringCallback so the count rises only after a successful
        // response, never for a failed or refused one.
        enqueue(actionUrl, requestType, paramsMap, accessType, callBack);
    }

    /**
     * 同步请求，需在子线程调用
     *
     * @return 成功时为返回内容，否则为 null
     */
    public String requestSyn(String actionUrl, int requestType, Map<String, String> paramsMap) {
        Response response = null;
        try {
            // execute blocks the calling thread. On the main thread Android throws
            // NetworkOnMainThreadException, which is caught below and gives null.
            response = mOkHttpClient.newCall(buildRequest(actionUrl, requestType, paramsMap)).execute();
            // The body is read before the status is checked so that an error body can go into the
            // logged message.
            String body = response.body() == null ? "" : response.body().string();
            if (response.isSuccessful()) {
                return body;
            }
            LogUtil.e(errorMessage(response, body));
        } catch (Exception e) {
            LogUtil.e("请求失败:" + e);
        } finally {
            if (response != null) {
                // Closing the response releases the connection on every path, including after the
                // body was read.
                response.close();
            }
        }
        return null;
    }

    /**
     * 上传文件(multipart/form-data)：文件放在 files[file]，params 作为普通字段；
     * 没有指定 field_name 时按上传类型选择节点的文件字段
     */
    public void requestFileAsyn(String actionUrl, String filePath, String fileName, int uploadType, String mimeType,
                                Map<String, String> params, final ReqCallBack<String> callBack) {
        // A null path, a missing file or a directory fails through the callback without anything
        // being sent.
        File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.isFile()) {
            failedCallBack("文件不存在:" + filePath, callBack);
            return;
        }
        // Caller parameters are copied into a new map so that the defaults below don't change the
        // caller's map.
        HashMap<String, String> fields = new HashMap<String, String>();
        if (params != null) {
            fields.putAll(params);
        }
        String fieldName = getFieldName(uploadType);
        // A field_name supplied by the caller wins. Upload types with no mapping send no
        // field_name unless the caller gives one.
        if (!fields.containsKey("field_name") && fieldName != null) {
            fields.put("field_name", fieldName);
        }
        // attach is set to "0" unless the caller already supplied it.
        if (!fields.containsKey("attach")) {
            fields.put("attach", "0");
        }
        // A null or unparseable MIME type falls back to application/octet-stream.
        MediaType mediaType = mimeType == null ? null : MediaType.parse(mimeType);
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("files[file]", fileName == null ? file.getName() : fileName,
                RequestBody.create(mediaType != null ? mediaType : MediaType.parse("application/octet-stream"), file));
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        try {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL, and that is
            // the case this catch reports.
            Request request = addHeaders(new Request.Builder().url(getUrl(actionUrl))).post(builder.build()).build();
            // Uploads pass no access type, so they are never counted.
            mOkHttpClient.newCall(request).enqueue(stringCallback(null, callBack));
        } catch (Exception e) {
            failedCallBack("请求地址错误:" + actionUrl, callBack);
        }
    }

    /**
     * 上传类型对应的节点文件字段
     */
    private static String getFieldName(int uploadType) {
        // Types 6 to 12 map to node file fields, with 7 and 12 sharing one field; any other number
        // gives null.
        switch (uploadType) {
            case 6:
                return "field_storypicture";
            case 7:
                return "field_storyrecord";
            case 8:
                return "field_complaint_file";
            case 9:
                return "field_backup0";
            case 10:
                return "field_storysentence_file";
            case 11:
                return "field_storyguide_file";
            case 12:
                // the guide recording (.gda) is its story's recording: downloads and the player read it there
                return "field_storyrecord";
            default:
                return null;
        }
    }

    /**
     * 下载文件到本地路径
     */
    public void downLoadFile(String fileUrl, final String destFileDir, final ReqCallBack<File> callBack) {
        final Request request;
        try {
            request = addHeaders(new Request.Builder().url(getUrl(fileUrl))).get().build();
        } catch (Exception e) {
            failedCallBack("请求地址错误:" + fileUrl, callBack);
            return;
        }
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failedCallBack("下载失败:" + e, callBack);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // destFileDir is used as the full target file path, not as a folder: its parent is
                // created and the bytes are written to the path itself.
                File file = new File(destFileDir);
                InputStream is = null;
                OutputStream os = null;
                try {
                    // A non-2xx status fails with only the code and message, and the body is never
                    // read.
                    if (!response.isSuccessful() || response.body() == null) {
                        failedCallBack(errorMessage(response, ""), callBack);
                        return;
                    }
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs();
                    }
                    is = response.body().byteStream();
                    os = new FileOutputStream(file);
                    // The data is copied in 8 KiB chunks so that a large file is never held in
                    // memory at once.
                    byte[] buf = new byte[8 * 1024];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                    os.flush();
                    // os is closed and set to null before success is reported. A close error then
                    // counts as a download failure, and the finally block does not close the
                    // stream a second time.
                    os.close();
                    os = null;
                    successCallBack(file, callBack);
                } catch (IOException e) {
                    // The partial file is deleted on an IO error so that a truncated download is
                    // not left at the destination.
                    file.delete();
                    failedCallBack("下载失败:" + e, callBack);
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (os != null) {
                            os.close();
                        }
                    } catch (IOException ignored) {
                    }
                    // The response is closed on every path, including the early return for a bad
                    // status.
                    response.close();
                }
            }
        });
    }

    private void enqueue(String actionUrl, int requestType, Map<String, String> paramsMap, String accessType, ReqCallBack<String> callBack) {
        Request request;
        try {
            // buildRequest throws for a malformed URL, an unknown type or a JSON error. Each of
            // these becomes a failure callback instead of an exception in the caller.
            request = buildRequest(actionUrl, requestType, paramsMap);
        } catch (Exception e) {
            LogUtil.e("请求创建失败:" + e);
            failedCallBack("请求创建失败:" + e.getMessage(), callBack);
            return;
        }
        mOkHttpClient.newCall(request).enqueue(stringCallback(accessType, callBack));
    }

    /**
     * This is the shared response handler for string requests, and a null accessType means the
     * call is not counted.
     */
    private Callback stringCallback(final String accessType, final ReqCallBack<String> callBack) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e(e.toString());
                failedCallBack("访问失败,请检查网络:" + e.getMessage(), callBack);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read once and then used by both branches. string() can throw
                    // IOException, which the catch below reports.
                    String body = response.body() == null ? "" : response.body().string();
                    if (response.isSuccessful()) {
                        // Only 2xx responses count against the access limit.
                        if (accessType != null) {
                            AccessControl.getInstance(context).changeAccessCount(context, accessType);
                        }
                        successCallBack(body, callBack);
                    } else {
                        failedCallBack(errorMessage(response, body), callBack);
                    }
                } catch (IOException e) {
                    failedCallBack("读取返回数据失败:" + e.getMessage(), callBack);
                } finally {
                    response.close();
                }
            }
        };
    }

    private Request buildRequest(String actionUrl, int requestType, Map<String, String> paramsMap) throws Exception {
        String url = getUrl(actionUrl);
        Request.Builder builder = new Request.Builder();
        switch (requestType) {
            case TYPE_GET:
                builder.url(url).get();
                break;
            case TYPE_GET_PARAMS:
                // HttpUrl.get throws on a malformed URL, and the query parameters are added
                // encoded. For example, {"page":"2"} turns .../list into .../list?page=2. The
                // order of the parameters follows the map's iteration order.
                HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
                if (paramsMap != null) {
                    for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                        urlBuilder.addQueryParameter(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                    }
                }
                builder.url(urlBuilder.build()).get();
                break;
            case TYPE_POST_JSON:
                // Every value is sent as a JSON string and null becomes "", so a number arrives as
                // "5" rather than 5.
                JSONObject json = new JSONObject();
                if (paramsMap != null) {
                    for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                        json.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                    }
                }
                builder.url(url).post(RequestBody.create(JSON, json.toString()));
                break;
            case TYPE_DELETE:
                // paramsMap is ignored for types 0 and 2, so neither a plain GET nor a DELETE
                // carries parameters.
                builder.url(url).delete();
                break;
            case TYPE_POST_FORM:
                builder.url(url).post(formBody(paramsMap));
                break;
            case TYPE_PUT_FORM:
                builder.url(url).put(formBody(paramsMap));
                break;
            default:
                // An unknown type throws here, and enqueue turns that into onReqFailed.
                throw new IllegalArgumentException("不支持的请求方式:" + requestType);
        }
        // The session headers are added after the switch so that every method gets them.
        return addHeaders(builder).build();
    }

    private static FormBody formBody(Map<String, String> paramsMap) {
        FormBody.Builder builder = new FormBody.Builder();
        if (paramsMap != null) {
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return builder.build();
    }

    private static String getUrl(String actionUrl) {
        // Anything starting with "http", which includes "https", is used as given. Any other path
        // gets the server base as a prefix; for example, "ss/getBalance" becomes COMPANY_SERVER +
        // "ss/getBalance".
        if (actionUrl != null && actionUrl.startsWith("http")) {
            return actionUrl;
        }
        return MyConstant.COMPANY_SERVER + actionUrl;
    }

    /**
     * 登录后保存的会话信息
     */
    private Request.Builder addHeaders(Request.Builder builder) {
        if (context != null) {
            // The headers are read from the "uesrIsLogin" preferences on every request, so a new
            // login or logout takes effect on the next call. A missing value means that header is
            // not sent.
            SharedPreferences sp = context.getSharedPreferences("uesrIsLogin", Context.MODE_PRIVATE);
            String cookie = sp.getString("Cookie", null);
            String token = sp.getString("X-CSRF-Token", null);
            if (cookie != null) {
                builder.header("Cookie", cookie);
            }
            if (token != null) {
                builder.header("X-CSRF-Token", token);
            }
        }
        return builder;
    }

    private static String errorMessage(Response response, String body) {
        String msg = "服务器错误 " + response.code() + " " + response.message();
        if (body != null && body.length() > 0) {
            // Body text is cut to 300 characters so that a whole error page doesn't flood the log
            // or the failure message.
            msg += ":" + (body.length() > 300 ? body.substring(0, 300) : body);
        }
        return msg;
    }

    private <T> void successCallBack(final T result, final ReqCallBack<T> callBack) {
        // Posting to the main looper makes delivery asynchronous even when this is called on the
        // main thread, as in the refused-access path. A null callback simply receives nothing.
        okHttpHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onReqSuccess(result);
                }
            }
        });
    }

    private <T> void failedCallBack(final String errorMsg, final ReqCallBack<T> callBack) {
        okHttpHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onReqFailed(errorMsg);
                }
            }
        });
    }
}
