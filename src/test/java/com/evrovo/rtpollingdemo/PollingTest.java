/*
 * Robolectric tests of PollingUtils and PollingService. The first test checks that starting again
 * replaces the one repeating alarm and that stopping removes it. The other tests write a value
 * under the current hour and minute in the shared preferences file, run the service with the
 * alarm's own intent, and check notification 1. An "after_" entry is removed and shown only when
 * "Enabled" is "true", while "at_" entries and two-part entries are shown and kept. The service
 * finishes on its own time, so the tests poll until its effect appears.
 */
package com.evrovo.rtpollingdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PollingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * The tests expect the service to read its entries and its "Enabled" switch from a preferences
	 * file with this same name.
	 */
	private final SharedPreferences store = app.getSharedPreferences("NotifySharedPreferences", Context.MODE_PRIVATE);

	@Test
	public void startSchedulesOneRepeatingAlarmAndStopCancelsIt() {
		PollingUtils.startPollingService(app, 30, PollingService.class, PollingService.ACTION);
		// The second start must replace the first: exactly one alarm remains, with the later 45
		// seconds, which is 45000 ms in the interval check below.
		PollingUtils.startPollingService(app, 45, PollingService.class, PollingService.ACTION);
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(AlarmManager.ELAPSED_REALTIME, scheduled.get(0).type);
		assertEquals(45000, scheduled.get(0).interval);
		// The alarm's PendingIntent must target the service with its action, because the polling
		// tests reuse this saved intent to run the service.
		Intent intent = shadowOf(scheduled.get(0).operation).getSavedIntent();
		assertEquals(PollingService.class.getName(), intent.getComponent().getClassName());
		assertEquals(PollingService.ACTION, intent.getAction());

		PollingUtils.stopPollingService(app, PollingService.class, PollingService.ACTION);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	/**
	 * Stores value under the current minute's key and runs the service as the alarm does. The minute is read from the
	 * clock that the service reads, Robolectric's, which stands still during a test, so no minute boundary falls between.
	 */
	private String poll(String value, String enabled) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(ShadowSystem.currentTimeMillis());
		// Hours and minutes are not zero-padded, so 09:05 gives the key "9_5".
		String key = now.get(Calendar.HOUR_OF_DAY) + "_" + now.get(Calendar.MINUTE);
		store.edit().putString(key, value).putString("Enabled", enabled).commit();
		PollingUtils.startPollingService(app, 60, PollingService.class, PollingService.ACTION);
		Intent intent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		// The service is run directly with the alarm's intent instead of waiting for the alarm to
		// fire. The arguments are flags 0 and start id 1.
		Robolectric.buildService(PollingService.class, intent).create().startCommand(0, 1);
		return key;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 100 times, 50 ms apart, which is about 5 seconds. The final assert fails
		// the test if the condition never became true.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private void waitForTitle(String title) throws InterruptedException {
		// Checking the title, not only whether a notification exists, lets a later poll wait for
		// its own notification. An earlier one under the same id may still be showing.
		waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty()
				&& title.contentEquals(shadowOf(shown()).getContentTitle()));
	}

	private Notification shown() {
		// The tests expect every notification under id 1, so each new one replaces the last.
		return shadowOf(notifications).getNotification(1);
	}

	@Test
	public void afterEntryIsShownOnceAndRemovedAndNothingShowsWhenDisabled() throws InterruptedException {
		String key = poll("after_开服_新服开启", "false");
		// With "Enabled" set to "false", the entry must still be removed. Its removal is the sign
		// that the service has finished, and only then is the empty notification list a meaningful
		// check.
		waitFor(() -> !store.contains(key));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// The clock stands still, so this poll reuses the same key, and this time the entry is
		// shown.
		poll("after_开服_新服开启", "true");
		waitFor(() -> !store.contains(key));
		assertEquals("开服", shadowOf(shown()).getContentTitle());
		assertEquals("新服开启", shadowOf(shown()).getContentText());
	}

	@Test
	public void atEntryAndTwoPartEntryAreShownAndKept() throws InterruptedException {
		String key = poll("at_签到_领取奖励", "true");
		waitForTitle("签到");
		assertEquals("领取奖励", shadowOf(shown()).getContentText());
		// Unlike an "after_" entry, an "at_" entry stays stored after it is shown.
		assertEquals("at_签到_领取奖励", store.getString(key, null));

		// A value with no prefix still splits into title and text at the underscore, and it is
		// kept too.
		key = poll("活动_限时活动", "true");
		waitForTitle("活动");
		assertEquals("限时活动", shadowOf(shown()).getContentText());
		assertEquals("活动_限时活动", store.getString(key, null));
	}
}
