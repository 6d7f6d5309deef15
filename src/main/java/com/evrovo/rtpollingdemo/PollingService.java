/*
 * Each start of the service runs a background thread that builds a key from the current local hour
 * and minute, looks it up in the "NotifySharedPreferences" store, and splits any value found on
 * underscores into a type, title and content. When the stored "Enabled" entry is "true" it posts a
 * notification that opens SDKActivity, and entries of type "after" are then deleted. onCreate
 * prepares the NotificationManager and a template Notification once, and the template's sound is
 * reused by every posted notification.
 */
package com.evrovo.rtpollingdemo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.aifeng.library.SupportClass;
import com.qihoo.gamecenter.sdk.demosp.SDKActivity;
import com.yuehuo.dhz.R;

import java.util.Map;

public class PollingService extends Service {
	public static final String TAG = "Unity";
	public static final String ACTION = "com.evrovo.service.PollingService";

	// notification
	private NotificationManager mManager;
	/**
	 * Template built once in initNotifiManager; showNotification reads only its sound and sets its
	 * time.
	 */
	private Notification mNotification;

	// get data
	private Map<String, String> mAllNotify;
	/**
	 * Editor on the same store; it stays null until getAllNotify has run.
	 */
	private SharedPreferences.Editor mEditor;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate PollingThread");
		initNotifiManager();
	}

	private void getAllNotify() {
		SharedPreferences liveSharedPreferences = getSharedPreferences("NotifySharedPreferences",MODE_PRIVATE);
		// Values are read as Strings, so every entry in this store must be stored as a string.
		mAllNotify = (Map<String, String>) liveSharedPreferences.getAll();
		mEditor = getSharedPreferences("NotifySharedPreferences", MODE_PRIVATE).edit();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "start PollingThread");
		// Each start spawns a new thread, so a repeating alarm yields one lookup per firing, off
		// the main thread.
		new PollingThread().start();
	}

	private String getAppName() {
		// Fallback ticker text used when app_name cannot be resolved.
		String str = "游戏推送";
		try {
			Context context = getApplicationContext();
			int stringId = SupportClass.GetIdFromR(context, "string", "app_name");
			str = context.getString(stringId);
		} catch (Exception e) {
			Log.e(TAG, "!!! getAppName app_name not found");
		}
		return str;
	}

	private void initNotifiManager() {
		Context context = getApplicationContext();
		mManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		int iconId = SupportClass.GetIdFromR(context, "drawable", "app_icon");

		mNotification = new Notification();
		mNotification.icon = iconId;
		mNotification.tickerText = getAppName();
		int notifyId = SupportClass.GetIdFromR(context, "raw", "notify");
		// An id of -1 is treated as having no raw notify resource, which leaves the template
		// without a sound.
		if (notifyId != -1) {
			mNotification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + notifyId);
		}
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
	}

	// 从通知栏打开登录游戏
	private void showNotification(String Title, String sBody) {
		// 定义Notification的各种属性
		mNotification.when = System.currentTimeMillis();
		// The MAIN action and LAUNCHER category make a tap open the activity as a launcher start
		// would.
		Intent notificationIntent = new Intent(PollingService.this,SDKActivity.class); // 点击该通知后要跳转的Activity
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Posted under the fixed id 1, so a new notification replaces any that is still shown.
		Notification notification = new Notification.Builder(PollingService.this).setTicker(Title)  
	            // 设置在status bar上显示的提示文字  
	            .setContentTitle(Title)  
	            // 设置在Notification中的标题  
	            .setContentText(sBody)  
	            // 设置在Notification中的文字  
	            .setSmallIcon(R.drawable.app_icon)  
	            // 设置在status bar显示的Notification图标  
	            .setLargeIcon(BitmapFactory.decodeResource(getResources(),  
	                    R.drawable.app_icon))  
	            // Notification中图标    
	            .setContentIntent(PendingIntent.getActivity(PollingService.this,  
	                    0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))  
	            // 设置通知的Intent  
	            .setAutoCancel(true)  
	            // 设置点击后取消Notification  
	            .setOngoing(false)  
	            .setWhen(System.currentTimeMillis())  
	            // 设置发送时间  
	            .setSound(mNotification.sound)  
	            .getNotification();  
	       // 发起Notification  
		mManager.notify(1, notification);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class PollingThread extends Thread {
		@Override
		public void run() {
			// Reloaded on every run so that entries changed since the last poll are seen.
			getAllNotify();
			String key = getKey();
			Log.d(TAG, "run() key = "+key);
			if (mAllNotify.containsKey(key)) {
				String value = mAllNotify.get(key);
				// "Hi_Play" gives type "at", title "Hi", content "Play"; "after_Hi_Play" gives
				// type "after"; parts past the third are ignored.
				String[] params = value.split("_");
				String type = null, title = null, content = null;
				if (params.length == 2) {
					type = "at";
					title = params[0];
					content = params[1];
				} else {
					type = params[0];
					title = params[1];
					content = params[2];
				}
				// A notification is shown only when all three parts are non-empty.
				if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
					// Only posting depends on "Enabled"; an "after" entry is still removed when
					// posting is off.
					if (mAllNotify.get("Enabled").equals("true")) {
						Log.d(TAG, "!!! SHOW NOTIFY");
						showNotification(title, content);
					}
					// Removing an "after" entry makes it fire once; any other entry stays and
					// matches the same minute again the next day.
					if (type.equals("after")) {
						mEditor.remove(key);
						// commit writes synchronously, which is acceptable here because this runs
						// on the polling thread.
						mEditor.commit();
					}
				}
			}
		}

		/**
		 * Hour is 0-23 and neither part is zero-padded, so 9:05 gives "9_5" and 21:30 gives
		 * "21_30".
		 */
		private String getKey() {
			Time time = new Time();
			time.setToNow();
			int hour = time.hour;
			int minute = time.minute;
			String key = String.valueOf(hour) + "_" + String.valueOf(minute);
			return key;
		}
	}
}
