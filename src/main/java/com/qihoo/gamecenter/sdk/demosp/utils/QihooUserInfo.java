/*
 * Keeps the user id from a server's JSON reply and reports whether one was present.
 */
package com.qihoo.gamecenter.sdk.demosp.utils;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 用户信息，由服务器返回的 JSON 解析而来
 */
public class QihooUserInfo {
	private String id;

	QihooUserInfo(JSONObject json) {
		// A missing "id" key leaves id null, and isValid then returns false.
		id = json.optString("id", null);
	}

	public String getId() {
		return id;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(id);
	}
}
