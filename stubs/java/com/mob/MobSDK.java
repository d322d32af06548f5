// Stand-in for the Mob SDK's set-up call: records that the SMS service was initialised.
package com.mob;

import android.content.Context;
import android.util.Log;

public class MobSDK {
    private static Context sContext;

    public static void init(Context context, String appKey, String appSecret) {
        sContext = context.getApplicationContext();
        Log.i("MobSDK", "init " + appKey);
    }

    public static Context getContext() {
        return sContext;
    }
}
