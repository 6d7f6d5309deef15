/*
 * Sets and cancels a repeating AlarmManager alarm that starts a given service class with a given
 * action. Both methods build an identical PendingIntent with the same class, the same action and
 * request code 0, which lets stopPollingService match and cancel the alarm that
 * startPollingService set.
 */
package com.evrovo.rtpollingdemo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * 轮询的工具类
 * 
 */
public class PollingUtils {
	/**
	 * 开启轮询服务
	 * 
	 * @param context
	 * @param seconds
	 *            间隔的秒数
	 * @param cls
	 *            要启动的service
	 * @param action
	 *            定时唤醒的Action
	 */
	public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {
		// The first trigger is the current elapsed-realtime moment, so the service starts right
		// away; the interval is seconds * 1000, so 60 gives 60000 ms, and ELAPSED_REALTIME does
		// not wake a sleeping device.
		Log.d("startPollingService", "seconds="+seconds);
		// 获取AlarmManager系统服务
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// 包装需要执行Service的Intent
		Log.d("startPollingService1", "cls = " + cls.getName());
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		Log.d("startPollingService2", "seconds="+action);
		// FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent, so calling this again
		// replaces the earlier alarm rather than adding a second one.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (pendingIntent!=null){
			Log.d("startPollingService3", "pendingIntent!=null");
		}
		if (intent!=null){
			Log.d("startPollingService4", "intent!=null");
		}
		// 获取的距离手机开机的毫秒数 (elapsedRealtime)
		long triggerAtTime = SystemClock.elapsedRealtime();

		// 使用AlarmManger的setRepeating方法设置定期执行的时间间隔（seconds秒）和需要执行的Service
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, seconds * 1000, pendingIntent);
	}

	/**
	 * 停止轮询服务
	 * 
	 * @param context
	 * @param cls
	 * @param action
	 */
	public static void stopPollingService(Context context, Class<?> cls, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		// This intent must match the one built by startPollingService in class, action and request
		// code, or cancel finds no alarm to remove.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 取消正在执行的服务
		manager.cancel(pendingIntent);
	}
}
