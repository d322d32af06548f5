/*
 * Shows a screen with two buttons, and tapping the set button schedules an alarm five seconds
 * ahead through MyAlarmUtil and then reveals the close button. onCreate also gets the system
 * AlarmManager and builds a PendingIntent for an activity action whose intent carries extra id 1.
 */
package com.fenromex.story.mobile.android.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.util.MyAlarmUtil;

import java.util.Calendar;

public class AlermManagerActivity extends BaseActivity {
	private Calendar currentTime = Calendar.getInstance();

	private Button btnSetAlerm;

	private Button btnColseAlerm;

	private AlarmManager am;

	private PendingIntent pi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alermmanager);
		// init must run before the listener is attached below, because it is what assigns
		// btnSetAlerm and btnColseAlerm from the inflated layout.
		init();		
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("com.story.alarm.action");
		intent.putExtra("id", 1);
		// With request code 1 and FLAG_UPDATE_CURRENT, a later matching request reuses this
		// pending intent and replaces its extras.
		pi = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		btnSetAlerm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 5 秒后触发闹钟
				MyAlarmUtil util = new MyAlarmUtil(AlermManagerActivity.this);
				// The trigger time is an absolute wall-clock value in milliseconds, so now plus
				// 5000 fires five seconds later.
				util.setAlarm(System.currentTimeMillis() + 5000, 1);
				btnColseAlerm.setVisibility(View.VISIBLE);
			}

		});

	}

	private void init() {
		this.btnSetAlerm = (Button) this.findViewById(R.id.set_alermmanager);
		this.btnColseAlerm = (Button) this.findViewById(R.id.close_alermmanager);
	}

	
}
