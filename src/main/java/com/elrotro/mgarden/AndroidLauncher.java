/*
 * Hosts the libGDX game in a full-screen activity and connects it to platform services: HMS
 * sign-in and updates, push registration, social sharing, lesson-crash notices and play-time
 * videos. onCreate registers a broadcast receiver, starts the game and push, and installs
 * system-UI and layout listeners; onResume and onPause attach and detach this activity as an
 * Observer of ChangeNotifier. Lesson launch and exception broadcasts set exceptionOccurred and
 * lastLaunchClassId, which onResume reads to show a damaged-lesson dialog once. hmsLoginManager
 * and progressDialog are created lazily, shared by the sign-in and progress methods, and released
 * in onDestroy.
 */
package com.elrotro.mgarden;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.ObjectMap;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.callback.ConnectHandler;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.igexin.sdk.PushManager;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.getui.GTPushService;
import com.elrotro.mgarden.getui.MTGTIntentService;
import com.elrotro.mgarden.net.HttpHelper;
import com.elrotro.mgarden.net.HuaweiSignInHelper;
import com.elrotro.mgarden.huaweipush.HuaweiPushClient;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.sync.DataChangeJobManager;
import com.elrotro.mgarden.sync.ShareSuccessJob;
import com.elrotro.mgarden.ui.common.LoadingDialog;
import com.elrotro.mgarden.utils.AppUtils;
import com.elrotro.mgarden.utils.AndroidPlatform;
import com.elrotro.mgarden.utils.LocationUtils;
import com.elrotro.mgarden.utils.ToastHelper;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.platform.AppInfo;
import com.elrotro.mgarden.utils.platform.ChangeNotifier;
import com.elrotro.mgarden.utils.platform.LayoutChangeListener;
import com.elrotro.mgarden.utils.platform.PlatformBridge;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.widget.ShareDialog;
import com.elrotro.mgarden.widget.VideoDialog;
import com.orhanobut.logger.Logger;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.mwplay.nativefont.NativeFont;

public class AndroidLauncher extends AndroidApplication implements ConnectHandler, Observer {

	/**
	 * Created lazily by signInHuawei or refreshHuaweiLogin, reused by both, fed by
	 * onActivityResult, and disconnected and nulled in onDestroy.
	 */
	HuaweiSignInHelper hmsLoginManager;
	/**
	 * Set by the exception broadcast, cleared by the launch broadcast and by onResume once it has
	 * been handled.
	 */
	boolean exceptionOccurred;

	/**
	 * Lesson id from the last launch broadcast; onResume takes the subject and number for the
	 * damaged-lesson dialog from it.
	 */
	String lastLaunchClassId;
	/**
	 * One shared dialog, reused by every showProgress call and dismissed in onDestroy.
	 */
	LoadingDialog progressDialog;

