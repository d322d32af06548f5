// Stand-in for the Umeng push Huawei channel registrar: no vendor channel here, so it only logs.
package org.android.agoo.huawei;

import android.content.Context;
import android.util.Log;

public class HuaWeiRegister {
    public static void register(Context context) {
        Log.i("HuaWeiRegister", "Huawei push channel not available; skipped");
    }
}
