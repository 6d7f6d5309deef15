// Stand-in for the app store's game SDK: the callback through which its screens answer.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	void onFinished(String data);
}