	// Tracks the last launched lesson and whether it ended with an exception
	BroadcastReceiver launchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A launch clears any earlier exception flag, so only an exception after the latest
			// launch causes the dialog.
			if (intent.getAction().equalsIgnoreCase("com.elrotro.game.launcher")) {
				exceptionOccurred = false;
				lastLaunchClassId = intent.getStringExtra("SP_LAST_LAUNCH_CLASS_ID");
			} else if (intent.getAction().equalsIgnoreCase("com.elrotro.game.exception")) {
				exceptionOccurred = true;
			}
		}
	};

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elrotro.game.launcher");
		intentFilter.addAction("com.elrotro.game.exception");
		// Unregistered in onDestroy, so the receiver lives as long as this activity.
		registerReceiver(launchReceiver, intentFilter);
		// Failures here are swallowed so startup carries on without HMS; the connection result
		// arrives in onConnect.
		try{
			if(AppUtils.isHmsAvailable(getApplicationContext())){
				HMSAgent.connect(this, this);
				HuaweiPushClient.getInstance(getApplicationContext()).connect(this);
			}
		}catch (Exception igone){
		}
		setLogLevel(Application.LOG_NONE);
		// Only when the activity is recreated from saved state is the AssetLoader singleton reset
		// before the game is initialized.
		if(null != savedInstanceState){
			AssetLoader.getInstance().reset();
		}
		// The runnable sets AppInfo's platform; until then the layout listener below does nothing.
		initialize(new GameApp(new Runnable() {
			@Override
			public void run() {
				AppInfo.setPlatform(new AndroidPlatform());
			}
		}), new AndroidApplicationConfiguration());
		PackageManager packageManager = getPackageManager();

		boolean hasStorage = (PackageManager.PERMISSION_GRANTED  == packageManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
				getPackageName()));

		boolean hasPhoneState = (PackageManager.PERMISSION_GRANTED  == packageManager.checkPermission("android.permission.READ_PHONE_STATE",
				getPackageName()));
		Logger.i("个推权限打开数量"+((hasStorage?1:0)+(hasPhoneState?1:0))+"/2");
		// Storage is needed only from Android M up, while phone state is always needed; e.g. API
		// 21 with only phone state granted initializes push, API 23 with only phone state does
		// not, and onRequestPermissionsResult initializes it later either way.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasStorage) && hasPhoneState){
			PushManager.getInstance().initialize(this.getApplicationContext(), GTPushService.class);

		}
		// Runs whether or not push was initialized above.
		PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), MTGTIntentService.class);
		final View decorView = this.getWindow().getDecorView();
		// Any change in system UI visibility makes the bars hidden again.
		decorView.setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						hideSystemUi(getWindow());
					}
				});
		listenLayoutChanges();
	}
	@Override
	protected void onResume() {
		// Immersive flags are reapplied on every resume, before super.onResume.
		hideSystemUi(getWindow());
		super.onResume();
		if(exceptionOccurred) {
			// Reset first, so the dialog appears once per exception broadcast even if building it
			// fails.
			exceptionOccurred = false;
			if(!TextUtils.isEmpty(lastLaunchClassId)) {
				try {
					final AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
					com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder();
					// Builds the title from the id: subject by substring, checked in the order en,
					// lo, ma, rz, else the default; number from the last three characters; unit
					// word if the id contains py. E.g. "c_en012" gives the en subject, 12 and the
					// lesson word. An id whose last three characters are not digits, or shorter
					// than three, makes parseInt throw, and the catch below skips the dialog.
					sb.append("乐学").append(lastLaunchClassId.contains("en") ? "英语" : (lastLaunchClassId.contains("lo") ? "思维" : lastLaunchClassId.contains("ma") ? "数学" : lastLaunchClassId.contains("rz") ? "认字" : "拼音")).append("第").append(Integer.parseInt(lastLaunchClassId.substring(lastLaunchClassId.length() - 3))).append(lastLaunchClassId.contains("py") ? "单元" : "课").append("已损坏");
					builder.setTitle(sb.toString())
							.setMessage("请您长按课程按钮删除课程后，重新进行下载安装！")
							.setPositiveButton("知道了", null)
							.show();
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
			}
		}
		// Registration here pairs with removal in onPause, so update only runs while the activity
		// is in the foreground.
		ChangeNotifier.getInstance(Gdx.app).addObserver(this);
		ChangeNotifier.getInstance(Gdx.app).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ChangeNotifier.getInstance(Gdx.app).deleteObserver(this);
		ChangeNotifier.getInstance(Gdx.app).stop();
	}

	@Override
	protected void onDestroy() {
		// Only when the activity is not finishing, such as a destroy for recreation, are the
		// managed GL caches cleared and the graphics destroyed.
		if(!isFinishing()) {
			try {
				// AndroidGraphics.destroy() is not public, so it is called through reflection
				graphics.clearManagedCaches();
				Method destroyMethod = AndroidGraphics.class.getDeclaredMethod("destroy");
				destroyMethod.setAccessible(true);
				destroyMethod.invoke(graphics);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			if (hmsLoginManager != null) {
				hmsLoginManager.disconnect();
				hmsLoginManager = null;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// listener is static, hence the null target; any failure only prints a stack trace and
		// teardown continues.
		try {
			Field f = NativeFont.class.getDeclaredField("listener");
			f.setAccessible(true);
			f.set(null,null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismissProgress();
		// Matches the registerReceiver in onCreate.
		unregisterReceiver(launchReceiver);
		try {
			// ShaderProgram keeps a static map keyed by Application; removing this activity's
			// entry drops its shader list.
			Field f = ShaderProgram.class.getDeclaredField("shaders");
			f.setAccessible(true);
			((ObjectMap) f.get(null)).remove(this);
		}catch (Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the UI thread: connect, then signIn on connection; on success the HMS profile is
	 * posted to the server's third-party login, and callback gets the profile map plus the raw
	 * response body only when the parsed result equals 1.
	 */
	public void signInHuawei(final PlatformBridge.Callback callback){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgress("启动华为HMS...");
				if(hmsLoginManager == null){
					hmsLoginManager = new HuaweiSignInHelper(AndroidLauncher.this);
				}
				hmsLoginManager.connect(new HuaweiSignInHelper.SignInListener() {
					@Override
					public void onSignInConnected() {
						dismissProgress();
						if(hmsLoginManager != null){
							hmsLoginManager.signIn();
						}
					}

					@Override
					public void onSignInSuccess(SignInHuaweiId signInHuaweiId) {
						dismissProgress();
						// userMap goes to the caller; params, with its own keys, goes to the
						// server. gender and status are turned into strings by concatenation.
						final HashMap<String,String> userMap = new HashMap<>();
						userMap.put("openId",signInHuaweiId.getOpenId());
						userMap.put("disPlayName",signInHuaweiId.getDisplayName());
						userMap.put("photoUrl",signInHuaweiId.getPhotoUrl());
						userMap.put("accessToken",signInHuaweiId.getAccessToken());
						userMap.put("gender",signInHuaweiId.getGender()+"");
						userMap.put("status",signInHuaweiId.getStatus()+"");
						showProgress("登陆中...");
						final Map<String,String> params = new HashMap<>();
						params.put("openId", signInHuaweiId.getOpenId());
						params.put("alias", signInHuaweiId.getDisplayName());
						params.put("avatar", signInHuaweiId.getPhotoUrl());
						params.put("thirdPath", "3");
						HttpHelper.postAsyncWithCallback("https://"+ BuildConfig.DOMAIN+"/app_market/userAction_thirdPathLogin.do", params, new Callback() {
							@Override
							public void onFailure(Call task, final IOException e) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dismissProgress();
										ToastHelper.showToast("登录失败："+e.getMessage());
									}
								});
							}

							@Override
							public void onResponse(Call task, final Response response) throws IOException {
								// Called straight from onResponse, not through runOnUiThread,
								// unlike the toasts below.
								dismissProgress();
								if(response.isSuccessful()){

									try {
										String result = response.body().string();
										final BResponceBean bResponceBean = JSONObject.parseObject(result, BResponceBean.class);
										if(bResponceBean.getResult() == 1){
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													ToastHelper.showToast("登录成功");
												}
											});
											if (callback != null) {
												// Called directly in onResponse, not posted to the
												// UI thread.
												callback.onResult(userMap, result);
											}
										}else {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													ToastHelper.showToast("登录失败："+bResponceBean.getDescription());
												}
											});
										}
									} catch (final Exception e) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												ToastHelper.showToast("登录失败："+e.getMessage());
											}
										});
									}

								}else{
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ToastHelper.showToast("登录失败："+response.message());
										}
									});
								}
							}
						});
					}

					@Override
					public void onSignInFailed() {
						dismissProgress();
						// Detaches the listener so no further callbacks reach this sign-in
						// attempt.
						hmsLoginManager.attachListener(null);
					}
				});
			}
		});
	}
	/**
	 * Same connect-then-signIn order as signInHuawei but with no progress dialog and empty result
	 * handlers, so nothing is returned to a caller.
	 */
	public void refreshHuaweiLogin(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(hmsLoginManager == null){
					hmsLoginManager = new HuaweiSignInHelper(AndroidLauncher.this);
				}
				hmsLoginManager.connect(new HuaweiSignInHelper.SignInListener() {
					@Override
					public void onSignInConnected() {
						if(hmsLoginManager != null){
							hmsLoginManager.signIn();
						}
					}

					@Override
					public void onSignInSuccess(SignInHuaweiId signInHuaweiId) {

					}

					@Override
					public void onSignInFailed() {
					}
				});
			}
		});

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every activity result to the helper when one exists.
		if(hmsLoginManager != null){
			hmsLoginManager.onActivityResult(requestCode,resultCode,data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 1 is handled.
		if (1 == requestCode) {

			if (permissions.length > 0) {
				// Grants are looked up by name because their order follows the request; the -1
				// checks stop indexing grantResults for permissions that were not requested.
				List<String> permissionlist = Arrays.asList(permissions);

				int readexternalIndex = permissionlist.indexOf("android.permission.WRITE_EXTERNAL_STORAGE");

				boolean hasexternal = ((-1 != readexternalIndex) && (PackageManager.PERMISSION_GRANTED == grantResults[readexternalIndex]));

				int iReadState = permissionlist.indexOf("android.permission" +
						".READ_PHONE_STATE");

				boolean hasReadState = ((-1 != iReadState) && (PackageManager.PERMISSION_GRANTED ==
						grantResults[iReadState]));
				Logger.i("个推权限打开数量"+((hasexternal?1:0)+(hasReadState?1:0))+"/2");
			}
			if (PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
				// 启动定位
				LocationUtils.startLocating(getApplicationContext());
			}
			// Push is initialized here whatever the grant results, unlike the permission check in
			// onCreate.
			PushManager.getInstance().initialize(this.getApplicationContext(), GTPushService.class);
		}
	}


	public void hideSystemUi(Window window) {
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		// Sticky immersive mode needs KITKAT; older versions only get low-profile bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else {
			flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		window.getDecorView().setSystemUiVisibility(flags);

	}
	// Tells the platform listener when the visible frame ends more than 100 px above the root view's bottom
	private void listenLayoutChanges() {
		final View rootView = getWindow().getDecorView().getRootView();

		// One Rect is reused by every layout callback.
		final Rect r = new Rect();
		rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (null != AppInfo.getPlatform()) {
					rootView.getWindowVisibleDisplayFrame(r);
					// heightDiff holds the visible frame's bottom, not a difference; e.g. root
					// height 1920 with bottom 1100 gives 1100 < 1820, so visible is true and 1100
					// is passed; bottom 1920 gives false.
					int heightDiff = r.bottom;
					boolean visible = heightDiff < rootView.getHeight() - 100;

					LayoutChangeListener listener = AppInfo.getLayoutChangeListener();
					if (null != listener) {
						listener.adjustForKeyboard(visible, r.bottom);
					}
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Exceptions from the superclass are swallowed.
		try{super.onConfigurationChanged(newConfig);}catch (Exception i){}
	}

	@Override
	public void onBackPressed() {

	}
	/**
	 * Exceptions are only printed, so a failed show does not break the calling flow.
	 */
	public void showProgress(CharSequence message){
		try{
			if(progressDialog == null){
				progressDialog = new LoadingDialog(AndroidLauncher.this);
			}
			progressDialog.showMessage(message);
		}catch (Exception exception){
			exception.printStackTrace();
		}
	}
	public void dismissProgress(){
		try{
			// Safe to call when no dialog was ever created or it is already hidden.
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}catch (Exception exception){
			exception.printStackTrace();
		}
	}

	/**
	 * No job is queued when uid is null or empty; otherwise a ShareSuccessJob goes to the
	 * DataChangeJobManager queue.
	 */
	void reportOrder(String uid, String payOrder, HashMap<String, String> param) {
		if (!TextUtils.isEmpty(uid)) {
			ShareSuccessJob jobRequest=new ShareSuccessJob(uid,payOrder,param);
			DataChangeJobManager.getInstance(getApplicationContext()).addJob(jobRequest);
		}
	}
	public void shareContent(final HashMap<String, Object> data, final ShareResult shareResult){
		ShareDialog shareDialog = new ShareDialog(this);
		shareDialog.setListener(new ShareDialog.ShareListener() {
			@Override
			public void onPlatformSelected(String name) {

				// weChat holds whichever platform name the dialog reported, and the share
				// parameters are built from the caller's data map.
				Platform weChat = ShareSDK.getPlatform(name);
				Platform.ShareParams params = new Platform.ShareParams(data);
				weChat.setPlatformActionListener(new PlatformActionListener() {
					@Override
					public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastHelper.showToast("分享成功！");

							}
						});
						// Only a completed share is reported, with a null param map; errors and
						// cancels just show a toast.
						reportOrder(shareResult.getUid(),shareResult.getOrderId(),null);

					}

					@Override
					public void onError(Platform platform, int i, final Throwable throwable) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastHelper.showToast("分享失败："+throwable.getMessage());
							}
						});

					}

					@Override
					public void onCancel(Platform platform, int i) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastHelper.showToast("取消分享！");

							}
						});

					}
				});
				weChat.share(params);
			}
		});
		shareDialog.show();

	}


	@Override
	public void update(Observable observable, Object o) {
		if(observable instanceof ChangeNotifier){
			if(o!=null){
				if("0".equalsIgnoreCase(o+"")){
					//5分钟
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new VideoDialog(AndroidLauncher.this).playVideo(Uri.parse("content://com.elrotro.story.huawei.provider/assets/videos/five_minutes_attention.mp4"));
						}
					});

				}else if("1".equalsIgnoreCase(o+"")){
					//倒计时结束
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new VideoDialog(AndroidLauncher.this).playVideo(Uri.parse("content://com.elrotro.story.huawei.provider/assets/videos/time_out.mp4"));
						}
					});

				}
			}

		}
	}

	@Override
	public void onConnect(int i) {
		Logger.i("HMS Connect end:" + i);
		// Only result 0 leads to an update check, skipped when the activity is finishing;
		// exceptions from it are ignored.
		if (i == 0) {
			try{
				if(!isFinishing()){
					HMSAgent.checkUpdate(this);
				}
			}catch (Exception u){

			}
		}
	}
}
