/*
 * Logs whether A2DP audio is on and, only when it is off, starts Bluetooth SCO and turns SCO audio
 * on.
 */
package com.example.zhang.blue;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class AudioSetUtil {

    public void setBluePlay(Context context) {
        // 获取系统服务（AUDIO_SERVICE）音频管理器
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); // 判断手机当前是否已连接到蓝牙A2DP耳机。

        if (audioManager.isBluetoothA2dpOn()) {
            Log.e("Blue e2:", "audioManager.isBluetoothA2dpOn():true");
        } else {
            Log.e("Blue e2:", "audioManager.isBluetoothA2dpOn():false");
            // The else branch is the only one that changes routing; with A2DP on nothing is
            // altered.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }

    }
}
