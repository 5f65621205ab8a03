/*
 * Builds POST requests (form-encoded or multipart) and sends them over one shared OkHttp client,
 * either blocking or queued with a callback. Every entry point that gets a non-null parameter map
 * first passes it through addCommonParams. That method writes device, channel and client fields
 * into the caller's own map, and the fields are then copied into the body. Each request carries
 * its URL as its tag and a URL-encoded User-Agent, which the static initializer builds once. The
 * channel is looked up on first use and kept in a static field.
 */
package com.elrotro.mgarden.net;

import android.os.Build;
import android.text.TextUtils;

import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.utils.AppUtils;
import com.elrotro.mgarden.utils.DeviceUtils;
import com.elrotro.mgarden.utils.LocationUtils;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.orhanobut.logger.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpHelper {
    /**
     * Filled on the first addCommonParams call. It is looked up again on each call for as long as
     * the lookup keeps returning an empty value.
     */
    private static String channel;
    /**
     * One client serves every call in this class, with its connections pooled through NetClient's
     * pool. Connect, read and write each have their own 20 second limit.
     */
    static OkHttpClient client = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectionPool(NetClient.connectionPool)
            .followRedirects(true)
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(20L, TimeUnit.SECONDS)
            .writeTimeout(20L, TimeUnit.SECONDS)
            .build();
    /**
     * Stays empty if the encoding below throws.
     */
    static String userAgent = "";

    static {
        try {
            // URL-encoding keeps spaces and non-ASCII characters out of the raw header value; for
            // example, a space in the model name becomes '+'.
            userAgent = URLEncoder.encode(Build.MODEL + "_" + Build.PRODUCT + "_" + Build.VERSION.SDK_INT + "_2.7.8_68", "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the calling thread and blocks until the response arrives, throwing IOException on
     * network failure. The caller owns the returned Response and must close it.
     */
    public static Response post(String url, Map<String, String> parameters) throws IOException {
        Logger.i("请求地址：%s", url);
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        // A null map gets no common fields and produces an empty form body.
        if (parameters != null) {
            // Changes the caller's map in place, so a common field overwrites a caller key of the
            // same name, and a reused map keeps the added fields.
            addCommonParams(parameters);
            for (String key : parameters.keySet()) {
                formBodyBuilder.add(key, parameters.get(key));
            }

        }

        Request request = new Request.Builder()
                .url(url)
                .post(formBodyBuilder.build()
                )
                .tag(url)
                .header("User-Agent", userAgent)
                .build();

        return client.newCall(request).execute();
    }

    /**
     * Same body as post, but the call is queued and the callback runs on an OkHttp worker thread.
     * The returned Call lets the caller cancel it.
     */
    public static Call postAsync(String url, Map<String, String> parameters, HttpCallback callback) {
        Logger.i("请求地址：%s", url);
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        if (parameters != null) {
            addCommonParams(parameters);
            for (String key : parameters.keySet()) {
                formBodyBuilder.add(key, parameters.get(key));
            }
        }

        Request request = new Request.Builder()
                .url(url)
                .post(formBodyBuilder.build()
                )
                .tag(url)
                .header("User-Agent", userAgent)
                .build();
        Call call = client.newCall(request);
        call.enqueue(callback);
        return call;

    }

    /**
     * Same as postAsync, except that it takes a plain OkHttp Callback.
     */
    public static Call postAsyncWithCallback(String url, Map<String, String> parameters, Callback callback) {
        Logger.i("请求地址：%s", url);
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        if (parameters != null) {
            addCommonParams(parameters);
            for (String key : parameters.keySet()) {
                formBodyBuilder.add(key, parameters.get(key));
            }
        }

        Request request = new Request.Builder()
                .url(url)
                .post(formBodyBuilder.build()
                )
                .tag(url)
                .header("User-Agent", userAgent)
                .build();
        Call call = client.newCall(request);
        call.enqueue(callback);
        return call;

    }


    /**
     * Adds the shared client fields to the given map and returns that same map. emptyIfNull turns
     * a null or empty lookup into "", but the caller's own values are left as they are. Location
     * is written under both "Location" and "location".
     */
    static Map<String, String> addCommonParams(Map<String, String> parameters) {
        if (TextUtils.isEmpty(channel)) {
            channel = AppUtils.getChannel(MGardenApplication.instance);
        }
        parameters.put("app_pkg_name", emptyIfNull("com.elrotro.story.huawei"));
        parameters.put("app_channel", emptyIfNull(channel));
        parameters.put("mac", emptyIfNull(AppUtils.getMacAddress()));
        parameters.put("deviceImei", emptyIfNull(AppUtils.getDeviceImei(MGardenApplication.instance)));
        parameters.put("Location", emptyIfNull(LocationUtils.getLocation()));
        parameters.put("location", emptyIfNull(LocationUtils.getLocation()));
        parameters.put("client_version", emptyIfNull("68"));
        parameters.put("accountType", emptyIfNull("50"));
        parameters.put("deviceVersion", emptyIfNull("" + Build.PRODUCT));
        parameters.put("diviceId", emptyIfNull(DeviceUtils.deviceId));
        parameters.put("deviceType", "Android");
        parameters.put("client_type", "2");
        // 不在日志中输出 token
        Map<String, String> loggedParameters = new HashMap<>(parameters);
        loggedParameters.remove("token");
        Logger.i(loggedParameters.toString());
        return parameters;
    }

    /**
     * Turns both null and "" into "" and returns any other value unchanged.
     */
    static String emptyIfNull(String param) {
        return TextUtils.isEmpty(param) ? "" : param;
    }

    /**
     * Multipart variant: the map becomes text parts and the file becomes one binary part. file
     * must be non-null, because its name is read here.
     */
    public static Call uploadFile(String url, File file, Map<String, String> parameters, HttpCallback callback) {
        Logger.i("请求地址：%s", url);
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        if (parameters != null) {
            addCommonParams(parameters);
            for (String key : parameters.keySet()) {
                multipartBuilder.addFormDataPart(key, parameters.get(key));
            }
        }

        // The file is read when OkHttp writes the body on its worker thread, not at this point.
        multipartBuilder.addFormDataPart("headPortrait", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));

        Request request = new Request.Builder()
                .url(url)
                .post(multipartBuilder.build()
                )
                .tag(url)
                .header("User-Agent", userAgent)
                .build();
        Call call = client.newCall(request);
        call.enqueue(callback);
        return call;
    }
}
