// Stand-in for the voice SDK, which is not rebuilt here: one engine that keeps what init hands it.
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;

public class GCloudVoiceEngine {
	private static final GCloudVoiceEngine INSTANCE = new GCloudVoiceEngine();
	private Context mContext;
	private Activity mActivity;

	public static GCloudVoiceEngine getInstance() {
		return INSTANCE;
	}

	/**
	 * Only stores both; the real init starts native voice.
	 */
	public void init(Context context, Activity activity) {
		mContext = context;
		mActivity = activity;
	}

	public Activity getActivity() {
		return mActivity;
	}
}
