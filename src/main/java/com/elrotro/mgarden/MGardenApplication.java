/*
 * Sets up process-wide state when the app starts and unpacks bundled lesson presets. onCreate
 * stores the static instance. Only in the process whose name matches the package string does it
 * start HMS, link pause/resume broadcasts to a ChangeNotifier observer, start Fresco, launch
 * unpackPresets, start location when allowed and queue an activation job; the rest runs in every
 * process. unpackPresets reads preset/preset.xml and calls unzip for each key to extract an asset
 * zip under the external files dir. It records the entry's JSON in SharedPreferences, so a later
 * start re-extracts only when zip_version grows. logout clears the token from three stores.
 */
package com.elrotro.mgarden;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.huawei.android.hms.agent.HMSAgent;
import com.mob.MobSDK;
import com.elrotro.mgarden.huaweipush.HuaweiPushClient;
import com.elrotro.mgarden.sync.ActivateJob;
import com.elrotro.mgarden.sync.DataChangeJobManager;
import com.elrotro.mgarden.utils.AppUtils;
import com.elrotro.mgarden.utils.AsyncTaskHelper;
import com.elrotro.mgarden.utils.DeviceIdUtils;
import com.elrotro.mgarden.utils.GzipUtils;
import com.elrotro.mgarden.utils.LocationUtils;
import com.elrotro.mgarden.utils.PermissionList;
import com.elrotro.mgarden.utils.PrefsUtils;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.classdata.FileUtil;
import com.elrotro.mgarden.utils.classdata.PresetLoader;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.ChangeNotifier;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MGardenApplication extends MultiDexApplication {

    /**
     * Assigned right after super.onCreate, so code that runs later in this process can reach the
     * Application through it; it is null before that.
     */
    public static MGardenApplication instance;
    /**
     * Starts as an empty string and is filled from AppUtils.getCurrentInputMethod in onCreate. The
     * INPUT_METHOD_CHANGED receiver refreshes it, so it follows keyboard switches while the
     * process lives.
     */
    public static String DEFAULT_INPUT_METHOD_NAME ="";
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MobclickAgent.setDebugMode(false);
        // Application.onCreate runs once in every process of the app. Only the process named
        // "com.elrotro.story.huawei" gets HMS, the pause/resume receivers, presets, location and
        // sync jobs.
        if(TextUtils.equals("com.elrotro.story.huawei", AppUtils.getProcessName(this))) {
            HMSAgent.init(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.elrotro.story.huawei.pause");
            intentFilter.addAction("com.elrotro.story.huawei.resume");
            // Turns ChangeNotifier updates into "com.elrotro.story.huawei.video" broadcasts. Only
            // "0" and "1" map to a videoType; other values and null are ignored. The value is
            // compared as text, so an Integer 0 and a String "0" both match.
            final Observer observer = new Observer() {

                @Override
                public void update(Observable observable, Object o) {
                    if (observable instanceof ChangeNotifier) {
                        if (o != null) {
                            if ("0".equalsIgnoreCase(o + "")) {
                                Intent mIntent = new Intent("com.elrotro.story.huawei.video");
                                mIntent.putExtra("videoType", 0);
                                sendBroadcast(mIntent);
                            } else if ("1".equalsIgnoreCase(o + "")) {
                                Intent mIntent = new Intent("com.elrotro.story.huawei.video");
                                mIntent.putExtra("videoType", 1);
                                sendBroadcast(mIntent);
                            }
                        }
                    }
                }
            };
            // Pause detaches the observer and resume attaches it again, so video broadcasts go out
            // only between a resume and the next pause. Both branches do nothing while Gdx.app is
            // null.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.elrotro.story.huawei.pause".equalsIgnoreCase(intent.getAction())) {
                        if (Gdx.app != null) {
                            ChangeNotifier.getInstance(Gdx.app).pause();
                            ChangeNotifier.getInstance(Gdx.app).deleteObserver(observer);
                        }
                    } else if ("com.elrotro.story.huawei.resume".equalsIgnoreCase(intent.getAction())) {
                        if (Gdx.app != null) {
                            ChangeNotifier.getInstance(Gdx.app).resume();
                            ChangeNotifier.getInstance(Gdx.app).addObserver(observer);
                        }
                    }

                }
            }, intentFilter);
            // The adapter added by initLogger rejects every priority, so Logger output is silent
            // in this process.
            initLogger("MT");
            Fresco.initialize(this);
            // Returns at once, and extraction runs on AsyncTaskHelper.executor, so the files may
            // not exist yet when onCreate returns. PresetLoader.finished turns true once the task
            // ends, whether or not it succeeded.
            unpackPresets(getApplicationContext());

            HuaweiPushClient.getInstance(getApplicationContext());
            if ("huaweiSt".startsWith("xiaomi")) {
            }
            // From API 23 location is a runtime permission, so locating starts only if
            // ACCESS_FINE_LOCATION is already granted. Below 23 the install-time grant is enough.
            if (Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    LocationUtils.startLocating(getApplicationContext());
                }
            } else {
                LocationUtils.startLocating(getApplicationContext());
            }

           // The new object is not stored.
           new DeviceIdUtils(getApplicationContext());
           DataChangeJobManager.getInstance(getApplicationContext());

            // The "activate" flag defaults to false, so every start queues one ActivateJob until
            // something sets the flag to true.
            if (!PrefsUtils.getBoolean(getApplicationContext(), "activate", false)) {
                //未激活
                DataChangeJobManager.getInstance(getApplicationContext()).addJobInBackground(new ActivateJob());
            }
        }
            // Runs in every process, outside the process-name check.
            MobSDK.init(this);
        // Only logs which requested permissions are in the dangerous list. It throws
        // NameNotFoundException if "com.elrotro.story.huawei" is not an installed package name.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    "com.elrotro.story.huawei", PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            for (String string : requestedPermissions) {
                // 判断是否属于危险权限
                if (PermissionList.dangerousPermissions.contains(string)) {
                    System.out.println("动态配置的权限：" + string);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        DEFAULT_INPUT_METHOD_NAME = AppUtils.getCurrentInputMethod(getApplicationContext());
        // Reads the current input method again each time the system broadcasts an input method
        // change.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DEFAULT_INPUT_METHOD_NAME = AppUtils.getCurrentInputMethod(getApplicationContext());
            }
        }, new IntentFilter("android.intent.action.INPUT_METHOD_CHANGED"));
        installLeakCanary();
    }

    /**
     * In the LeakCanary analyzer process it installs nothing and returns RefWatcher.DISABLED. In
     * any other process it installs LeakCanary and returns its watcher, which onCreate ignores.
     */
    protected RefWatcher installLeakCanary(){
        return LeakCanary.isInAnalyzerProcess(this) ? RefWatcher.DISABLED
                : LeakCanary.install(this);
    }

    /**
     * Builds a pretty-format strategy with thread info and the given tag. The adapter's isLoggable
     * returns false for every priority and tag, so no message passes through it.
     */
    static void initLogger(String tag) {

        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(true)
                .tag(tag)
                .build();
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy){
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });
    }

    /**
     * Clears the login in three stores in turn: the UserInfo token, the "token" and "uid" entries
     * of the libGDX "user" preferences, then seven PrefsUtils keys. The first two steps are
     * wrapped so that a failure, such as Gdx.app being null, does not stop the later ones.
     */
    public void logout() {
        try{
            UserInfo.get().setToken(null);
        }catch (Exception e){
        }
        try {
            Preferences prefs = Gdx.app.getPreferences("user");
            prefs.remove("token");
            prefs.remove("uid");
            prefs.flush();
        }catch (Exception e){

        }
        PrefsUtils.remove(this, "SP_TOKEN_KEY");
        PrefsUtils.remove(this, "SP_UID_KEY");
        PrefsUtils.remove(this, "SP_KERNEL_KEY");
        PrefsUtils.remove(this, "SP_ACCOUNT_KEY");
        PrefsUtils.remove(this, "SP_AVATAR_URI_KEY");
        PrefsUtils.remove(this, "SP_BIRTHDAY_KEY");
        PrefsUtils.remove(this, "SP_NICKNAME_KEY");
    }

    /**
     * Each key in preset/preset.xml names an asset zip, and its value is gzip-compressed JSON
     * holding a zip_version. A key missing from its preferences is extracted at once. A key
     * already present is extracted again only when the bundled zip_version is higher than the
     * stored one. The preference entry is written only after unzip returns true, so a failed
     * extraction is tried again on the next start.
     */
    public static void unpackPresets(final Context context) {
        AsyncTaskHelper.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Properties prop = new Properties();
                    prop.loadFromXML(context.getAssets().open("preset"+ File.separator+"preset.xml"));
                    for (Object key : prop.keySet()) {
                        // The "common" key uses the fixed asset common.zip and the "class"
                        // preferences file. It stores the decompressed JSON, while the subject
                        // keys below store the value exactly as read from the XML.
                        if (key.equals("common")) {
                            SharedPreferences commonPref = context.getSharedPreferences("class", Context.MODE_PRIVATE);
                            String contentValue = GzipUtils.decompress(prop.getProperty("common"));

                            if (!commonPref.contains("common")) {
                                if (unzip(context, context.getAssets().open("preset"+ File.separator+"common.zip"),
                                        new File(context.getExternalFilesDir("").getAbsolutePath() + File.separator + "classes" + File.separator + key))) {
                                    commonPref.edit().putString("common", contentValue).commit();
                                }
                            } else {
                                JSONObject json = JSONObject.parseObject(contentValue);
                                int remoteVersion = json.getInteger("zip_version");
                                json = JSONObject.parseObject(commonPref.getString("common", ""));
                                int currentVersion = json.getInteger("zip_version");
                                // Example: bundled zip_version 3 against stored 2 re-extracts the
                                // zip and overwrites the entry; an equal or lower version leaves
                                // both files and entry as they are.
                                if (remoteVersion > currentVersion) {
                                    if (unzip(context, context.getAssets().open("preset"+ File.separator+"common.zip"),
                                            new File(context.getExternalFilesDir("").getAbsolutePath() + File.separator + "classes" + File.separator + key))) {
                                        commonPref.edit().putString("common", contentValue).commit();
                                    }
                                }
                            }
                        } else {
                            // Keys that match none of the markers fall back to RZ. The checks run
                            // in order, so a key containing both l00en and l00ma is filed under
                            // EN.
                            ClassManager.Subject subject = ClassManager.Subject.RZ;
                            if (("" + key).contains("l00en")) {
                                subject = ClassManager.Subject.EN;
                            }else if (("" + key).contains("l00lo")) {
                                subject = ClassManager.Subject.LO;
                            }else if (("" + key).contains("l00rz")) {
                                subject = ClassManager.Subject.RZ;
                            }else if (("" + key).contains("l00ma")) {
                                subject = ClassManager.Subject.MA;
                            }else if (("" + key).contains("l00py")) {
                                subject = ClassManager.Subject.PINYIN;
                            }
                            // Each subject gets its own preferences file named class_ plus the
                            // enum name, for example class_EN.
                            SharedPreferences classPref = context.getSharedPreferences("class_" + subject.name(), Context.MODE_PRIVATE);
                            if (!classPref.contains("" + key)) {
                                if (unzip(context, context.getAssets().open("preset"+ File.separator + key+".zip"), new File(context.getExternalFilesDir("").getAbsolutePath() + File.separator + "classes"+ File.separator + key))) {
                                    classPref.edit().putString("" + key, prop.getProperty("" + key)).commit();
                                }
                            } else {
                                String value = classPref.getString("" + key, "");
                                // 不含'{'的缓存值为压缩后的内容
                                boolean isZipCache = true;
                                for (char c : value.toCharArray()) {
                                    if ('{' == c) {
                                        isZipCache = false;
                                        break;
                                    }
                                }
                                String remoteContentValue = prop.getProperty("" + key);
                                String remoteInfo = GzipUtils.decompress(remoteContentValue);
                                JSONObject json = JSONObject.parseObject(remoteInfo);
                                int remoteVersion = json.getInteger("zip_version");
                                if (isZipCache) {
                                    value = GzipUtils.decompress(value);
                                }
                                json = JSONObject.parseObject(value);
                                int currentVersion = json.getInteger("zip_version");
                                // The same rule as for "common": only a strictly higher bundled
                                // version triggers a fresh extraction.
                                if (remoteVersion > currentVersion) {
                                    if (unzip(context, context.getAssets().open("preset"+ File.separator +key+".zip"),
                                           new File(context.getExternalFilesDir("").getAbsolutePath() + File.separator + "classes"+ File.separator + key))) {
                                        classPref.edit().putString("" + key, prop.getProperty("" + key)).commit();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    MobclickAgent.reportError(context, e);
                } finally {
                    // Set in finally so the flag turns true even when an exception stops the loop.
                    // The exception is only reported, and keys after the failing one are not
                    // processed on this start.
                    PresetLoader.finished = true;
                }
            }
        });
    }

    /**
     * Deletes saveDir first, then writes each entry under it and renames any common-ios.dex to
     * common.dex in the same folder. Returns true only after the whole stream has been read. A
     * failed rename, a directory that cannot be created, or any exception gives false, and files
     * already written stay on disk.
     */
    public static boolean unzip(Context context, InputStream zipFile, File saveDir) {
        ZipInputStream inZip = null;
        OutputStream fos = null;
        boolean result = false;
        //删除旧文件
        FileUtil.delete(saveDir);

        // If the directory neither exists nor can be created, nothing is read and false is
        // returned.
        if (saveDir.exists() || saveDir.mkdirs()) {
            String outDirPath = saveDir.getAbsolutePath();
            try {
                inZip = new ZipInputStream(zipFile);
                ZipEntry zipEntry;
                // One 4096-byte buffer is reused for every entry. read returns -1 at the end of
                // the current entry, not the whole zip, so each inner loop copies exactly one
                // file.
                byte[] buff = new byte[4096];
                int size;
                while ((zipEntry = inZip.getNextEntry()) != null) {
                    if (!zipEntry.isDirectory()) {
                        File fileNew = new File(outDirPath + File.separator + zipEntry.getName());
                        // A file entry can come before its directory entry, or without one, so its
                        // parent folders are created here as well.
                        fileNew.getParentFile().mkdirs();
                        if (!fileNew.exists())
                            fileNew.createNewFile();
                        fos = new BufferedOutputStream(new FileOutputStream(fileNew));
                        while (-1 != (size = inZip.read(buff))) {
                            fos.write(buff, 0, size);
                        }
                        fos.flush();
                        fos.close();
                        if (fileNew.getName().equals("common-ios.dex")) {
                            if (!fileNew.renameTo(new File(fileNew.getParentFile(), "common.dex"))) {
                                MobclickAgent.reportError(context, "重命名common.dex失败!");
                                return false;
                            }
                        }
                    } else{
                        File fileNew = new File(outDirPath + File.separator + zipEntry.getName());
                        if(!fileNew.exists()&& !fileNew.mkdirs()){
                            MobclickAgent.reportError(context, "创建目录失败："+fileNew.getAbsolutePath());
                            return false;
                        }
                    }
                }
                result = true;
            } catch (Exception e) {
                MobclickAgent.reportError(context, e);
            } finally {
                if (inZip != null) {
                    try {
                        inZip.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Repeats the process check from onCreate, so HMSAgent.destroy runs only in the process
        // where HMSAgent.init ran.
        if(TextUtils.equals("com.elrotro.story.huawei", AppUtils.getProcessName(this)))
        HMSAgent.destroy();
    }

}
