/*
 * Bridges a Unity game activity to the Matrix SDK. Public methods (SdkLogin, doSdkPay,
 * doSdkSwitchAccount, doSdkQuit) build ContainerActivity intents carrying a function_code and hand
 * them to Matrix.invokeActivity together with one of the IDispatcherCallback fields. Each callback
 * parses the JSON string it receives and forwards results to the Unity object SDK_Communication
 * through UnityPlayer.UnitySendMessage. The login and switch callbacks store mAccessToken and set
 * the two static validity flags. The pay callback clears those flags on token errors, and doSdkPay
 * checks them before launching. Matrix.setActivity runs in onCreate before any invocation, and
 * Matrix.destroy runs from onDestroy.
 */
package com.qihoo.gamecenter.sdk.demosp;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.demosp.payment.QihooPayInfo;
import com.qihoo.gamecenter.sdk.demosp.utils.ProgressUtil;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfo;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfoListener;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfoTask;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;
import com.evrovo.rtpollingdemo.PollingService;
import com.evrovo.rtpollingdemo.PollingUtils;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.yuehuo.dhz.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Demo程序主体Activity<br>
 * 主要包括Matrix的调用。Matrix.setActivity在onCreate中调用<br>
 * Matrix.invokeActivity在用户相关功能调用时候使用<br>
 * Matrix.destroy在收到onDestroy事件后调用<br>
 */
public class SDKActivity extends UnityPlayerActivity {

