// Stand-in for the app store's game SDK: the callback through which it reports its own events.
package com.qihoo.gamecenter.sdk.protocols;

import android.content.Context;

public class CPCallBackMgr {
	public interface MatrixCallBack {
		void execute(Context context, int functionCode, String resultString);
	}
}
