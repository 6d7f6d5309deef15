/*
 * Each doRequest call starts its own thread to run request, then posts the result to the main
 * looper. The cancel flag is checked only when that posted runnable runs, so a cancelled request
 * still finishes its network work but never reaches the listener. One flag covers every request of
 * an instance and is never cleared, so a cancelled instance stays silent for good.
 */
package com.qihoo.gamecenter.sdk.demosp.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 用 access token 向游戏服务器获取用户信息：在子线程请求，在主线程回调（已取消则不回调）。
 * 服务器地址取自 AndroidManifest 的 meta-data "user_info_url"。
 */
public class QihooUserInfoTask {
	private static final String TAG = "QihooUserInfoTask";
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile, so a cancel made on any thread is seen by the main-thread check.
	 */
	private volatile boolean mCancelled;

	public static QihooUserInfoTask newInstance() {
		return new QihooUserInfoTask();
	}

	public void doRequest(final Context context, final String accessToken, final String appKey,
			final QihooUserInfoListener listener) {
		new Thread() {
			@Override
			public void run() {
				final QihooUserInfo userInfo = request(context, accessToken, appKey);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mCancelled) {
							listener.onGotUserInfo(userInfo);
						}
					}
				});
			}
		}.start();
	}

	public void doCancel() {
		mCancelled = true;
	}

	private static QihooUserInfo request(Context context, String accessToken, String appKey) {
		try {
			// A missing meta-data bundle or key, or a null token or key, throws here or in the URL
			// below; the catch then turns it into a null result.
			String url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("user_info_url");
			url += "?access_token=" + URLEncoder.encode(accessToken, "UTF-8") + "&app_key=" + URLEncoder.encode(appKey, "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				// The bytes are decoded only after the whole body has been read, so a multi-byte
				// character split across two 4096-byte reads still decodes intact.
				return new QihooUserInfo(new JSONObject(body.toString("UTF-8")));
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e(TAG, "get user info failed", e);
			return null;
		}
	}
}
