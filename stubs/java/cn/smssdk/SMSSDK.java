// Stand-in for the Mob SMS SDK: asks the SMS service (the stand-in server's sms/send) to text a code to the phone and reports each step to the registered EventHandlers.
package cn.smssdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.mob.MobSDK;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
    /** The SMS service: the setting story.sms, else the app's server (story.server). */
    private static final String SERVICE = System.getProperty("story.sms", System.getProperty("story.server", "http://server.example/"));

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Reports a fixed one-entry list (zone 86 with its number rule) at once, where the real SDK
     * fetches the supported countries from its own service.
     */
    public static void getSupportedCountries() {
        ArrayList<HashMap<String, Object>> countries = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> china = new HashMap<String, Object>();
        china.put("zone", "86");
        china.put("rule", "^1\\d{10}$");
        countries.add(china);
        report(EVENT_GET_SUPPORTED_COUNTRIES, RESULT_COMPLETE, countries);
    }

    public static void getVerificationCode(final String country, final String phone, OnSendMessageHandler onSend) {
        if (MobSDK.getContext() == null) {
            report(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new IllegalStateException("MobSDK.init was not called"));
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            report(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new IllegalArgumentException("phone is empty"));
            return;
        }
        if (onSend != null && onSend.onSendMessage(country, phone)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike the real SDK, which texts the code through its own platform, this
                    // stub posts the request to SERVICE plus sms/send.
                    send(country, phone);
                    report(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, Boolean.FALSE);
                } catch (IOException e) {
                    report(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, e);
                }
            }
        }).start();
    }

    /** Asks the SMS service to text a code to the phone; the service keeps it and checks it when the app's server asks. */
    private static void send(String country, String phone) throws IOException {
        String form = "zone=" + URLEncoder.encode(country.replace("+", ""), "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVICE + "sms/send").openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            Log.i("SMSSDK", "code requested for " + country + " " + phone + ": HTTP " + code);
            if (code != 200) {
                throw new IOException("SMS service answered HTTP " + code);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void report(final int event, final int result, final Object data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventHandler handler : handlers) {
                    handler.afterEvent(event, result, data);
                }
            }
        });
    }
}
