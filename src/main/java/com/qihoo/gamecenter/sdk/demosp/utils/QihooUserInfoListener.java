/*
 * Delivers the result of one user-info request, always on the main thread.
 */
package com.qihoo.gamecenter.sdk.demosp.utils;

public interface QihooUserInfoListener {
	/**
	 * 获取用户信息的结果，失败时为 null
	 */
	void onGotUserInfo(QihooUserInfo userInfo);
}
