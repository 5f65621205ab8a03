/*
 * Hosts a game class whose code lives in a separate dex file. onCreate reads classId, uid,
 * classPath and pyLevel from the intent or saved state, picks the dex, builds its
 * com.elrotro.market.AndroidLauncher by reflection and caches that class's lifecycle methods.
 * Resume, pause, destroy, back, touch and finish are then forwarded to the launcher instance. A
 * crash handler marks the class and chapter as completed through the content provider before the
 * default handler runs. finish reports minutes played and ends the process half a second later.
 */
package com.elrotro.mgarden.utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.widget.VideoDialog;
import com.umeng.analytics.MobclickAgent;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import android.support.v4.app.ActivityCompat;

public class GameActivity extends AndroidApplication{
    private String classId;
    private String uid;
    private String classPath;
    /**
     * The instance built from the dex; every cached Method below is invoked on it.
     */
    private Object launcher;

    /**
     * Index of the current chapter; -1 means no chapter, so the crash handler updates only the
     * class row.
     */
    int pyLevel = -1;

    private Method resumeMethod;
    private Method pauseMethod;
    private Method destroyMethod;
    private Method backPressedMethod;
    private Method touchMethod;
    private Method finishMethod;
    /**
     * Milliseconds spent resumed, summed over each onResume to onPause span and reported in
     * minutes by finish.
     */
    private long totalTime;
    private long resumeTime;

