// Stand-in for the Mob SMS SDK: "sends" a random 4-digit code (logged, readable through lastCode()) and reports each step to the registered EventHandlers.
package cn.smssdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.mob.MobSDK;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
    private static final SecureRandom random = new SecureRandom();
    private static volatile String lastCode;
    private static volatile String lastPhone;

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void getSupportedCountries() {
        ArrayList<HashMap<String, Object>> countries = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> china = new HashMap<String, Object>();
        china.put("zone", "86");
        china.put("rule", "^1\\d{10}$");
        countries.add(china);
        report(EVENT_GET_SUPPORTED_COUNTRIES, RESULT_COMPLETE, countries);
    }

    public static void getVerificationCode(String country, String phone, OnSendMessageHandler onSend) {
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
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        lastPhone = phone;
        lastCode = code;
        Log.i("SMSSDK", "verification code for " + country + " " + phone + ": " + code);
        report(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, Boolean.FALSE);
    }

    /** The code most recently "sent" (null before any). */
    public static String lastCode() {
        return lastCode;
    }

    /** The phone number the last code was "sent" to. */
    public static String lastPhone() {
        return lastPhone;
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
