/*
 * Robolectric tests of SDKActivity that drive it through the SDK's Matrix calls and read what it
 * sends to Unity back from UnityPlayer's log tag. Each test launches a fresh activity. Matrix
 * answers each started SDK screen at once, with a default answer or one queued by setNextAnswer,
 * so every assertion can follow its call directly. The pay tests rely on two static validity flags
 * that block payment after a token error until the matching login flow runs again.
 */
package com.qihoo.gamecenter.sdk.demosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.evrovo.rtpollingdemo.PollingService;
import com.evrovo.rtpollingdemo.PollingUtils;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDKActivityTest {
	private ActivityController<SDKActivity> controller;
	private SDKActivity activity;

	@Before
	public void resetPayFlags() {
		// These flags are static and outlive each activity. Without this reset, a token failure in
		// one test would block payment in the next.
		SDKActivity.isAccessTokenValid = true;
		SDKActivity.isQTValid = true;
	}

	private SDKActivity launch() {
		// setup() drives the activity through creation, start and resume before the test acts.
		controller = Robolectric.buildActivity(SDKActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	private static List<String> unityReceived() {
		List<String> messages = new ArrayList<>();
		// Every message sent to Unity is logged in order as "object.method: message", so the list
		// reads like what the game's scripts received.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	private Intent sdkScreen() {
		// Takes a started activity intent off Robolectric's record and checks that it opens the
		// SDK's container screen.
		Intent screen = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContainerActivity.class.getName(), screen.getComponent().getClassName());
		return screen;
	}

	@Test
	public void startJoinsTheSdkClearsNotificationsStopsPollingAndInitsVoice() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		notifications.notify(1, new Notification());
		// A leftover notification and polling alarm are set up first, so the checks below can show
		// that launching clears both.
		PollingUtils.startPollingService(app, 60, PollingService.class, PollingService.ACTION);

		launch();

		// Matrix.setActivity answers at once with function code 2091 and errno 0, and the activity
		// logs this line under "SDK" in reply.
		assertEquals("这里返回成功之后才能调用SDK 其它接口", ShadowLog.getLogsForTag("SDK").get(0).msg);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		// The voice engine must have been handed this very activity during launch.
		assertSame(activity, GCloudVoiceEngine.getInstance().getActivity());
		// Event 258 sent through the callback kept at launch must reach Unity as
		// BaiduChangeAccount with empty data.
		Matrix.sendEvent(258, "");
		assertEquals(Arrays.asList("SDK_Communication.BaiduChangeAccount: "), unityReceived());
	}

	@Test
	public void loginSendsTheTokenAndIgnoresCancelAndAnswersWithoutData() {
		launch();
		// A fixed token replaces the random one, so the exact message to Unity can be checked.
		Matrix.setNextAnswer("{\"errno\":0,\"data\":{\"access_token\":\"token-1\"}}");
		activity.doSdkLogin();
		Intent screen = sdkScreen();
		assertEquals(257, screen.getIntExtra("function_code", 0));
		assertTrue(screen.getBooleanExtra("screen_orientation", false));
		assertEquals(Arrays.asList("SDK_Communication.RecvSessionIdTest: token-1"), unityReceived());

		// A non-zero errno, and an errno of 0 with no "data", must each send nothing, so the count
		// stays at the one earlier message.
		Matrix.setNextAnswer("{\"errno\":-1}");
		activity.doSdkLogin();
		Matrix.setNextAnswer("{\"errno\":0}");
		activity.doSdkLogin();
		assertEquals(1, unityReceived().size());
	}

	@Test
	public void switchAccountSendsTheNewToken() {
		launch();
		Matrix.setNextAnswer("{\"errno\":0,\"data\":{\"access_token\":\"token-2\"}}");
		activity.doSdkSwitchAccount();
		Intent screen = sdkScreen();
		// Switching account opens screen 258 with the close icon, offline support and the welcome
		// screen all turned off.
		assertEquals(258, screen.getIntExtra("function_code", 0));
		assertFalse(screen.getBooleanExtra("login_show_close_icon", true));
		assertFalse(screen.getBooleanExtra("support_offline", true));
		assertFalse(screen.getBooleanExtra("hide_wellcom", true));
		assertEquals(Arrays.asList("SDK_Communication.RecvSessionIdTest: token-2"), unityReceived());
	}

	private void pay() {
		// The arguments map to the extras checked below: 2 is PRODUCT_COUNT, "600" is amount,
		// "order-9" is app_order_id, and so on.
		activity.doSdkPay(2, "s1", "一区", 10, "元宝", "r1", "角色", 30, 500, "vip3", "帮派",
				"600", "礼包", "order-9", "p7", "游戏", "http://game.example/notify", "e1", "e2");
	}

	/** After a failed token: the next order opens nothing until newToken signs in again. */
	private void assertPayBlockedUntil(Runnable newToken) {
		// Empties the record of a screen left from the previous pay call, so the null check below
		// concerns this pay call only.
		shadowOf(activity).getNextStartedActivity();
		pay();
		// While a flag is false, pay starts no screen at all.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The sign-in runs with the default answer, a fresh token, which must make the flag valid
		// again so the next order opens the screen.
		newToken.run();
		shadowOf(activity).getNextStartedActivity();
		pay();
		sdkScreen();
	}

	@Test
	public void payOpensTheScreenWithTheOrderAndStopsOnceATokenFailsUntilANewLogin() {
		launch();
		pay();
		Intent screen = sdkScreen();
		String[] keys = { "function_code", "screen_orientation", "PRODUCT_COUNT", "SERVER_ID", "SERVER_NAME",
				"EXCHANGE_RATE", "GAMEMONEY_NAME", "ROLE_ID", "qihoo_user_id", "ROLE_NAME", "app_user_name",
				"app_user_id", "ROLE_GRADE", "ROLE_BALANCE", "ROLE_VIP", "ROLE_USERPARTY", "amount",
				"product_name", "app_order_id", "product_id", "app_name", "notify_uri", "app_ext_1", "app_ext_2" };
		// The role id "r1" must appear three times, as ROLE_ID, qihoo_user_id and app_user_id, and
		// the role name twice. The function code for pay is 1025.
		Object[] values = { 1025, true, 2, "s1", "一区", 10, "元宝", "r1", "r1", "角色", "角色", "r1", 30, 500,
				"vip3", "帮派", "600", "礼包", "order-9", "p7", "游戏", "http://game.example/notify", "e1", "e2" };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], values[i], screen.getExtras().get(keys[i]));
		}
		// The first pay got the default answer, error_code -2, and that must leave both flags
		// true.
		assertTrue(SDKActivity.isAccessTokenValid && SDKActivity.isQTValid);

		// Error code 4010201 must clear only isAccessTokenValid, and a sign-in then restores it.
		Matrix.setNextAnswer("{\"error_code\":4010201}");
		pay();
		assertFalse(SDKActivity.isAccessTokenValid);
		assertTrue(SDKActivity.isQTValid);
		assertPayBlockedUntil(activity::doSdkLogin);

		// Error code 4009911 must clear only isQTValid, and in this case switching account
		// restores it, not a plain sign-in.
		Matrix.setNextAnswer("{\"error_code\":4009911}");
		pay();
		assertTrue(SDKActivity.isAccessTokenValid);
		assertFalse(SDKActivity.isQTValid);
		assertPayBlockedUntil(activity::doSdkSwitchAccount);
	}

	@Test
	public void backOpensTheExitScreenAndLeavingEndsTheActivity() {
		launch();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With "which" 0, the exit screen opens but nothing reaches Unity.
		Matrix.setNextAnswer("{\"which\":0}");
		activity.dispatchKeyEvent(back);
		assertEquals(2050, sdkScreen().getIntExtra("function_code", 0));
		assertTrue(unityReceived().isEmpty());

		Matrix.setNextAnswer("{\"which\":1}");
		// With "which" 1, Unity must be told ExitServer.
		activity.dispatchKeyEvent(back);
		assertEquals(Arrays.asList("SDK_Communication.ExitServer: exitServer"), unityReceived());

		// SendServerExit must finish the activity.
		activity.SendServerExit();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// After destroy, an SDK event must reach no one, so Unity's count stays at 1.
		Matrix.sendEvent(258, "");
		assertEquals(1, unityReceived().size());
	}
}
