/*
 * Implements the game's PlatformBridge on Android, so the libGDX core can reach device features:
 * dialogs, web pages, storage paths, network state, analytics, login, sharing, update checks and
 * permission requests. Most methods are called from the game thread and hand their UI work to the
 * Android UI thread through runOnUiThread; where a result must go back to the game, as in the date
 * dialog, it is posted with Gdx.app.postRunnable. Course and chapter progress is kept in tables of
 * a content provider. setChannelInfo writes server data into them, queryClassData reads them back,
 * and trackClassDuration updates them after a lesson. Every web page it opens gets the same user
 * and client query parameters from appendUserParams.
 */
package com.elrotro.mgarden.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.baidu.aiupdatesdk.AIUpdateSDK;
import com.baidu.aiupdatesdk.CheckUpdateCallback;
import com.baidu.aiupdatesdk.UpdateInfo;
import com.elrotro.mgarden.AndroidLauncher;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.MessageCenterActivity;
import com.elrotro.mgarden.ui.ShareActivity;
import com.elrotro.mgarden.utils.guide.AppConfig;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.PlatformBridge;
import com.elrotro.mgarden.utils.platform.VideoPlayer;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import android.support.v4.content.ContextCompat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AndroidPlatform implements PlatformBridge {

    /**
     * Cached external files directory path with a trailing separator; filled lazily by getRootPath
     * and kept for the object's lifetime.
     */
    private String filesDirPath;
    /**
     * Cached external cache directory path with a trailing separator; filled lazily by
     * getDownloadDir.
     */
    private String cacheDirPath;

    /**
     * Channel read once at construction and reused for query parameters and launch extras; it can
     * be empty or null, which getChannel turns into "".
     */
    private String channel;
    /**
     * Activity that hosts the game, taken from Gdx.app; used for window flags, dialogs, system
     * services and starting activities.
     */
    private Activity activity;


    public AndroidPlatform() {
        // Casts Gdx.app, so the object must be created after the libGDX Android application
        // exists; any other Application type throws ClassCastException here.
        activity = (AndroidApplication) Gdx.app;
        channel = AppUtils.getChannel(MGardenApplication.instance);
    }

    @Override
    public void setShowStatus(final boolean isPraiseGold) {
        // Window flags must be changed on the UI thread, so the toggle is posted there instead of
        // running on the game thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // true keeps the screen awake by adding FLAG_KEEP_SCREEN_ON; false clears it so
                // the normal screen timeout applies again.
                if (isPraiseGold) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    @Override
    public AppConfig getAppConfig() {
        return new DefaultGameSettings();
    }

    @Override
    public VideoPlayer createVideoPlayer() {
        return new AndroidVideoPlayer();
    }

    @Override
    public void showInputDialog(final String title, final String text, final Input.TextInputListener listener) {
        // Shows a date picker rather than a text field. The incoming text gives the starting date,
        // and the chosen date is returned to the listener as a formatted string on the game
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                final DatePicker picker = new DatePicker(activity);

                // The incoming text must match this year-month-day pattern with the Chinese unit
                // characters. If parsing fails, the exception is only printed and the fixed
                // defaults below are used.
                SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
                Date date;
                int y = 2016, m = 1, d = 1;
                try {
                    date = format.parse(text);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    y = calendar.get(Calendar.YEAR);
                    // Calendar.MONTH is zero-based, the same as DatePicker.init expects, so the
                    // parsed month is passed on unchanged.
                    m = calendar.get(Calendar.MONTH);
                    d = calendar.get(Calendar.DAY_OF_MONTH);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                picker.init(y, m, d, null);

                builder.setView(picker);
                builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The listener belongs to the game, so its callback is posted to the
                        // libGDX thread rather than run on the UI thread where the click arrives.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // DatePicker months are zero-based, so one is added back. The
                                // result uses the same pattern the dialog parses on input, which
                                // lets it be passed back in as the next starting value.
                                listener.input(picker.getYear() + "年" + (picker.getMonth() + 1) + "月" + picker.getDayOfMonth() + "日");
                            }
                        });
                    }
                });
                builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                listener.canceled();
                            }
                        });
                    }
                });
                // Back-key or outside-touch dismissal reports canceled the same way as the
                // negative button, so the listener always gets exactly one callback.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                listener.canceled();
                            }
                        });

                    }
                });
                builder.show();
            }
        });
    }


    @Override
    public int getVersionCode() {
        return 68;
    }

    @Override
    public String getVersionName() {
        return "2.7.8";
    }

    @Override
    public String getDeviceType() {
        return "android";
    }

    /**
     * Adds uid, token, client_version, package_name, channel and classTypeList query parameters to
     * a page URI. Without a logged-in user, uid, token and classTypeList are sent as empty
     * strings. With a user, classTypeList comes from the "pageInfo" preferences stored under that
     * user's uid, defaulting to "". The values are encoded by Uri.Builder.
     */
    Uri appendUserParams(Uri uri) {
        return UserInfo.get() == null ? uri.buildUpon()
                .appendQueryParameter("uid", "")
                .appendQueryParameter("token", "")
                .appendQueryParameter("client_version", "68")
                .appendQueryParameter("package_name", "com.elrotro.story.huawei")
                .appendQueryParameter("channel", channel)
                .appendQueryParameter("classTypeList", "")
                .build() : uri.buildUpon()
                .appendQueryParameter("uid", UserInfo.get().getUid())
                .appendQueryParameter("token", UserInfo.get().getToken())
                .appendQueryParameter("client_version", "68")
                .appendQueryParameter("package_name", "com.elrotro.story.huawei")
                .appendQueryParameter("channel", channel)
                .appendQueryParameter("classTypeList", Gdx.app.getPreferences("pageInfo").getString(UserInfo.get().getUid(), ""))
                .build();
    }

    /**
     * 按页面编号打开课程中心
     *
     * @param app 跳转来源
     */
    @Override
    public void openPage(final Application app, String page) {
        // Only an Activity can start the course page, so any other Application, or null, is
        // ignored.
        if (app == null || !(app instanceof Activity)) return;
        // Only page "1" (course home) and page "2" (course center) are handled; any other value
        // does nothing. Both open the same activity class with different pages.
        if (page.equalsIgnoreCase("1")) {
            ((Activity) app).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Uri uri = Uri.parse("http://www.app-host.example/market/CourseCenter/CourseHome.html");
                    Uri url = appendUserParams(uri);
                    if (url != null) {
                        CourseCenterActivity.launcher((Activity) app, url.toString(), CourseCenterActivity.class);
                    }
                }
            });
        } else if (page.equalsIgnoreCase("2")) {
            ((Activity) app).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Uri uri = Uri.parse("http://www.app-host.example/market/CourseCenter/CourseCenter.html");
                    Uri url = appendUserParams(uri);
                    if (url != null) {
                        CourseCenterActivity.launcher((Activity) app, url.toString(), CourseCenterActivity.class);
                    }
                }
            });
        }

    }

    /**
     * 打开优惠页面
     *
     * @param app 跳转来源
     */
    @Override
    public void openActivityPage(final Application app) {
        // Returns silently when the caller is not an Activity, like the other page launchers.
        if (app == null || !(app instanceof Activity)) return;
        ((Activity) app).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse("http://www.app-host.example/market/CourseCenter/html/favorable.html");
                Uri url = appendUserParams(uri);
                if (url != null) {
                    CourseCenterActivity.launcher((Activity) app, url.toString(), CourseCenterActivity.class);
                }
            }
        });
    }


    @Override
    public String getRootPath() {
        // Computed once on the first call. While external storage is unavailable,
        // getExternalFilesDir returns null and this returns whatever is cached, which is null if
        // no earlier call succeeded.
        if (TextUtils.isEmpty(filesDirPath) && MGardenApplication.instance.getExternalFilesDir("") != null) {
            filesDirPath = MGardenApplication.instance.getExternalFilesDir("").getAbsolutePath() + File.separator;
        }
        return filesDirPath;
    }

    @Override
    public String getDownloadDir() {
        // Same lazy caching as getRootPath, based on the external cache directory; can also return
        // null when storage is unavailable.
        if (TextUtils.isEmpty(cacheDirPath) && MGardenApplication.instance.getExternalCacheDir() != null) {
            cacheDirPath = MGardenApplication.instance.getExternalCacheDir().getAbsolutePath() + File.separator;
        }
        return cacheDirPath;
    }

    @Override
    public void saveUserInfo(UserInfo userInfo) {
        // Stores uid and token under fixed preference keys, overwriting any earlier login.
        PrefsUtils.putString(MGardenApplication.instance, "SP_UID_KEY", userInfo.getUid());
        PrefsUtils.putString(MGardenApplication.instance, "SP_TOKEN_KEY", userInfo.getToken());
    }


    /**
     * Starts GameActivity for the given class rather than storing anything. key becomes the
     * classId extra and value the pyLevel extra. Nothing happens when no user is logged in or the
     * uid is empty.
     */
    @Override
    public void saveLastLesson(String key, int value) {
        if (UserInfo.get() != null) {
            final String uid = UserInfo.get().getUid();
            if (!TextUtils.isEmpty(uid)) {
                final Intent intent = new Intent(activity, GameActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("pyLevel", value);
                // Classes live in a "classes" folder under the external files root; getRootPath
                // already ends with a separator.
                intent.putExtra("classPath", getRootPath() + "classes" + File.separator);
                intent.putExtra("classId", key);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public boolean isWifiAvailable() {
        // Returns true only when the active network is Wi-Fi and connected; no active network,
        // another network type or a missing service all give false.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.getType() == connectivityManager.TYPE_WIFI
                    && activeNetwork.getState() == NetworkInfo.State.CONNECTED;
        }
        return false;
    }

    @Override
    public void installUpdate(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT > 23) {
            Uri contentUri = FileProvider.getUriForFile(MGardenApplication.instance,
                    "com.elrotro.story.huawei.fileProvider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        activity.startActivity(intent);
    }

    @Override
    public String getFlavor() {
        return "com.elrotro.story.huawei";
    }

    @Override
    public String getChannel() {
        // Maps a null or empty channel to "" so callers never get null.
        return TextUtils.isEmpty(channel) ? "" : channel;
    }

    @Override
    public String getChannelName() {
        // Returns the stored device_id preference despite the method name, or "" when none was
        // saved.
        SharedPreferences sp = MGardenApplication.instance.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
        return sp.getString("device_id", "");
    }

    @Override
    public String getDeviceId() {
        return DeviceUtils.deviceId;
    }


    /**
     * Writes server chapter (chs) and class (cls) records into the local provider tables. Each map
     * is looked up by its key fields: uid, u_cls_id and u_ch_id for chapters. An existing row is
     * overwritten only when its is_need_sync is 0; otherwise the local row is kept as it is. A
     * missing row is inserted with is_need_sync 0. Only map entries whose keys match the table's
     * column names are copied.
     */
    @Override
    public void setChannelInfo(List<Map<String, String>> chs, List<Map<String, String>> cls) {

        ContentResolver contentResolver = MGardenApplication.instance.getContentResolver();
        Cursor cursor = null;
        try {
            if (chs != null && chs.size() > 0) {
                for (Map<String, String> map : chs) {
                    // The keys come from map values, so a map missing uid, u_cls_id or u_ch_id
                    // passes a null selection argument.
                    cursor = contentResolver.query(Uri.parse("content://com.elrotro.story.huawei.provider/update_ch"), null, "uid = ? AND u_cls_id = ? AND u_ch_id = ?",
                            new String[]{map.get("uid"), map.get("u_cls_id"), map.get("u_ch_id")}, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            // The cursor's column names decide which map keys are copied; keys
                            // that are not columns are dropped.
                            String[] columnNames = cursor.getColumnNames();
                            int isNeedVersion = cursor.getInt(cursor.getColumnIndex("is_need_sync"));
                            if (isNeedVersion == 0) {
                                ContentValues cv = new ContentValues();
                                for (String columnName : columnNames) {
                                    if (map.containsKey(columnName)) {
                                        cv.put(columnName, map.get(columnName));
                                    }
                                }
                                contentResolver.update(Uri.parse("content://com.elrotro.story.huawei.provider/update_ch/init"), cv, "uid = ? AND u_cls_id = ? AND u_ch_id = ?",
                                        new String[]{map.get("uid"), map.get("u_cls_id"), map.get("u_ch_id")});
                            }
                        } else {
                            String[] columnNames = cursor.getColumnNames();
                            ContentValues cv = new ContentValues();
                            // Put before the map loop, so a map that carries its own is_need_sync
                            // value overrides this 0.
                            cv.put("is_need_sync", 0);
                            for (String columnName : columnNames) {
                                if (map.containsKey(columnName)) {
                                    cv.put(columnName, map.get(columnName));
                                }
                            }
                            contentResolver.insert(Uri.parse("content://com.elrotro.story.huawei.provider/update_ch/init"), cv);
                        }
                        // Closed inside the loop because each iteration opens a new cursor; the
                        // finally block only covers the last one if an exception ends the loop
                        // early.
                        CursorUtils.close(cursor);
                    }
                }
            }
            // Class records follow the same rule as chapters, keyed only by uid and u_cls_id.
            if (cls != null && cls.size() > 0) {
                for (Map<String, String> map : cls) {
                    cursor = contentResolver.query(Uri.parse("content://com.elrotro.story.huawei.provider/update_class"), null, "uid = ? AND u_cls_id = ?",
                            new String[]{map.get("uid"), map.get("u_cls_id")}, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            int isNeedSync = cursor.getInt(cursor.getColumnIndex("is_need_sync"));
                            String[] columnNames = cursor.getColumnNames();
                            if (isNeedSync == 0) {
                                ContentValues values = new ContentValues();
                                for (String columnName : columnNames) {
                                    if (map.containsKey(columnName)) {
                                        values.put(columnName, map.get(columnName));
                                    }
                                }
                                contentResolver.update(Uri.parse("content://com.elrotro.story.huawei.provider/update_class/init"), values,
                                        "uid = ? AND u_cls_id = ?",
                                        new String[]{map.get("uid"), map.get("u_cls_id")});
                            }
                        } else {
                            String[] columnNames = cursor.getColumnNames();
                            ContentValues values = new ContentValues();
                            values.put("is_need_sync", 0);
                            for (String columnName : columnNames) {
                                if (map.containsKey(columnName)) {
                                    values.put(columnName, map.get(columnName));
                                }
                            }
                            contentResolver.insert(Uri.parse("content://com.elrotro.story.huawei.provider/update_class/init"), values);
                        }
                        CursorUtils.close(cursor);
                    }
                }
            }
        } finally {
            CursorUtils.close(cursor);
        }
    }


    /**
     * Reads every class and chapter row of one user into a map with the keys "cls" and "chs". Each
     * row becomes a column-to-value map with null or empty values left out. Both lists are in the
     * result even when empty, including when a query returns no cursor.
     */
    @Override
    public Map<String, List<Map<String, String>>> queryClassData(String uid) {
        ContentResolver contentResolver = MGardenApplication.instance.getContentResolver();
        Cursor cursor = null;
        // Initial capacity 2 because the result only ever holds the two keys.
        Map<String, List<Map<String, String>>> result = new HashMap<>(2);

        try {
            List<Map<String, String>> list = new LinkedList<>();
            result.put("cls", list);
            cursor = contentResolver.query(Uri.parse("content://com.elrotro.story.huawei.provider/update_class"), null, "uid = ?", new String[]{uid}, null);
            if (cursor != null) {
                String[] columnNames = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    Map<String, String> map = new HashMap<>(columnNames.length);
                    list.add(map);
                    for (String columnName : columnNames) {
                        // Every column is read as a string, so numbers come back in text form and
                        // callers must parse them.
                        String value = cursor.getString(cursor.getColumnIndex(columnName));
                        if (!TextUtils.isEmpty(value)) {
                            map.put(columnName, value);
                        }
                    }
                }
                CursorUtils.close(cursor);
            }
            // A new list is made for chapters; the class list already placed under "cls" stays in
            // the result.
            list = new LinkedList<>();
            result.put("chs", list);

            cursor = contentResolver.query(Uri.parse("content://com.elrotro.story.huawei.provider/update_ch"), null, "uid = ?", new String[]{uid}, null);
            if (cursor != null) {
                String[] columnNames = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    Map<String, String> map = new HashMap<>(columnNames.length);
                    list.add(map);
                    for (String columnName : columnNames) {
                        String value = cursor.getString(cursor.getColumnIndex(columnName));
                        if (!TextUtils.isEmpty(value)) {
                            map.put(columnName, value);
                        }
                    }
                }
                CursorUtils.close(cursor);
            }
        } finally {
            CursorUtils.close(cursor);
        }
        return result;
    }


    /**
     * After a lesson ends, updates chapter "ch1" and the class totals for the user, then appends
     * chapter, class and coin history records. The score is fixed at 100. Coins and experience are
     * derived from the stored rows, as worked out below. The elapsed time is measured from
     * startTime to now, while the duration argument is only used for the experience of an existing
     * class row.
     */
    @Override
    public void trackClassDuration(String uid, String classId, long startTime, long duration) {
        int coin;
        int score = 100;
        // Each completion multiplies the remaining coins by 0.9, with a floor of 3. For example,
        // 10 stored coins become (int)(10*0.9)=9, and 3 become (int)2.7=2, which the floor raises
        // back to 3.
        final float wrongRate = 0.9F;

        ContentResolver contentResolver = MGardenApplication.instance.getContentResolver();
        Cursor cursor = null;
        long endTime = System.currentTimeMillis();
        try {
            cursor = contentResolver.query(Uri.parse("content://com.elrotro.story.huawei.provider/update_ch"), null, "uid=? AND u_cls_id = ? AND u_ch_id = ?",
                    new String[]{uid, classId, "ch1"}, null);
            ContentValues mContentValues = new ContentValues();
            // An existing chapter row is updated by adding one to the play count, adding the
            // elapsed milliseconds to the total time and reducing the coins. Without a row, a
            // completed chapter is inserted with score 100, coins (int)(100*0.9)=90, one play and
            // the elapsed time.
            if (cursor.moveToNext()) {
                float u_ch_coin_can_get = cursor.getInt(cursor.getColumnIndex("u_ch_coin_can_get"));
                mContentValues.put("u_ch_total_times", cursor.getInt(cursor.getColumnIndex("u_ch_total_times")) + 1);
                mContentValues.put("u_ch_total_time", cursor.getInt(cursor.getColumnIndex("u_ch_total_time")) + (endTime - startTime));
                mContentValues.put("u_ch_coin_can_get", Math.max((int) (u_ch_coin_can_get * wrongRate), 3));
                contentResolver.update(Uri.parse("content://com.elrotro.story.huawei.provider/update_ch"), mContentValues, "uid=? AND u_cls_id = ? AND u_ch_id = ?", new String[]{uid, classId, "ch1"});
            } else {
                mContentValues.put("uid", uid);
                mContentValues.put("u_cls_id", classId);
                mContentValues.put("u_ch_id", "ch1");
                mContentValues.put("uid", uid);
                mContentValues.put("u_ch_is_comp", 1);
                mContentValues.put("u_ch_score_highest", score);
                mContentValues.put("u_ch_coin_can_get", Math.max((int) (score * wrongRate), 3));
                mContentValues.put("u_ch_total_times", 1);
                mContentValues.put("u_ch_total_time", endTime - startTime);
                contentResolver.insert(Uri.parse("content://com.elrotro.story.huawei.provider/update_ch"), mContentValues);
            }
            // The chapter cursor is closed before the variable is reused for the class query; the
            // finally block only closes the last cursor.
            CursorUtils.close(cursor);

            // Works because the coin value was put as an Integer in both branches. It is reused
            // for the history records below.
            coin = (int) mContentValues.get("u_ch_coin_can_get");
            mContentValues.clear();
            cursor = contentResolver.query(Uri.parse("content://com.elrotro.story.huawei.provider/update_class"), null, "uid=? AND u_cls_id = ?",
                    new String[]{uid, classId}, null);
            if (cursor.moveToNext()) {
                float u_cls_coin_can_get = cursor.getInt(cursor.getColumnIndex("u_cls_coin_can_get"));
                mContentValues.put("u_cls_total_times", cursor.getInt(cursor.getColumnIndex("u_cls_total_times")) + 1);
                mContentValues.put("u_cls_total_time", endTime - startTime + cursor.getInt(cursor.getColumnIndex("u_cls_total_time")));
                mContentValues.put("u_cls_coin_can_get", Math.max((int) (u_cls_coin_can_get * wrongRate), 3));
                // Experience for an existing class is 50 per play (counting this one) plus 1000
                // plus 10 per minute of duration. For example, 3 earlier plays and duration 120000
                // ms give 4*50+1000+10*2=1220. Results above 2500 are capped before being stored
                // as both the unlock and current experience.
                int u_cls_current_total_exp = (int) ((int) mContentValues.get("u_cls_total_times") * 50 + 1000 + 10 * (duration / 60f / 1000f));

                if (u_cls_current_total_exp > 2500) {
                    u_cls_current_total_exp = 2500;
                }
                mContentValues.put("u_cls_unlock_exp", u_cls_current_total_exp);
                mContentValues.put("u_cls_max_exp", 3200);
                mContentValues.put("u_cls_is_comp", 1);
                mContentValues.put("u_cls_current_total_exp", u_cls_current_total_exp);
                mContentValues.put("u_cls_id", classId);
                contentResolver.update(Uri.parse("content://com.elrotro.story.huawei.provider/update_class"), mContentValues, "uid = ? AND u_cls_id = ?", new String[]{uid, classId});
            } else {
                mContentValues.put("uid", uid);
                mContentValues.put("u_cls_id", classId);
                mContentValues.put("u_cls_is_comp", 1);
                mContentValues.put("u_cls_score_avg", score);
                mContentValues.put("u_cls_total_times", 1);
                mContentValues.put("u_cls_total_time", endTime - startTime);
                mContentValues.put("u_cls_coin_can_get", Math.max((int) (score * wrongRate), 3));
                // The first class record uses the elapsed time instead of duration. For example, 1
                // play and 300000 ms elapsed give 50+10*300000/1000/60+1000=1100. Only the unlock
                // experience is capped at 2500 here; the current experience is stored uncapped.
                int u_cls_current_total_exp = (int) (50 * (int) mContentValues.get("u_cls_total_times") + 10 * (long) mContentValues.get("u_cls_total_time") / 1000 / 60 + 1000);
                if (u_cls_current_total_exp <= 2500) {
                    mContentValues.put("u_cls_unlock_exp", u_cls_current_total_exp);
                } else {
                    mContentValues.put("u_cls_unlock_exp", 2500);
                }
                mContentValues.put("u_cls_max_exp", 3200);
                mContentValues.put("u_cls_current_total_exp", u_cls_current_total_exp);
                contentResolver.insert(Uri.parse("content://com.elrotro.story.huawei.provider/update_class"), mContentValues);
            }
            CursorUtils.close(cursor);
            mContentValues.clear();

            //学习章节记录
            mContentValues.put("uid", uid);
            mContentValues.put("u_cls_id", classId);
            mContentValues.put("u_ch_id", "ch1");
            mContentValues.put("u_be_start_time", startTime);
            mContentValues.put("u_be_end_time", System.currentTimeMillis());
            mContentValues.put("u_be_ch_is_exist", 0);
            mContentValues.put("u_ch_score", score);
            mContentValues.put("u_ch_wrong_times", 0);
            // The chapter history record stores the coin value now in the chapter row, after this
            // completion's reduction.
            mContentValues.put("u_ch_coin", coin);
            contentResolver.insert(Uri.parse("content://com.elrotro.story.huawei.provider/rec_ch"), mContentValues);

            //学习课程记录
            mContentValues.clear();
            mContentValues.put("uid", uid);
            mContentValues.put("u_cls_id", classId);

            mContentValues.put("u_be_start_time", startTime);
            mContentValues.put("u_be_end_time", System.currentTimeMillis());
            mContentValues.put("u_cls_study_time", endTime - startTime);
            // The class history stores the same elapsed milliseconds that were added to the
            // totals.
            contentResolver.insert(Uri.parse("content://com.elrotro.story.huawei.provider/rec_class"), mContentValues);

            mContentValues.clear();
            mContentValues.put("uid", uid);
            mContentValues.put("u_cls_id", classId);
            mContentValues.put("u_ch_id", "ch1");
            mContentValues.put("u_time", System.currentTimeMillis());
            // The coins earned are taken as the difference between the previous and the reduced
            // amount, coin/0.9 - coin, floored at 3. For example, 90 gives 100-90=10, while 9
            // gives about 1, which becomes 3.
            mContentValues.put("u_ch_coin", Math.max((int) (coin / wrongRate - coin), 3));
            contentResolver.insert(Uri.parse("content://com.elrotro.story.huawei.provider/ch_coin"), mContentValues);
        } finally {
            CursorUtils.close(cursor);
        }

    }


    @Override
    public boolean isOfficial() {
        return true;
    }

    @Override
    public void openBrowser(Application app, String file) {
        // Any failure to start a viewer for the given string, such as no app handling it, is only
        // printed.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(file));
            ((AndroidLauncher) Gdx.app).startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openWebUrl(final Application app, final String url) {
        if (app == null || !(app instanceof Activity)) return;
        ((Activity) app).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The URL also gets the shared user parameters and opens in the in-app message
                    // center page. Any failure is only printed.
                    Uri uri = Uri.parse(url);
                    uri = appendUserParams(uri);
                    MessageCenterActivity.launcher((Activity) app, uri.toString(), MessageCenterActivity.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void logEvent(final Application application, final String eventId, final Map<String, String> map) {
        // Events are sent to the analytics agent only from an Activity and only with a non-empty
        // id; a null map sends the event without attributes.
        if (application == null || !(application instanceof Activity)) return;
        if (eventId == null || eventId.length() == 0) return;
        if (map != null) {
            MobclickAgent.onEvent((Activity) application, eventId, map);
        } else {
            MobclickAgent.onEvent((Activity) application, eventId);
        }

    }

    @Override
    public boolean isUpdateRequired(Application application) {
        return AppUtils.isPackageValid(MGardenApplication.instance);
    }

    @Override
    public boolean tryOpen(Application application) {
        // Returns true even when nothing is started, so the caller cannot tell whether login
        // began.
        if (application == null || !(application instanceof Activity)) return true;
        ((Activity) application).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final IWXAPI api = WXAPIFactory.createWXAPI(activity, AppUtils.getWxAppId(MGardenApplication.instance));
                // WeChat must be installed and report a support level of at least the threshold
                // below; otherwise a toast explains the failure and login stops.
                if (!api.isWXAppInstalled()) {
                    ToastHelper.showToast("登录失败：未安装微信");
                    return;
                }

                if (api.getWXAppSupportAPI() < 570425345) {
                    ToastHelper.showToast("登录失败：当前微信版本不支持第三方登录");
                    return;
                }
                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);

                // Results arrive through ShareSDK callbacks. Success is only logged, and errors
                // and cancellation only show a toast, so nothing is returned to the game.
                wechat.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        Logger.i("微信登录--->" + hashMap);
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        ToastHelper.showToast("登录失败：" + throwable.getMessage());
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        ToastHelper.showToast("取消登录");
                    }
                });

                // showUser with null asks ShareSDK to authorize and fetch the current user's
                // profile.
                wechat.showUser(null);
            }
        });
        return true;
    }


    @Override
    public boolean requestResult(final Application app, final PlatformBridge.Callback callback) {
        // Needs the concrete launcher because sign-in is implemented there; returns false for any
        // other caller so the game can react.
        if (app == null || !(app instanceof AndroidLauncher)) return false;
        ((AndroidLauncher) app).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((AndroidLauncher) app).signInHuawei(callback);
            }
        });
        return true;
    }

    @Override
    public boolean isOemChannel() {
        return false;
    }

    @Override
    public void onCouponClaimed(final Application app) {
        if (app == null || !(app instanceof Activity)) return;
        ((Activity) app).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse("http://www.app-host.example/market/CourseCenter/html/coupon.html");
                Uri url = appendUserParams(uri);
                if (url != null) {
                    MessageCenterActivity.launcher((Activity) app, url.toString(), MessageCenterActivity.class);
                }
            }
        });
    }

    @Override
    public void dispose() {

    }

    /**
     * Returns the free space on the primary external storage in whole megabytes (1048576 bytes
     * each), rounded down.
     */
    @Override
    public int getFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        int availableCount;
        // getAvailableBytes exists from API 18. Older levels multiply block size by free blocks in
        // long arithmetic, so the product does not overflow int before dividing.
        if (Build.VERSION.SDK_INT >= 18) {
            availableCount = (int) (stat.getAvailableBytes() / 1048576);
        } else {
            availableCount = (int) ((long) stat.getBlockSize() * (long) stat.getAvailableBlocks() / 1048576);
        }
        return availableCount;
    }

    @Override
    public String getServerUrl() {
        return "http://www.app-host.example:80/";
    }

    /**
     * Asks the update SDK for a newer version and shows an upgrade dialog when one exists. When
     * showToast is true, the start of the check and the up-to-date result are shown as toasts.
     * Exceptions from the check are ignored.
     */
    @Override
    public void checkUpdate(final Application app, final boolean showToast) {
        if (app == null || !(app instanceof Activity)) return;
        ((Activity) app).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showToast) {
                    ToastHelper.showToast("检查版本更新...");
                }
                final Context context = (Context) app;
                try {
                    AIUpdateSDK.updateCheck(context, new CheckUpdateCallback() {
                        @Override
                        public void onCheckUpdateCallback(final UpdateInfo info) {
                            if (info != null) {
                                // The dialog title shows the new version and its formatted size;
                                // the change log is rendered from HTML.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                                builder.setTitle("升级通知[" + info.getVersion() + ", " + SizeFormatter.formatSize(info.getSize()) + "]")
                                        .setMessage(Html.fromHtml(info.getChangeLog()))
                                        .setPositiveButton("智能升级", null)
                                        .setCancelable(!info.isForceUpdate())
                                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                            @Override
                                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                // Consumes the back key, so back never closes the
                                                // dialog, even when it is cancelable.
                                                return keyCode == KeyEvent.KEYCODE_BACK;
                                            }
                                        });
                                if (!info.isForceUpdate()) {
                                    builder.setNegativeButton("暂不升级", null);
                                }
                                AlertDialog dialog = builder.show();
                                // The positive click handler is set after show() instead of
                                // through the builder, so tapping it starts the download without
                                // closing the dialog.
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AIUpdateSDK.updateDownload(context);
                                    }
                                });
                            } else if (showToast) {
                                ToastHelper.showToast("已是最新版本，无需更新");
                            }
                        }

                    });
                } catch (Exception ignore) {
                }
            }
        });

    }

    @Override
    public boolean isH5(Application application) {
        if (!MGardenApplication.instance.getPackageName().contains(".rz") && !MGardenApplication.instance.getPackageName().contains(".en")) {
        }
        // Always returns false; the package-name check above has no effect.
        return false;
    }

    /**
     * Removes any stored QQ and WeChat authorizations, then, when sharing is enabled and the
     * caller is the launcher, refreshes the launcher's own login. Always returns true.
     */
    @Override
    public boolean startSync(Application application) {
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        if (qq != null && qq.isAuthValid()) {
            qq.removeAccount(true);
        }
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        if (wechat != null && wechat.isAuthValid()) {
            wechat.removeAccount(true);
        }
        if (application != null && application instanceof AndroidLauncher && isShareEnabled(application)) {
            ((AndroidLauncher) application).refreshHuaweiLogin();
        }
        return true;
    }

    /**
     * Starts whatever activity handles the custom launcher action, passing the user's uid and
     * token when logged in, plus host, channel and version code. Returns false only when the
     * caller is not an Activity.
     */
    @Override
    public boolean openGuide(final Application app) {
        if (app == null || !(app instanceof Activity)) return false;
        ((Activity) app).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent();
                intent.setAction("com.elrotro.story.launcher");
                if (UserInfo.get() != null) {
                    intent.putExtra("uid", UserInfo.get().getUid());
                    intent.putExtra("token", UserInfo.get().getToken());
                }
                intent.putExtra("host", "http://www.app-host.example:80/");
                intent.putExtra("channel", channel);
                intent.putExtra("versionCode", 68);
                ((Activity) app).startActivity(intent);
            }
        });
        return true;
    }

    /**
     * Asks for the missing runtime permissions once per installation. The "isFirstPermission" flag
     * is set before the request, and even on levels below 23 where nothing is asked, so it never
     * runs again either way.
     */
    @Override
    public boolean initSdk(final Application app) {
        // marshmallow
        if (app != null && app instanceof Activity) {
            if (!PrefsUtils.getBoolean(MGardenApplication.instance, "isFirstPermission", false)) {
                PrefsUtils.putBoolean(MGardenApplication.instance, "isFirstPermission", true);
                ((Activity) app).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= 23) {


                            // Only permissions that the package declares and that also appear in
                            // PermissionList.permissions are considered; others are never
                            // requested here.
                            Set<String> requestedPermission = new HashSet<>();
                            //APP请求过的本来在加载的时候就需要使用的权限集合
                            try {
                                PackageInfo packageInfo = MGardenApplication.instance.getPackageManager().getPackageInfo("com.elrotro.story.huawei", PackageManager.GET_PERMISSIONS);
                                String[] manifestPermission = packageInfo.requestedPermissions;
                                for (String mp : manifestPermission) {
                                    if (PermissionList.permissions.contains(mp)) {
                                        requestedPermission.add(mp);
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            Set<String> requestedPermissions = new HashSet<>();
                            for (String permission : requestedPermission) {
                                // Already granted permissions are removed, so the system dialog
                                // only lists missing ones; when none are missing, no request is
                                // made.
                                if (ContextCompat.checkSelfPermission(MGardenApplication.instance, permission) != PackageManager.PERMISSION_GRANTED) {
                                    requestedPermissions.add(permission);
                                }
                            }

                            if (requestedPermissions.size() > 0) {
                                Object[] objects = requestedPermissions.toArray();
                                final String[] requestPermissions = new String[objects.length];
                                for (int i = 0; i < objects.length; i++) {
                                    // Converts the Object[] from toArray into the String[] that
                                    // requestPermissions needs.
                                    requestPermissions[i] = "" + objects[i];
                                }
                                // Request code 1; the result is delivered to the Activity's
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions((Activity) app, requestPermissions, 1);
                            }
                        }
                    }
                });
            }
        }
        return true;
    }

    @Override
    public boolean isShareEnabled(Application application) {
        // The literal package string never contains ".bk", so this returns true unless
        // AppUtils.isDebug reports a debug build.
        if (!AppUtils.isDebug(MGardenApplication.instance) && !"com.elrotro.story.huawei".contains(".bk")) {
            return true;
        }
        return false;
    }

    @Override
    public void setToken(final Application app, final String token) {
        if (app == null || !(app instanceof AndroidLauncher)) return;
        ((AndroidLauncher) app).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The token argument is parsed as a URI, given the shared user parameters and
                    // opened in ShareActivity; failures are only printed.
                    Uri url = appendUserParams(Uri.parse(token));
                    Intent intent = new Intent(((Context) app), ShareActivity.class);
                    intent.putExtra("url", url.toString());
                    ((AndroidLauncher) app).startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Converts a ShareResult into the parameter map that the launcher's shareContent expects, on
     * the UI thread. Empty or missing fields are left out of the map.
     */
    @Override
    public void share(final Application app, final ShareResult shareResult) {
        if (app == null || !(app instanceof AndroidLauncher)) return;
        ((AndroidLauncher) app).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> map = new HashMap<>();
                int shareType = 1;

                // 将分享结果的类型映射为分享平台编号
                if (3 != shareResult.getShareType()) {
                    if (1 == shareResult.getShareType()) {
                        shareType = 4;
                    } else if (2 == shareResult.getShareType()) {
                        shareType = 2;
                    } else if (4 == shareResult.getShareType()) {
                        shareType = 7;
                    } else if (6 == shareResult.getShareType()) {
                        shareType = 6;
                    } else if (7 == shareResult.getShareType()) {
                        shareType = 8;
                    } else if (8 == shareResult.getShareType()) {
                        shareType = 9;
                    } else if (9 == shareResult.getShareType()) {
                        shareType = 10;
                    } else if (10 == shareResult.getShareType()) {
                        shareType = 11;
                    } else {
                        shareType = 4;
                    }
                }

                map.put("shareType", shareType);
                if (!TextUtils.isEmpty(shareResult.getShareUrl())) {
                    map.put("url", shareResult.getShareUrl());
                }
                if (!TextUtils.isEmpty(shareResult.getTitle())) {
                    map.put("title", shareResult.getTitle());
                }

                if (!TextUtils.isEmpty(shareResult.getContent())) {
                    map.put("text", shareResult.getContent());
                }

                // imageUrl carries the first image; imageArray below carries all images as an
                // Object[] in list order.
                if (shareResult.getImgs() != null && shareResult.getImgs().size() != 0) {
                    map.put("imageUrl", shareResult.getImgs().get(0));
                }


                if (shareResult.getImgs() != null && shareResult.getImgs().size() != 0) {
                    map.put("imageArray", shareResult.getImgs().toArray());
                }
                ((AndroidLauncher) app).shareContent(map, shareResult);
            }
        });
    }


}
