/*
 * Runs the whole flow on the default answers from Matrix. The sign-in gets a random token, the
 * order is answered unpaid, and the exit screen reports that the player leaves. It prints the pay
 * screen's extras in key order, answers ExitServer the way the game's scripts would, then writes a
 * current-minute "after_" entry and runs the polling service with the alarm's intent. Finally it
 * prints every message Unity received and every notification shown. Nothing is asserted, so a
 * missing step shows only as missing output.
 */
package com.qihoo.gamecenter.sdk.demosp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.evrovo.rtpollingdemo.PollingService;
import com.evrovo.rtpollingdemo.PollingUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowSystem;

import java.util.Calendar;
import java.util.TreeSet;

/**
 * Plays Unity's part, as the game's scripts do: launches SDKActivity, logs in, pays one order, leaves through the exit
 * screen, then has a notification shown for the current minute. Not a test: run it with
 * {@code mvn -q test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void play() throws InterruptedException {
		ActivityController<SDKActivity> controller = Robolectric.buildActivity(SDKActivity.class).setup();
		SDKActivity activity = controller.get();

		// The default answer carries a random token, so the login message printed at the end
		// differs on each run.
		activity.doSdkLogin();
		activity.doSdkPay(1, "1", "一区", 10, "元宝", "r1001", "玩家", 12, 300, "vip1", "帮派",
				"600", "元宝礼包", "order-1", "p100", "游戏", "http://localhost/notify", "ext1", "ext2");
		Bundle order = shadowOf(activity).getNextStartedActivity().getExtras();
		System.out.println("Pay screen's order:");
		// The TreeSet sorts the extras' keys, so the printout has a stable order.
		for (String key : new TreeSet<>(order.keySet())) {
			System.out.println("  " + key + " = " + order.get(key));
		}

		// The back key opens the exit screen, and the default answer, "which" 1, sends ExitServer
		// to Unity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			// Acts as the game's script would on ExitServer: it confirms the exit, then tears the
			// activity down.
			if (item.msg.startsWith("SDK_Communication.ExitServer")) {
				activity.SendServerExit();
				controller.pause().stop().destroy();
			}
		}

		Application app = RuntimeEnvironment.getApplication();
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(ShadowSystem.currentTimeMillis());
		// Uses the same key as the service: the hour and minute, unpadded, joined by an
		// underscore, such as "9_5". An "after_" entry is shown once and then removed.
		app.getSharedPreferences("NotifySharedPreferences", Context.MODE_PRIVATE).edit()
				.putString(now.get(Calendar.HOUR_OF_DAY) + "_" + now.get(Calendar.MINUTE), "after_开服_新服已开启")
				.putString("Enabled", "true").commit();
		PollingUtils.startPollingService(app, 60, PollingService.class, PollingService.ACTION);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent intent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		// Runs the service with the alarm's saved intent, without waiting for the alarm to fire.
		Robolectric.buildService(PollingService.class, intent).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits up to about 5 seconds for a notification, then continues either way; an empty
		// result only shows as no notification line.
		for (int i = 0; i < 100 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
			Thread.sleep(50);
		}

		System.out.println("Unity received:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			System.out.println("  " + item.msg);
		}
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			ShadowNotification shown = shadowOf(notification);
			System.out.println("Notification shown: " + shown.getContentTitle() + " / " + shown.getContentText());
		}
	}
}