    /**
     * Watches the share provider URI registered in onCreate; a last path segment of "ok" runs
     * onSuccess, "fail" runs onFailure, and any other segment is ignored.
     */
    ContentObserver shareObserver = new ContentObserver(mainHandler){
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if(uri.getLastPathSegment().equalsIgnoreCase("ok")){
                if(onSuccess != null) onSuccess.run();
            }else if(uri.getLastPathSegment().equalsIgnoreCase("fail")){
                if(onFailure != null) onFailure.run();
            }
        }
    };

    Runnable onSuccess;
    Runnable onFailure;
    static Handler mainHandler = new Handler(Looper.myLooper());

    final Runnable requestAudioPermission = new Runnable() {
        @Override
        public void run() {
            ActivityCompat.requestPermissions(GameActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 0x112);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The final true also delivers changes to descendant URIs, which is how the "ok" and
        // "fail" segments reach shareObserver.
        getContentResolver().registerContentObserver(Uri.parse("content://com.elrotro.story.huawei.provider/share"),
                true, shareObserver);

        this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Bars reappearing changes the visibility, so immersive mode is applied again each
                // time.
                applyImmersiveMode(getWindow());
            }
        });

        getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
        getWindow().getDecorView().setBackgroundColor(0xff000000);

        // Kept so the new handler can pass the crash on afterwards.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // On a crash, mark the current class (and chapter) as completed before passing the error on
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Cursor c = null;
                try {
                    // Without both ids there is no row to mark, so only the error report in
                    // finally runs.
                    if(!TextUtils.isEmpty(classId) && !TextUtils.isEmpty(uid)){
                        ContentResolver resolver = GameActivity.this.getContentResolver();
                        c = resolver.query(Uri.parse("content://com.elrotro.story.huawei.provider/update_class"), null,
                                "uid = ? AND u_cls_id = ?", new String[] {uid,
                                        classId}, null);
                        if(c != null){
                            // Exactly one matching row is updated in place; zero or several
                            // matches fall through to inserting a full row with fixed values.
                            if(1 == c.getCount()){
                                ContentValues values = new ContentValues();
                                values.put("u_cls_is_comp",1);
                                resolver.update(Uri.parse("content://com.elrotro.story.huawei.provider/update_class"),
                                        values, "uid = ? AND u_cls_id = ?", new
                                                String[] {uid, classId});
                            } else {
                                ContentValues values = new ContentValues();
                                values.put("uid", uid);
                                values.put("u_cls_id", classId);
                                values.put("u_cls_is_comp", 1);
                                values.put("u_cls_score_avg", 100);
                                values.put("u_cls_total_times", 1);
                                values.put("u_cls_total_time", 1000);
                                values.put("u_cls_coin_can_get", 100);
                                values.put("u_cls_unlock_exp", 100);
                                values.put("u_cls_max_exp", 3200);
                                values.put("u_cls_current_total_exp", 100);
                                resolver.insert(Uri.parse("content://com.elrotro.story.huawei.provider/update_class"),
                                        values);
                            }
                        }
                        CursorUtils.close(c);
                        if(-1 != pyLevel) {
                            c = resolver.query(Uri.parse("content://com.elrotro.story.huawei.provider/update_ch"), null,
                                    "uid=? AND u_cls_id = ? AND u_ch_id = ?", new String[]{uid, classId, "ch" + (pyLevel + 1)}, null);
                            if (1 == c.getCount()) {
                                ContentValues values = new ContentValues();
                                values.put("u_ch_is_comp", 1);
                                resolver.update(Uri.parse("content://com.elrotro.story.huawei.provider/update_ch"),
                                        values,
                                        "uid=? AND u_cls_id = ? AND u_ch_id = ?", new String[]{uid, classId, "ch" + (pyLevel + 1)});
                            } else {
                                ContentValues values = new ContentValues();
                                values.put("uid", uid);
                                values.put("u_cls_id", classId);
                                values.put("u_ch_id", "ch" + (pyLevel + 1));
                                values.put("u_ch_is_comp", 1);
                                values.put("u_ch_score_highest", 100);
                                values.put("u_ch_coin_can_get", 100);
                                values.put("u_ch_total_times", 1);
                                values.put("u_ch_total_time", 1000);
                                resolver.insert(Uri.parse("content://com.elrotro.story.huawei.provider/update_ch"),
                                        values);
                            }
                        }
                        CursorUtils.close(c);
                    }
                }catch (Exception e1){
                }finally {
                    CursorUtils.close(c);
                    if(!TextUtils.isEmpty(uid)){
                        // The report message is the uid, a hash sign, then the crash message, with
                        // the crash kept as the cause.
                        MobclickAgent.reportError(MGardenApplication.instance, new Throwable(uid + "#" + e.getMessage(), e));
                    }
                }
                // Runs even when marking failed, because those exceptions are swallowed above.
                defaultHandler.uncaughtException(t, e);
            }
        });

        // A fresh start reads the intent; after recreation the bundle from onSaveInstanceState is
        // used, which holds the unextended classPath.
        if(savedInstanceState == null){
            Intent intent = getIntent();
            classId = intent.getStringExtra("classId");
            uid = intent.getStringExtra("uid");
            classPath = intent.getStringExtra("classPath");
            pyLevel = intent.getIntExtra("pyLevel", -1);
        }else{
            classId = savedInstanceState.getString("classId");
            uid = savedInstanceState.getString("uid");
            classPath = savedInstanceState.getString("classPath");
            pyLevel = savedInstanceState.getInt("pyLevel", -1);
        }

        // Only the "mypet" and "exam" classes have their own dex; every other classId loads the
        // shared common dex.
        if(!classId.equalsIgnoreCase("mypet") && !classId.equalsIgnoreCase("exam")){
            // Concatenated without a separator, so a base such as "/x/" becomes
            // "/x/common/common.dex".
            classPath += "common" + File.separator + "common.dex";
        }else{
            classPath += classId + File.separator + classId + ".dex";
        }

        try{
            Intent it = new Intent("com.elrotro.game.launcher");
            it.putExtra("SP_LAST_LAUNCH_CLASS_ID", classId);
            sendBroadcast(it);
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            ClassLoader loader = GameActivity.this.getClassLoader();
            // The app's own class loader is the parent, so the dex code can reach the app's
            // classes; optimized output goes to the cache directory.
            DexClassLoader dLoader = new DexClassLoader(classPath, getCacheDir().getAbsolutePath(), null, loader);
            Class<?> cls = dLoader.loadClass("com.elrotro.market.AndroidLauncher");
            // The first public constructor is assumed to take this activity as its only argument.
            Constructor<?> ctor = cls.getConstructors()[0];
            launcher = ctor.newInstance(GameActivity.this);
            try{
                // Enable the parser feature with mask 0x20000 only if this fastjson version defines it
                for(Feature feature : Feature.values()){
                    if(131072 == feature.mask){
                        JSON.DEFAULT_PARSER_FEATURE |= 0x20000;
                    }
                }
            }catch (Exception e){}
            // Any missing method or a load failure lands in the catch below, which logs the path
            // and finishes the activity.
            resumeMethod = cls.getDeclaredMethod("onResume");
            pauseMethod = cls.getDeclaredMethod("onPause");
            destroyMethod = cls.getDeclaredMethod("onDestroy");
            backPressedMethod = cls.getDeclaredMethod("onBackPressed");
            touchMethod = cls.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class);
            finishMethod = cls.getDeclaredMethod("finish");
        }catch (Exception e){
            Log.e("dexPath", classPath);
            e.printStackTrace();
            finish();
            return;
        }
        // Reached only when the launcher was built.
        checkAudioPermission();

    }

    private void checkAudioPermission() {
        try{
            boolean permitted = PackageManager.PERMISSION_GRANTED == getPackageManager().checkPermission(
                    Manifest.permission.RECORD_AUDIO, getPackageName());
            if(!permitted){
                // The request is delayed by 8000 ms; onDestroy removes it if the activity goes
                // away first.
                mainHandler.postDelayed(requestAudioPermission, 8000L);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("classId", classId);
        savedInstanceState.putString("uid", uid);
        // The path as handed in, before onCreate adds the dex file to it.
        savedInstanceState.putString("classPath", getIntent().getStringExtra("classPath"));
        savedInstanceState.putInt("pyLevel", pyLevel);
    }

    public void applyImmersiveMode(Window window) {
        int currentApiVersion = Build.VERSION.SDK_INT;

        int    flags = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // From API 19 sticky immersive mode is used and the low-profile flag is dropped; older
        // versions hide the bars with the plain flags.
        if(currentApiVersion >= 19){
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Failures, including a null method when onCreate did not finish loading, are only logged, so
     * lifecycle calls still continue.
     */
    private void invokeLauncher(Method method){
        try{
            method.setAccessible(true);
            method.invoke(launcher);
        }catch (Exception e){
            Log.w("invoke failed", (null == method ? "null" : method.getName()) + ": " + e.getMessage());
        }
    }
    @Override
    protected void onResume()
    {
        // Example: resumed at 10,000 ms and paused at 70,000 ms adds 60,000 ms to totalTime.
        resumeTime = System.currentTimeMillis();
        applyImmersiveMode(getWindow());
        super.onResume();
        invokeLauncher(resumeMethod);
        sendBroadcast(new Intent("com.elrotro.story.huawei.resume"));
        // The receiver is registered only while resumed and removed in onPause, so videos are only
        // shown over the visible game.
        registerReceiver(videoReceiver, new IntentFilter("com.elrotro.story.huawei.video"));
    }

    @Override
    protected void onPause()
    {
        totalTime += (System.currentTimeMillis() - resumeTime);
        super.onPause();
        invokeLauncher(pauseMethod);
        sendBroadcast(new Intent("com.elrotro.story.huawei.pause"));
        unregisterReceiver(videoReceiver);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(shareObserver);
        mainHandler.removeCallbacks(requestAudioPermission);
        invokeLauncher(destroyMethod);
        // System.exit runs only when the activity is finishing, not when it is destroyed for
        // recreation.
        if(isFinishing()) System.exit(0);
    }

    @Override
    public void onBackPressed() {
        invokeLauncher(backPressedMethod);
    }

    BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if("com.elrotro.story.huawei.video".equalsIgnoreCase(intent.getAction())){
                // Type 0 plays the attention video and type 1 the time-out video; other values,
                // including a missing extra, do nothing.
                int videoType = intent.getIntExtra("videoType", 0);
                if(0 == videoType) {
                    // The dialog is built on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoDialog v = new VideoDialog(GameActivity.this);
                            v.playVideo(Uri.parse("content://com.elrotro.story.huawei.provider/assets/videos/five_minutes_attention.mp4"));
                        }
                    });
                }else if(1 == videoType){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoDialog v = new VideoDialog(GameActivity.this);
                            v.playVideo(Uri.parse("content://com.elrotro.story.huawei.provider/assets/videos/time_out.mp4"));
                        }
                    });
                }
            }
        }
    };

    Handler watchDogHandler = null;
    /**
     * Creates the background thread and its handler once; later calls reuse them.
     */
    void startWatchDog(){
        if(watchDogHandler == null){
            HandlerThread watchDog = new HandlerThread("watchDog");
            watchDog.start();
            Looper looper = watchDog.getLooper();
            watchDogHandler = new Handler(looper);
        }
    }

    @Override
    public void finish() {
        try {
            Map<String, String> map = new HashMap<String, String>();
            // Integer division truncates, so 150,000 ms is sent as "2".
            map.put("time",""+ (totalTime/(60*1000)) );
            map.put("classId", classId);
            map.put("uid", uid);
            MobclickAgent.onEvent(MGardenApplication.instance, "open_clazz_event", map);
        }catch (Exception e){}
        invokeLauncher(finishMethod);
        super.finish();
        // The exit is posted on the watchdog thread, not on mainHandler, and runs 500 ms after
        // finishing starts.
        startWatchDog();
        watchDogHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 500);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // The launcher consumes the event by returning true; false or any exception falls
            // through to the normal dispatch.
            if ((Boolean) touchMethod.invoke(launcher, ev)) {
                return true;
            }
        } catch (Exception e){
        }
        return super.dispatchTouchEvent(ev);
    }
}
