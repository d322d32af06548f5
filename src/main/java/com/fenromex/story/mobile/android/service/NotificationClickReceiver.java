/*
 * Turns taps on the music notification's buttons into player commands. Each of the three actions
 * from MusicNotification maps to a matching MediaPlayerManager flag, which is sent in one shared
 * app broadcast; any other action is ignored.
 */
package com.fenromex.story.mobile.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenromex.story.mobile.android.util.LogUtil;

public class NotificationClickReceiver extends BroadcastReceiver{


	@Override
	public void onReceive(Context context, Intent intent) {
        LogUtil.e("收到点击事件");
		// Every branch sends the same broadcast action and differs only in the "flag" extra that
		// the player reads.
		if (intent.getAction().equals(MusicNotification.NOTIFICATION_PAUSE)) {
            LogUtil.e("音乐暂停");
            //发送广播
            Intent intent1 = new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_PAUSE);
            context.sendBroadcast(intent1);
        }else if (intent.getAction().equals(MusicNotification.NOTIFICATION_NEXT)){
            LogUtil.e("下一曲");
            //发送广播
            Intent intent1 = new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_NEXT);
            context.sendBroadcast(intent1);
        } else if (intent.getAction().equals(MusicNotification.NOTIFICATION_START)){
            LogUtil.e("音乐开始");
            //发送广播
            Intent intent1 = new Intent("com.fenromex.story.mobile.music.brocast").putExtra("flag", MediaPlayerManager.FLAG_START);
            context.sendBroadcast(intent1);
        }
	}
}