	/**
	 * Handed to Matrix.setActivity in onCreate. Function code 258 makes Unity run
	 * BaiduChangeAccount with an empty argument, 2091 is only logged, and every other code is
	 * ignored.
	 */
	protected CPCallBackMgr.MatrixCallBack mSDKCallback = new CPCallBackMgr.MatrixCallBack() {
		@Override
		public void execute(final Context context, int functionCode, String resultString) {
			switch (functionCode) {
			case 258:   //切换账号
				UnityPlayer.UnitySendMessage("SDK_Communication", "BaiduChangeAccount", "");
				break;
			case 2091: //返回成功之后才能调用SDK 其它接口
				Log.d("SDK","这里返回成功之后才能调用SDK 其它接口");
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Holds the token from the last login or switch-account result. It stays null until one
	 * arrives and is overwritten on every non-cancelled result, with null when
	 * parseAccessTokenFromLoginResult fails.
	 */
	protected String mAccessToken = null;
	/**
	 * Static, so shared by every instance. doSdkPay launches nothing while either flag is false.
	 * mPayCallback clears them when a token fails; a new token from login or switch account sets
	 * them again.
	 */
	public static boolean isAccessTokenValid = true;
	public static boolean isQTValid = true;
	/**
	 * getQihooPay takes the user id from here and passes null while this field is null.
	 */
	public QihooUserInfo mQihooUserInfo;
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			// A cancel result returns here, leaving mAccessToken and both flags untouched.
			if (isCancelLogin(data)) {
				return;
			}
			mAccessToken = parseAccessTokenFromLoginResult(data);
			// mAccessToken is already overwritten at this point. An empty token only skips the
			// flag reset and the message to Unity's RecvSessionIdTest.
			if(!TextUtils.isEmpty(mAccessToken)){
				isAccessTokenValid = true;
				isQTValid = true;
				UnityPlayer.UnitySendMessage("SDK_Communication", "RecvSessionIdTest", mAccessToken);
			}
		}
	};
	/**
	 * doSdkLogin picks this callback when the isSupportOffline check box is ticked. It forwards to
	 * mLoginCallback unless data.mode is exactly "offline".
	 */
	private IDispatcherCallback mLoginCallbackSupportOffline = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			if (isCancelLogin(data)) {
				return;
			}
			try {
				JSONObject json = new JSONObject(data);
				// A result with no data object throws here and is only logged, so no token is
				// taken.
				JSONObject data_json = json.getJSONObject("data");
				String mode = data_json.optString("mode", "");
				// 用户选择离线登录时不继续处理
				if (TextUtils.isEmpty(mode) || !mode.equals("offline")) {
					// Example: {"data":{"mode":"offline"}} stops before this call, while a missing
					// mode defaults to "" and is handled as an online login.
					mLoginCallback.onFinished(data);
				}
			} catch (Exception e) {
				Log.e("登陆", "mLoginCallbackSupportOffline exception", e);
			}
		}
	};


	/**
	 * Handles the pay result. Codes 0, -1, -2 and 1 set both flags true. 4010201 clears
	 * isAccessTokenValid and 4009911 clears isQTValid, which blocks doSdkPay until a login or
	 * switch sets them again. Any other code changes nothing.
	 */
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {
        @Override
		public void onFinished(String data) {
			// Null or empty data returns before parsing, so the flags keep their values.
			if (TextUtils.isEmpty(data)) return;

			try {
				JSONObject jsonRes = new JSONObject(data);
				// error_code 状态码： 0 支付成功， -1 支付取消， -2 支付失败
				int errorCode = jsonRes.optInt("error_code");
				String errorMsg = jsonRes.optString("error_msg");
				// optInt yields 0 when error_code is missing or not numeric, so such a result
				// takes the success branch and restores both flags.
				switch (errorCode) {
					case 0: // 支付成功
						isAccessTokenValid = true;
						isQTValid = true;
						getString(R.string.pay_callback_toast,
								errorCode, errorMsg);
						break;
					case -1: // 支付取消
						isAccessTokenValid = true;
						isQTValid = true;
						getString(R.string.pay_callback_toast,
								errorCode, errorMsg);
						break;
					case -2: // 支付失败
						isAccessTokenValid = true;
						isQTValid = true;
						getString(R.string.pay_callback_toast,
								errorCode, errorMsg);
						break;
					case 1:
						isAccessTokenValid = true;
						isQTValid = true;
						getString(R.string.pay_callback_toast,
								errorCode, errorMsg);
						break;
					case 4010201: //access token 失效
						isAccessTokenValid = false;
						break;
					case 4009911:  //用过期的qt值获取accesstoken,需要重新登录授权
						isQTValid = false;
						break;
					default:
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Takes the same steps as mLoginCallback for a switch-account result: a cancel is ignored, a
	 * non-empty token is stored, both flags are set and the token goes to RecvSessionIdTest.
	 */
	private IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			if (isCancelLogin(data)) {
				return;
			}
			mAccessToken = parseAccessTokenFromLoginResult(data);
			if(!TextUtils.isEmpty(mAccessToken)){
				isAccessTokenValid = true;
				isQTValid = true;
				UnityPlayer.UnitySendMessage("SDK_Communication", "RecvSessionIdTest", mAccessToken);
			}
		}
	};

	/**
	 * Takes the same steps as mAccountSwitchCallback.
	 */
	private IDispatcherCallback mAccountSwitchSupportOfflineCB = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			if (isCancelLogin(data)) {
				return;
			}
			mAccessToken = parseAccessTokenFromLoginResult(data);
			if(!TextUtils.isEmpty(mAccessToken)){
				isAccessTokenValid = true;
				isQTValid = true;
				UnityPlayer.UnitySendMessage("SDK_Communication", "RecvSessionIdTest", mAccessToken);
			}
		}
	};


	/**
	 * Reads which from the quit result. 0 keeps the game running, and any other value, including
	 * -1 when which is absent, sends ExitServer to Unity. Unparsable data is only printed, so no
	 * exit message is sent.
	 */
	private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			try {
				JSONObject object = new JSONObject(data);
				int which = object.optInt("which", -1);
				switch (which) {
				case 0: // 取消退出
					break;
				default: // 继续退出
					UnityPlayer.UnitySendMessage("SDK_Communication", "ExitServer", "exitServer");
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Registers this activity and mSDKCallback with Matrix. Every later Matrix.invokeActivity
		// call in this class comes after this step.
		Matrix.setActivity(this, mSDKCallback);
  		initLibrary();
		  //腾讯语音初始化
		GCloudVoiceEngine.getInstance().init(getApplicationContext(),this);

	}

	/**
	 * 清除通知并停止轮询服务
	 */
	private void initLibrary() {
		// cancelAll removes the app's posted notifications, and the polling service matching
		// PollingService.ACTION is then stopped.
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		PollingUtils.stopPollingService(this, PollingService.class, PollingService.ACTION);
	}
	/**
	 * Delegates straight to doSdkLogin.
	 */
	public void SdkLogin() {
		doSdkLogin();
	}
	/**
	 * 执行登陆
	 */
	public void doSdkLogin() {
		// The login intent always asks for landscape.
		Intent intent = getLoginIntent(true);

		IDispatcherCallback loginCallback = mLoginCallback;
		// getCheckBoxBoolean returns false when the view is absent, so mLoginCallback is the
		// default.
		if(getCheckBoxBoolean(R.id.isSupportOffline)){
			//如果支持单机，需要处理mLoginCallbackSupportOffline回调接口
			loginCallback = mLoginCallbackSupportOffline;
		}
		Matrix.invokeActivity(this, intent, loginCallback);
	}
	/**
	 * 是否从界面取消了登陆
	 * */
	private boolean isCancelLogin(String data) {
		// optInt returns -1 when errno is missing or non-numeric, so such results also count as a
		// cancel. Only data that fails to parse returns false.
		try {
			JSONObject json = new JSONObject(data);
			int errno = json.optInt("errno", -1);
			// -1：取消
			if (-1 == errno) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	/**
	 * 登陆之后的TOKEN
	 * */
	private String parseAccessTokenFromLoginResult(String data) {
		// Returns null when the data object or access_token is missing, since each getter throws
		// and the catch only prints.
		String access_token = null;
		try {
			JSONObject json = new JSONObject(data);
			JSONObject data_json = json.getJSONObject("data");
			access_token = data_json.getString("access_token");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return access_token;
	}
	/**
	 * 获取用户信息
	 * */
	private void getUserInfo() {
		// The task is created first so the dialog's cancel listener can cancel it. The dialog is
		// dismissed when the listener fires, whether or not user info arrived.
		final QihooUserInfoTask userInfoTask = QihooUserInfoTask
				.newInstance();
		final ProgressDialog progress = ProgressUtil.show(SDKActivity.this,
				R.string.get_user_title, R.string.get_user_message,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (userInfoTask != null) {
							userInfoTask.doCancel();
						}
					}
				});
		userInfoTask.doRequest(SDKActivity.this, mAccessToken,
				Matrix.getAppKey(SDKActivity.this), new QihooUserInfoListener() {
					public void onGotUserInfo(QihooUserInfo userinfo) {
						progress.dismiss();

						if (userinfo != null) {
							userinfo.isValid();
						}
					}
				});
	}
	
	/**
	 * Returns false when the current layout has no view with this id, so every option read through
	 * here defaults to off.
	 */
	private boolean getCheckBoxBoolean(int id) {
		CheckBox cb = findViewById(id);
		return cb != null ? cb.isChecked() : false;
	}
	/**
	 * 登陆 Intent
	 * */
	private Intent getLoginIntent(boolean isScreenOrientation_landscape) {
		// Carries function_code 257 and the orientation flag as given.
		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtra("screen_orientation", isScreenOrientation_landscape);
		intent.putExtra("function_code", 257);
		return intent;
	}
	/**
	 * 发起支付
	 * */

	public void doSdkPay(int productCount, String serverId, String serverName,int exchangeRate, String gameMoneyName, 
			String roleId, String roleName, int roleGrade, int roleBalance,
			String roleVip, String userParty,
			String  amount, String productName, String appOrderId, String productId, String appName, String notifyUri, String app_ext1,String app_ext2){
		// If either static flag is false, the call returns silently: no intent, no callback and no
		// message to Unity.
		if (isAccessTokenValid && isQTValid) {
			Log.d("sdk","购买第二步");

			getCheckBoxBoolean(R.id.isPayFixed);
			// The same 1025 goes into the bundle as function_code and is put again as an extra
			// below, so both carry one value.
			int requestCode = 1025;
			
			Intent intent = getPayIntent(requestCode,productCount, serverId, serverName, exchangeRate,gameMoneyName,roleId,roleName,roleGrade,roleBalance,roleVip,userParty,amount,productName,appOrderId,productId,appName,notifyUri,app_ext1,app_ext2);
			Log.d("sdk","购买第三步");
			intent.putExtra("function_code", requestCode);
			Matrix.invokeActivity(SDKActivity.this, intent, mPayCallback);
		}
		
	}

	/**
	 * 获取支付Intent
	 * */
	public Intent getPayIntent(int requestCode,int productCount, String serverId, String serverName,int exchangeRate, String gameMoneyName, 
			String roleId, String roleName, int roleGrade, int roleBalance,String roleVip, String userParty,
			String  amount, String productName, String appOrderId, String productId, String appName, String notifyUri, String app_ext1,String app_ext2) {
		// Copies the order fields into bundle keys. roleId fills qihoo_user_id, app_user_id and
		// ROLE_ID alike, and screen_orientation is fixed to landscape.
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", true);  //True横屏，False竖屏
		bundle.putString("qihoo_user_id", roleId);
		bundle.putString("amount", amount);
		bundle.putString("product_name", productName);
		
		bundle.putString("product_id", productId);
		
		bundle.putString("notify_uri", notifyUri);
		
		bundle.putString("app_name", appName);
		
		bundle.putString("app_user_name", roleName);
		
		bundle.putString("app_user_id", roleId);  
		
		bundle.putString("app_ext_1", app_ext1);
		
		bundle.putString("app_ext_2", app_ext2);
		
		bundle.putString("app_order_id", appOrderId);  
		bundle.putInt("function_code", requestCode);
		bundle.putInt("PRODUCT_COUNT", productCount);

		bundle.putString("SERVER_ID", serverId);
		
		bundle.putString("SERVER_NAME", serverName);
		
		bundle.putInt("EXCHANGE_RATE", exchangeRate);
		
		bundle.putString("GAMEMONEY_NAME", gameMoneyName);
		
		bundle.putString("ROLE_ID", roleId);
		
		bundle.putString("ROLE_NAME", roleName);
		
		bundle.putInt("ROLE_GRADE", roleGrade);
		
		bundle.putInt("ROLE_BALANCE", roleBalance);
		
		bundle.putString("ROLE_VIP", roleVip);
		
		bundle.putString("ROLE_USERPARTY", userParty);
		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}
	/**
	 * 生成QihooPayInfo类
	 * */
	public QihooPayInfo getQihooPayInfo(boolean isPayFixed, int requestCode) {
		QihooPayInfo payInfo = null;
		// Request codes 1025, 1035 and 1036 all build the same pay info from the amount field, and
		// any other code returns null.
		if (requestCode == 1025) {
			payInfo = getQihooPay(getPayAmountForAliOrWeiXin());
		}


		if (requestCode == 1036 ||requestCode == 1035) {
			payInfo = getQihooPay(getPayAmountForAliOrWeiXin());
		}

		return payInfo;
	}

	/**
	 * 获取用户输入的支付金额
	 * */
	public String getPayAmountForAliOrWeiXin(){

		EditText editText = findViewById(R.id.et_input_amount);
		return editText.getEditableText().toString();
	}

	/**
	 * 生成QihooPayInfo类，非固定金额支付
	 * */
	private QihooPayInfo getQihooPay(String moneyAmount) {
		// Apart from the user id and amount, the fields are fixed literals or string resources,
		// and the app order id is the empty string.
		String myqihooUserId = mQihooUserInfo != null ? mQihooUserInfo.getId() : null;

		QihooPayInfo qihooPay = new QihooPayInfo();

		qihooPay.setQihooUserId(myqihooUserId);
		qihooPay.setMoneyAmount(moneyAmount);
		qihooPay.setExchangeRate("1");
		qihooPay.setProductName(getString(R.string.demo_pay_product_name));
		qihooPay.setProductId("100");
		qihooPay.setNotifyUri("http://mgame.360.cn/gamecp/status");
		qihooPay.setAppName(getString(R.string.demo_pay_app_name));
		qihooPay.setAppUserName(getString(R.string.demo_pay_app_user_name));
		qihooPay.setAppUserId("1888");
		qihooPay.setAppExt1(getString(R.string.demo_pay_app_ext1));
		qihooPay.setAppExt2(getString(R.string.demo_pay_app_ext2));
		qihooPay.setAppOrderId("");
		return qihooPay;
	}


	/**
	 * 账户切换接口
	 * */
	public void doSdkSwitchAccount() {
		// The switch intent also carries the close-icon, offline-support and hide-welcome
		// check-box states.
		Intent intent = getSwitchAccountIntent(true);
		IDispatcherCallback accountSwitchCB = mAccountSwitchCallback;
		if(getCheckBoxBoolean(R.id.isSupportOffline)){
			accountSwitchCB = mAccountSwitchSupportOfflineCB;
		}
		Matrix.invokeActivity(this, intent, mAccountSwitchCallback);
	}
	/**
	 * 获取切换账户Intent
	 * */
	private Intent getSwitchAccountIntent(boolean isScreenOrientation_landscape) {
		// Each check-box extra becomes false when its view is missing from the layout.
		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtra("screen_orientation", isScreenOrientation_landscape);
		intent.putExtra("function_code", 258);
		intent.putExtra("login_show_close_icon", getCheckBoxBoolean(R.id.isShowClose));
		intent.putExtra("support_offline", getCheckBoxBoolean(R.id.isSupportOffline));
		//对于是否整个流程在SDK界面完成，CP需要把这个值传递进去，一定要不然界面不对
		//如果该参数设置为FALSE，那么切换账户成功后，CP要整个流程需要自己做下。
		intent.putExtra("hide_wellcom", getCheckBoxBoolean(R.id.isHideWellcome));

		return intent;
	}

	/**
	 * 获取背景图背景
	 * */
	private String getUiBackgroundPicPath() {

		EditText et = findViewById(R.id.bgPictruePath);
		// Returns null only when the view is missing; an empty field gives an empty string.
		return et != null ? et.getText().toString() : null;

	}
	/**
	 * 获取Assets的logo图片路径
	 * */
	private String getUiBackgroundPathInAssets() {

		EditText et = findViewById(R.id.bgAssetsPicturePath);

		// Same rule as getUiBackgroundPicPath: null only when the view is missing.
		return et != null ? et.getText().toString() : null;
	}
	/**
	 * 调用退出界面
	 * */

	public void doSdkQuit(boolean isLandscape) {
		// The bundle always requests landscape whatever isLandscape holds, sends function code
		// 2050 with an empty background path, and lets mQuitCallback receive the choice.
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", true);
		bundle.putInt("function_code", 2050);
		bundle.putString("ui_background_pictrue", "");
		
		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);
		Matrix.invokeActivity(this, intent, mQuitCallback);
	}

	/**
	 * Only logs and finishes the activity, which leads through the lifecycle to onDestroy and
	 * Matrix.destroy.
	 */
	public void SendServerExit(){
		Log.d("SDK","360离开时候检测角色信息");
	
		finish();

	}

	public void onDestroy() {
		// Always passes true, so every destroy tears down Matrix.
		onDemoActivityDestroy(true);
	}

	/**
	 * 注销Matrix并销毁
	 * */
	public void onDemoActivityDestroy(boolean isTotal) {

		// Matrix is torn down before super.onDestroy; with isTotal false only the Unity activity's
		// own teardown runs.
		if (isTotal) {
			Matrix.destroy(this);
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
 
		// The back key opens the quit dialog instead of closing the activity and is reported as
		// handled. Every other key goes to the Unity activity.
		boolean isRet = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			doSdkQuit(true);
			break;
		default:
			isRet = super.onKeyDown(keyCode, event);
			break;
		}
		return isRet;
	}
}
