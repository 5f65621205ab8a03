/*
 * Wraps OkHttp for two jobs: resumable file downloads that report progress to a DownloadListener,
 * and form-encoded POSTs to baseUrl whose JSON reply is parsed into the NetResult subtype named by
 * the ResultCallback's type argument. Both POST methods refresh baseUrl, add platform fields,
 * enqueue the call, then hop back to the libGDX render thread with postRunnable before calling
 * unwait and one result hook. Result 1 goes to success, 0 to fail, -2 to error, and -1 is handled
 * differently by each method. Transport and parse failures go to failed.
 */
package com.elrotro.mgarden.utils.netutils;

import com.alibaba.fastjson.JSON;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.utils.FileUtils;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.guide.StageSwitcher;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.platform.AppInfo;

import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class NetClient {
	/**
	 * Joined to the request path with no separator, so path "a/b" becomes baseUrl + "a/b"; on
	 * Android initBaseUrl replaces this value.
	 */
	public static String baseUrl = "http://www.api.example/";

	/**
	 * 在android平台上使用平台提供的服务器地址
	 */
	public static void initBaseUrl() {
		if (Gdx.app.getType() == Application.ApplicationType.Android) {
			baseUrl = AppInfo.getPlatform().getServerUrl();
		}
	}

	public static ConnectionPool connectionPool = new ConnectionPool(5, 60, TimeUnit.SECONDS);
	/**
	 * Callbacks run on a fixed pool sized to the processor count, at least 1; with 4 cores, 4
	 * threads handle responses.
	 */
	public static OkHttpClient httpClient =
			new OkHttpClient.Builder()
					.dispatcher(new Dispatcher(Executors.newFixedThreadPool(Math.max(Runtime.getRuntime().availableProcessors(), 1))))
					.connectionPool(connectionPool)
					.build();

	/**
	 * The single dispatcher thread is held while a download's onResponse copies the whole body, so
	 * queued downloads are read one after another.
	 */
	static OkHttpClient downloadClient = new OkHttpClient.Builder()
			.connectionPool(new ConnectionPool(1, 60, TimeUnit.SECONDS))
			.dispatcher(new Dispatcher(Executors.newFixedThreadPool(1)))
			.build();


	/**
	 * @param targetFile  本地文件地址
	 * @param listener 下载结果回调
	 */
	public static Call download(final String url, final File targetFile, final DownloadListener listener) {
		final Request.Builder builder = new Request.Builder()
				.tag(FileUtils.toUri(url))
				.get()
				.url(url);
		// Asks only for the missing tail: with 1000 bytes on disk the header is "bytes=1000-". An
		// existing empty file sends "bytes=0-".
		if (targetFile.exists()) {//已下载部分则重用
			builder.addHeader("Range", "bytes=" + targetFile.length() + "-");
		}
		Call call = downloadClient.newCall(builder.build());
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				if (call.isCanceled()) {
					listener.onCancelled(call);
				} else {
					listener.onError(call, e.getMessage());
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					long responseLen = 0;
					File file = targetFile;
					long beforeLen = 0;
					//服务端是否支持断点续传
					if ("bytes".equalsIgnoreCase(response.header("Accept-Ranges")) && response.header("Content-Range") != null) {
						beforeLen = file.length();
						responseLen = beforeLen;
					}

					InputStream input = new BufferedInputStream(response.body().byteStream());
					try {
						// Total is the bytes already on disk plus Content-Length, e.g. 1000 + 3000
						// = 4000, so progress starts at 0.25. If the header is missing or not a
						// number, input.available() is added instead.
						responseLen += Long.parseLong(response.header("Content-Length"));
					} catch (Exception e) {
						responseLen += input.available();
					}

					BufferedOutputStream output = null;
					try {
						// The first download creates the parent directories and an empty file.
						if (!file.exists()) {
							file.getParentFile().mkdirs();
							file.createNewFile();
						}
						// Appends only when resuming, so a full response replaces the old
						// contents.
						output = new BufferedOutputStream(new FileOutputStream(file, beforeLen != 0));

						byte data[] = new byte[2048];
						int count;
						long lastHandler = 0;
						// Reports the resumed share before any new byte is read.
						if (beforeLen > 0 && responseLen > 0) {
							listener.onProgress(call, 1f * beforeLen / responseLen);
							lastHandler = System.currentTimeMillis();
						}
						while ((count = input.read(data)) != -1) {
							output.write(data, 0, count);
							beforeLen += count;
							// Progress is sent at most once per 18 ms and never when the total is
							// unknown (0). lastHandler starts at 0, so the first chunk reports at
							// once.
							if (responseLen > 0 && System.currentTimeMillis() - lastHandler > 18) {
								listener.onProgress(call, 1f * beforeLen / responseLen);
								lastHandler = System.currentTimeMillis();
							}
						}
						output.flush();
						// Closed here and set to null so the finally block does not close it
						// again.
						try {
							output.close();
							output = null;
						} catch (Exception e) {
						}
						// A final 1 is always sent, since the throttle may have skipped the last
						// chunk.
						listener.onProgress(call, 1);
						listener.onComplete(call, file);
					} catch (Exception e) {
						// A cancel during the copy makes the read throw, so the call's canceled
						// flag decides between onCancelled and onError.
						if (call.isCanceled()) {
							listener.onCancelled(call);
						} else {
							listener.onError(call, e.getMessage());
						}
					} finally {
						if (output != null) {
							try {
								output.close();
								output = null;
							} catch (Exception e) {
							}
						}

						if (input != null) {
							try {
								input.close();
								input = null;
							} catch (Exception e) {
							}
						}
						try {
							response.close();
						} catch (Exception e) {
						}
					}

				} else {
					// The error text is message and code, e.g. "Not Found:404".
					response.close();
					listener.onError(call, response.message() + ":" + response.code());
				}
			}
		});
		return call;
	}

	/**
	 * Only onComplete must be overridden; progress runs from 0 to 1.
	 */
	public static abstract class DownloadListener {

		public void onProgress(Call call, float progress) {
		}

		public void onError(Call call, String msg) {

		}

		public void onCancelled(Call call) {

		}

		public abstract void onComplete(Call call, File file);
	}

	/**
	 * The callback must be a direct subclass with a concrete type argument, because the JSON
	 * target type is read from its generic superclass. A wait actor is added to the Group in its
	 * user object, which stays untouchable until unwait.
	 */
	public static <T extends NetResult> void doPost(final String path, Map<String, String> params, final ResultCallback<T> callback) {
		initBaseUrl();

		if (callback.wait != null) {
			((Group) callback.wait.getUserObject()).addActor(callback.wait);
			((Group) callback.wait.getUserObject()).setTouchable(Touchable.disabled);
		}

		// These four fields come first; FormBody keeps duplicate names, so a param with the same
		// key is sent twice rather than replacing one.
		final FormBody.Builder builder = new FormBody.Builder();
		builder.add("deviceType", AppInfo.getPlatform().getDeviceType());//设备类型
		builder.add("app_pkg_name", AppInfo.getPlatform().getFlavor());//包名
		builder.add("app_channel", AppInfo.getPlatform().getChannel());//渠道号
		builder.add("client_version", "" + AppInfo.getPlatform().getVersionCode());//当前版本

		if (params != null) {
			for (String s : params.keySet()) {
				builder.add(s, params.get(s));
			}
		}
		Gdx.app.log("doPost", baseUrl + path);

		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.post(builder.build());
		requestBuilder.url(baseUrl + path);
		httpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						callback.unwait();
						callback.failed(e);
					}
				});
			}

			@Override
			public void onResponse(final Call call, final Response response) throws IOException {
				if (response.isSuccessful()) {
					// Reading the body as a string also closes it.
					String json = response.body().string();
					if (json != null && json.length() != 0) {
						try {
							@SuppressWarnings("unchecked")
							final T t = (T) JSON.parseObject(json, ((ParameterizedType) callback.getClass().getGenericSuperclass())
									.getActualTypeArguments()[0]);
							// Codes outside -2..1 only run unwait.
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									callback.unwait();
									switch (t.getResult()) {
										case -2:
											callback.error(t);
											break;
										case -1:
											// -1 means the session was ended by another device:
											// the token is cleared in memory, and token and
											// password are removed from the user prefs. Pref
											// errors are ignored.
											UserInfo.get().setToken(null);
											try {
												Preferences preferences = Prefs.getUserPrefs();
												preferences.remove("token");
												preferences.remove("password");
												preferences.flush();
											} catch (Exception e) {
											}
											//从其它设备登录
											if (GameApp.getInstance().gameScreen == null) {
												GameApp.getInstance().gameScreen = new LoginScreen();
												GameApp.getInstance().gameScreen.setFromOtherDevice(true);
												GameApp.getInstance().resourceLoader.show(GameApp.getInstance().gameScreen);
												final BaseStage stage = GameApp.getInstance().getScreen();
												StageSwitcher.fadeDuration = 0;
												StageSwitcher.load(stage, GameApp.getInstance().resourceLoader, new Runnable() {
													@Override
													public void run() {
														stage.dispose();
													}
												});
											} else {
												if (GameApp.getInstance().getScreen() != GameApp.getInstance().gameScreen) {
													final BaseStage stage = GameApp.getInstance().getScreen();
													GameApp.getInstance().gameScreen.setFromOtherDevice(true);
													StageSwitcher.fadeDuration = 0;
													StageSwitcher.load(stage, GameApp.getInstance().gameScreen, new Runnable() {
														@Override
														public void run() {
															stage.dispose();
														}
													});
												}
											}

											break;
										case 0:
											callback.fail(t);
											break;
										case 1:
											callback.success(t);
											break;
									}
								}
							});
						} catch (final Exception e) {
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									callback.unwait();
									callback.failed(e);
								}
							});
						}
					} else {
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								callback.unwait();
								callback.failed(new IOException("网络异常"));
							}
						});
					}
				} else {
					// The error body is read for the log, which also closes it.
					Gdx.app.log("onResponse异常", baseUrl + path + "#####" + response.body().string());
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							callback.unwait();
							callback.failed(new IOException("网络异常：" + response.message()));
						}
					});

				}
			}

		});
	}

	/**
	 * 后台请求：不禁用界面触摸，result为-1时按失败处理。
	 */
	public static <T extends NetResult> void doPostBackground(final String path, Map<String, String> params, final ResultCallback<T> callback) {
		initBaseUrl();
		if (callback.wait != null) {
			((Group) callback.wait.getUserObject()).addActor(callback.wait);
		}
		final FormBody.Builder builder = new FormBody.Builder();
		builder.add("deviceType", AppInfo.getPlatform().getDeviceType());//设备类型
		builder.add("app_pkg_name", AppInfo.getPlatform().getFlavor());//包名
		builder.add("app_channel", AppInfo.getPlatform().getChannel());//渠道号
		builder.add("client_version", "" + AppInfo.getPlatform().getVersionCode());//当前版本

		if (params != null) {
			for (String s : params.keySet()) {
				builder.add(s, params.get(s));
			}
		}
		Gdx.app.log("doPostBackground", baseUrl + path);

		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.post(builder.build());
		requestBuilder.url(baseUrl + path);
		httpClient.newCall(requestBuilder.build())
				.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, final IOException e) {
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								callback.unwait();
								callback.failed(new IOException("网络异常：" + e.getMessage()));
							}
						});
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						if (response.isSuccessful()) {
							String json = response.body().string();
							Gdx.app.log("---onResponse", baseUrl + path);
							if (json != null && json.length() != 0) {
								try {
									@SuppressWarnings("unchecked")
									final T t = (T) JSON.parseObject(json, ((ParameterizedType) callback.getClass().getGenericSuperclass())
											.getActualTypeArguments()[0]);
									Gdx.app.postRunnable(new Runnable() {
										@Override
										public void run() {
											callback.unwait();
											switch (t.getResult()) {
												case -2:
													callback.error(t);
													break;
												case -1:
													callback.fail(t);
													break;
												case 0:
													callback.fail(t);
													break;
												case 1:
													callback.success(t);
													break;
											}
										}
									});
								} catch (final Exception e) {
									Gdx.app.postRunnable(new Runnable() {
										@Override
										public void run() {
											callback.unwait();
											callback.failed(e);
										}
									});
								}
							} else {
								Gdx.app.postRunnable(new Runnable() {
									@Override
									public void run() {
										callback.unwait();
										callback.failed(new IOException("网络异常"));
									}
								});
							}
						} else {
							// The response is closed before posting; the message carries the
							// status code, e.g. 500.
							response.close();
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									callback.unwait();
									callback.failed(new IOException("网络异常：" + response.code()));
								}
							});
						}
					}
				});
	}

	public static abstract class ResultCallback<T extends NetResult> {

		/**
		 * Shown during a request; its user object is the container it is added to and whose touch
		 * state unwait restores.
		 */
		private Actor wait;
		private boolean onUiThread;

		public ResultCallback() {
			this(true);
		}

		public ResultCallback(boolean onUiThread) {
			this.onUiThread = onUiThread;
		}

		public ResultCallback(Actor wait) {
			this(true);
			this.wait = wait;
		}


		abstract public void success(T t);

		/**
		 * Runs before every outcome hook; without a wait actor it does nothing.
		 */
		public void unwait() {
			if (wait != null) {
				((Actor) wait.getUserObject()).setTouchable(Touchable.enabled);
				wait.remove();
			}
		}

		public Actor getWait() {
			return wait;
		}

		public void fail(NetResult t) {

		}

		/**
		 * By default -2 errors go to fail.
		 */
		public void error(NetResult t) {
			fail(t);
		}

		/**
		 * Transport problems become a NetResult with result 0 and a fixed description. A subclass
		 * that overrides only fail therefore sees server failures, -2 errors and network errors in
		 * one place.
		 */
		public void failed(Throwable e) {
			NetResult nr = new NetResult();
			nr.setResult(0);
			nr.setDescription("网络错误，请检查设备是否联网");
			fail(nr);
		}

		public void cancelled() {

		}
	}
}
