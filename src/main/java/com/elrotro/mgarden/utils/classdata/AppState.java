/*
 * Holds app-wide state in static fields and a single instance whose three requests share one flow:
 * post a background request, drop an empty or unwanted answer, download the answer's image through
 * downloadImage, then call back with the item or null. The pop-up throttle is the one persisted
 * value; it is read when the class loads and written by save after each pop-up image arrives.
 */
package com.elrotro.mgarden.utils.classdata;

import com.badlogic.gdx.Preferences;
import com.elrotro.mgarden.data.ActivityResponse;
import com.elrotro.mgarden.data.LaunchADResponse;
import com.elrotro.mgarden.data.PopupADResponse;
import com.elrotro.mgarden.utils.FileUtils;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

/**
 * The app's running state: its background executor, the launch time, when the next pop-up ad
 * may show, and the ads and coupons the server offers. Each request calls back exactly once,
 * with null when there is nothing to show; images are downloaded before the call back.
 */
public class AppState extends Observable {
    public interface LaunchAdCallback {
        void onLaunchAd(LaunchADResponse.LaunchADInfo info);
    }

    public interface PopupAdCallback {
        void onPopupAd(PopupADResponse.PopupADInfo info);
    }

    public interface CouponCallback {
        void onCoupon(ActivityResponse.CouponBean coupon);
    }

    /** Told the local file of a downloaded image, or null. */
    interface ImageCallback {
        void onImage(String localPath);
    }

    /**
     * A pool of its own, separate from AsyncTaskHelper's; threads are made on demand and idle ones
     * end.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();
    public static long launchTime;
    /**
     * Read once when the class loads; 0 means no pop-up has been shown, so the first request goes
     * ahead.
     */
    public static long nextPopupTime = Prefs.getPreferences().getLong("nextPopupTime", 0);
    private static final AppState instance = new AppState();

    public static AppState getInstance() {
        return instance;
    }

    /**
     * flush writes the value out so the throttle survives a restart.
     */
    public static void save() {
        Preferences prefs = Prefs.getPreferences();
        prefs.putLong("nextPopupTime", nextPopupTime);
        prefs.flush();
    }

    public void loadLaunchAd(final LaunchAdCallback callback) {
        NetClient.doPostBackground("myt_market/adAction_getLaunchAd.do", new HashMap<String, String>(),
                new NetClient.ResultCallback<LaunchADResponse>() {
                    @Override
                    public void success(LaunchADResponse result) {
                        final LaunchADResponse.LaunchADInfo info = result.getInfo();
                        // A default ad skips the download: its image URL stands in as the local
                        // path.
                        if (info == null || info.isDefaultAD()) {
                            if (info != null) {
                                info.setLocalPath(info.getImg_url());
                            }
                            callback.onLaunchAd(info);
                            return;
                        }
                        downloadImage(info.getImg_url(), new ImageCallback() {
                            @Override
                            public void onImage(String localPath) {
                                info.setLocalPath(localPath);
                                // An ad whose image failed to arrive is reported as null rather
                                // than shown without a picture.
                                callback.onLaunchAd(localPath == null ? null : info);
                            }
                        });
                    }

                    @Override
                    public void fail(NetResult t) {
                        callback.onLaunchAd(null);
                    }
                });
    }

    /** The pop-up ad for a user, or null while the last one's interval has not passed. */
    public void requestPopupAd(final PopupAdCallback callback, String uid) {
        // Checked before any network call, so no request is made while waiting.
        if (nextPopupTime > System.currentTimeMillis()) {
            callback.onPopupAd(null);
            return;
        }
        NetClient.doPostBackground("myt_market/adAction_getPopupAd.do", userParams(uid),
                new NetClient.ResultCallback<PopupADResponse>() {
                    @Override
                    public void success(PopupADResponse result) {
                        final PopupADResponse.PopupADInfo info = result.getInfo();
                        if (info == null) {
                            callback.onPopupAd(null);
                            return;
                        }
                        downloadImage(info.getImg_url(), new ImageCallback() {
                            @Override
                            public void onImage(String localPath) {
                                info.setLocalPath(localPath);
                                if (localPath != null) {
                                    // interval_time counts minutes: 30 sets the next time
                                    // 1,800,000 ms ahead. It is set only once the image is on
                                    // disk, so a failed download lets the next request try again.
                                    nextPopupTime = System.currentTimeMillis() + info.getInterval_time() * 60 * 1000L;
                                    save();
                                }
                                callback.onPopupAd(localPath == null ? null : info);
                            }
                        });
                    }

                    @Override
                    public void fail(NetResult t) {
                        callback.onPopupAd(null);
                    }
                });
    }

    /** The coupon an activity offers a user and the user has not taken yet, or null. */
    public void requestCoupon(final CouponCallback callback, String uid) {
        NetClient.doPostBackground("myt_activity/couponAction_getCoupon.do", userParams(uid),
                new NetClient.ResultCallback<ActivityResponse>() {
                    @Override
                    public void success(ActivityResponse result) {
                        final ActivityResponse.CouponBean coupon = result.getInfo();
                        // one that CouponCard recorded as claimed (under uid + id) is not offered again
                        if (coupon == null || 1 == coupon.getIsGet() || Prefs.getPreferences().contains(coupon.getUid() + coupon.getId())) {
                            callback.onCoupon(null);
                            return;
                        }
                        downloadImage(coupon.getImg_url(), new ImageCallback() {
                            @Override
                            public void onImage(String localPath) {
                                coupon.setLocalImgPath(localPath);
                                callback.onCoupon(localPath == null ? null : coupon);
                            }
                        });
                    }

                    @Override
                    public void fail(NetResult t) {
                        callback.onCoupon(null);
                    }
                });
    }

    /**
     * Adds the caller's uid and the logged-in user's token, or an empty token when no user info is
     * held.
     */
    static HashMap<String, String> userParams(String uid) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("token", UserInfo.get() == null ? "" : UserInfo.get().getToken());
        return params;
    }

    /** Downloads an image into the download folder, once; the callback runs on okhttp's thread. */
    static void downloadImage(String url, final ImageCallback callback) {
        // A missing URL calls back null at once, on the caller's thread.
        if (url == null || url.length() == 0) {
            callback.onImage(null);
            return;
        }
        // The name is the URL's last segment, so two URLs ending the same way share one file; the
        // download directory string is joined directly, so it must end with a separator.
        final File file = new File(AppInfo.getPlatform().getDownloadDir() + "images" + File.separator + FileUtils.getFileName(url));
        // A file already on disk is reused without being checked, and the callback runs on the
        // caller's thread.
        if (file.exists()) {
            callback.onImage(file.getAbsolutePath());
            return;
        }
        // The final name is given only in onComplete, so an interrupted download leaves just the
        // .part file and is not taken for a cached image.
        final File part = new File(file.getPath() + ".part");
        NetClient.download(url, part, new NetClient.DownloadListener() {
            @Override
            public void onComplete(Call call, File result) {
                // A failed rename also reports null.
                callback.onImage(part.renameTo(file) ? file.getAbsolutePath() : null);
            }

            @Override
            public void onError(Call call, String msg) {
                // Errors and cancellations both end as null, so every path calls back once.
                callback.onImage(null);
            }

            @Override
            public void onCancelled(Call call) {
                callback.onImage(null);
            }
        });
    }
}
