// Stand-in for the app store's game SDK (sign-in and payment services), which is not rebuilt here.
// Its screens are one plain ContainerActivity; it answers at once, by the intent's function_code:
// sign-in and switch account sign in a local player with a fresh access token, the exit screen
// answers that the player leaves, and payment or anything else answers unpaid, never paid. Only a
// test's own call to setNextAnswer or sendEvent changes that.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Matrix {
	private static Activity sActivity;
	private static CPCallBackMgr.MatrixCallBack sCallback;
	private static String sNextAnswer;

	public static void setActivity(Activity activity, CPCallBackMgr.MatrixCallBack callback) {
		sActivity = activity;
		sCallback = callback;
		callback.execute(activity, 2091, "{\"errno\":0}");
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		context.startActivity(intent);
		// Answers at once on the caller's thread, right after starting the screen, unlike the real
		// SDK, whose screens answer only once the player acts.
		String answer = sNextAnswer != null ? sNextAnswer : answer(intent.getIntExtra("function_code", 0));
		sNextAnswer = null;
		callback.onFinished(answer);
	}

	private static String answer(int functionCode) {
		try {
			switch (functionCode) {
			case 257: // sign in
			case 258: // switch account
				JSONObject data = new JSONObject().put("access_token", UUID.randomUUID().toString());
				return new JSONObject().put("errno", 0).put("data", data).toString();
			case 2050: // exit screen
				return new JSONObject().put("which", 1).toString();
			default:
				return new JSONObject().put("error_code", -2).put("error_msg", "unpaid").toString();
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** For tests only: the answer that the next screen gives instead of its own. */
	public static void setNextAnswer(String answer) {
		sNextAnswer = answer;
	}

	/** For tests only: an SDK event, such as 258, sent to the kept event callback. */
	public static void sendEvent(int functionCode, String data) {
		if (sCallback != null) {
			sCallback.execute(sActivity, functionCode, data);
		}
	}

	public static String getAppKey(Context context) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return metaData != null ? metaData.getString("app_key") : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static void destroy(Context context) {
		sActivity = null;
		sCallback = null;
	}
}
