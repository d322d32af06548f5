// Stand-in for the Umeng push Xiaomi channel registrar: no vendor channel here, so it only logs.
package org.android.agoo.xiaomi;

import android.content.Context;
import android.util.Log;

public class MiPushRegistar {
    public static void register(Context context, String appId, String appKey) {
        Log.i("MiPushRegistar", "Xiaomi push channel not available; skipped (app id " + appId + ")");
    }
}
