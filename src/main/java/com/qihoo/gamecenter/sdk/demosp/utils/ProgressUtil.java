/*
 * Opens a progress dialog whose title and message come from string resource ids.
 */
package com.qihoo.gamecenter.sdk.demosp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ProgressUtil {
	/**
	 * 显示可取消的进度对话框
	 */
	public static ProgressDialog show(Context context, int titleId, int messageId,
			DialogInterface.OnCancelListener listener) {
		// The two true flags make the dialog indeterminate and cancelable, and a cancel goes to
		// listener.
		return ProgressDialog.show(context, context.getString(titleId), context.getString(messageId), true, true, listener);
	}
}
