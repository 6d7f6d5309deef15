// Stand-in for the app store's game SDK: a plain Activity standing for its sign-in, payment and exit
// screens.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
