/*
 * Shows a notification carried inside a "ScheduleNotice" broadcast, unless
 * Client.getCancelAllTime() is later than the time stored in the intent.
 */
package com.netease.wxzc;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals("ScheduleNotice")) {
        	Notification notification = intent.getExtras().getParcelable("notice");
            int notice_id = intent.getExtras().getInt("id");
            long now = intent.getExtras().getLong("now");
            // A notice is dropped when the cancel-all time is later than its stored now; for
            // example, a cancel time of 2000 and a now of 1500 returns without notifying.
            if (Client.getCancelAllTime() > now) {
            	return;
            }
        	NotificationManager notice_mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        	// Reusing the id extra lets a later notice with the same id replace this one.
        	notice_mgr.notify(notice_id, notification);
        }
    }
}
