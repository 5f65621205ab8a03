/*
 * Keeps per-subject catalogs of lessons and videos in memory, restores them from a per-user cache,
 * refreshes them from paged server fetches and writes them back to preferences. loadLessons and
 * loadVideos run on the single-thread executor. There getDownloadedList first restores the cached
 * catalog and builds a JSON list of items already on disk. ClassApi is then called page by page
 * with that list until no next page remains, after which the catalog is saved and onFinish runs.
 * updateItem keeps the per-subject class preferences and the user snapshot in step with one item.
 * The lessons and videos maps, commonInfo and lockInfo are shared state that other classes read
 * through the getters.
 */
package com.elrotro.mgarden.utils.classdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.elrotro.mgarden.utils.GzipUtils;
import com.elrotro.mgarden.utils.netutils.ClassApi;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.ClassResult.ClassInfo;
import com.elrotro.mgarden.utils.netutils.ClassResult.ClassListResult;
import com.elrotro.mgarden.utils.netutils.ClassResult.CommonInfo;
import com.elrotro.mgarden.utils.netutils.ClassResult.VideoInfo;
import com.elrotro.mgarden.utils.netutils.ClassResult.VideoListResult;
import com.elrotro.mgarden.utils.netutils.NetClient.ResultCallback;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//分科管理类
public class ClassManager {

    /**
     * Single worker thread that puts cache loading, fetch start-up, updateItem and preference
     * writes from this class into one queue, so these tasks run one at a time in the order they
     * were submitted.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();
    //单例
    private static ClassManager instance = new ClassManager();
    //分科类型
    public enum Subject{
        /**
         * A constant's type decides whether its entries live in lessons or in videos. It also
         * decides whether getDownloadedList looks for a .dex or an .mp4 file on disk. The number
         * is kept in code and repeated in subjectIds.
         */
        STORY(ContentType.lesson, 42),
        PINYIN(ContentType.lesson, 104),
        EGEN(ContentType.video, 45),
        EGZH(ContentType.video, 44),
        EN(ContentType.lesson, 101),
        MA(ContentType.lesson, 100),
        RZ(ContentType.lesson, 103),
        LO(ContentType.lesson, 102),
        SystemApp(ContentType.lesson, 211),
        CH(ContentType.video, 19),
        LI(ContentType.video, 20),
        SE(ContentType.video, 22),
        GE(ContentType.video, 27),
        HI(ContentType.video, 31)
        ;
        public ContentType type;
        /**
         * Holds the same value as this constant's entry in subjectIds, for every constant.
         */
        public int code;

        Subject(ContentType type, int code) {
            this.type = type;
            this.code = code;
        }
    }
    //内容类型
     public enum ContentType{
        /**
         * Chooses between the lesson branch and the video branch in each method that switches on
         * subject.type.
         */
        lesson, video
    }

    //分科id
    private HashMap<Subject, Integer> subjectIds = new HashMap<>();
    //分科课内容
    private HashMap<Subject, HashMap<String, ClassInfo>> lessons = new HashMap<>();
    //分科视频内容
    private HashMap<Subject, HashMap<String, VideoInfo>> videos = new HashMap<>();

    //应用组件内容
    private CommonInfo commonInfo;
    //锁定信息
    private String lockInfo;

    /**
     * Root folder for downloaded content. An item with id X is expected at classesDir/X/X.dex for
     * lessons or classesDir/X/X.mp4 for videos, and the common component at
     * classesDir/common/common.dex. The value is computed once when the class loads, so AppInfo's
     * platform must be available before ClassManager is first used.
     */
    private static final String classesDir = AppInfo.getPlatform().getRootPath() + "classes" + File.separator;

    /**
     * Runs during static initialisation through instance, before classesDir is assigned, so this
     * constructor must not read classesDir, which is still null at that point.
     */
    public ClassManager(){
        // Subject number passed to ClassApi.fetchClassList and fetchVideoList. Each value matches
        // the constant's code field.
        subjectIds.put(Subject.MA, 100);
        subjectIds.put(Subject.EN, 101);
        subjectIds.put(Subject.LO, 102);
        subjectIds.put(Subject.RZ, 103);
        subjectIds.put(Subject.CH, 19);
        subjectIds.put(Subject.LI, 20);
        subjectIds.put(Subject.SE, 22);
        subjectIds.put(Subject.GE, 27);
        subjectIds.put(Subject.HI, 31);
        subjectIds.put(Subject.EGEN, 45);
        subjectIds.put(Subject.EGZH, 44);
        subjectIds.put(Subject.PINYIN, 104);
        subjectIds.put(Subject.SystemApp, 211);
        subjectIds.put(Subject.STORY, 42);
        // Creates one empty map per subject under its content type. As a result getLessons returns
        // non-null only for lesson subjects, and getVideos only for video subjects.
        for(Subject sb : Subject.values()){
             if (sb.type == ContentType.lesson){
                 lessons.put(sb, new HashMap<String, ClassInfo>());
             }
             else if (sb.type == ContentType.video){
                 videos.put(sb, new HashMap<String, VideoInfo>());
             }
        }
    }

    /**
     * Every caller gets the same instance, created when the class is loaded.
     */
    public static ClassManager getInstance(){
        return instance;
    }

    //加载某分科课内容
    public void loadLessons(final Subject subject, final Runnable onFinish){
        // The whole load runs on the executor, so it waits behind any pending updateItem or save
        // task and sees what those tasks wrote.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Restores the cached catalog into lessons and builds the downloaded-items JSON,
                // which is null when nothing is on disk. This has to finish before the fetch
                // starts, because the list is sent with every page request.
                final String downloadedList = getDownloadedList(subject);
                // onFinish is posted to the render thread as soon as the cached catalog is in
                // place. It runs again when the fetch completes or fails, so it can run twice per
                // load, and only once when no user is logged in.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if(onFinish != null){
                            Gdx.app.log("classManager", "调用onFinish.run");
                            onFinish.run();
                        }
                    }
                });
                // One callback object serves every page. When a next page exists it passes itself
                // to the next fetch, so all pages add to the same map.
                ResultCallback o = new ResultCallback(false) {
                    @Override
                    public void success(NetResult result) {
                        handleClassList((ClassListResult) result);
                    }

                    public void handleClassList(ClassListResult result) {
                        List<ClassResult.ClassInfo> infos = result.getList();
                        for (ClassResult.ClassInfo info : infos) {
                            String class_id = lastSegment(info.getPkg_name());
                            // These four ids, compared without regard to case, are forced to
                            // is_pay 1 before being stored, whatever the server sent.
                            if (class_id.toLowerCase().equalsIgnoreCase("l00ma013") || class_id.toLowerCase().equalsIgnoreCase("l00ma025")
                                    || class_id.toLowerCase().equalsIgnoreCase("l00lo013") || class_id.toLowerCase().equalsIgnoreCase("l00lo025")) {
                                info.setIs_pay(1);
                            }
                            // Entries are keyed by the last dot segment of the package name:
                            // pkg_name a.b.l00ma013 gives key l00ma013. A later page or a later
                            // refresh with the same key replaces the earlier entry.
                            getLessons(subject).put(class_id, info);
                        }
                        ClassResult.PageInfo pageInfo = result.getPage();
                        if (pageInfo.isHasNextPage()) {
                            // Example: page 1 reports a next page, so page 2 is fetched with the
                            // same downloadedList and this callback. When a page reports no next
                            // page, the else branch finishes the load.
                            ClassApi.fetchClassList(UserInfo.get().getUid(), UserInfo.get().getToken(), subjectIds.get(subject), pageInfo.getCurrentPage() + 1, downloadedList, this);
                        } else {
                            // Only the final page's first common entry and its lock string are
                            // kept. lockInfo is the fallback LockBits.loadLockBytes uses when no
                            // per-class lock is cached.
                            commonInfo = result.getCommon().get(0);
                            lockInfo = result.getClassLockInfo();
                            // Saving is queued on the executor rather than done inside the
                            // callback. The snapshot key is the subject name plus the uid (for
                            // example MA followed by the uid), the same key getDownloadedList
                            // reads.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Preferences prefs = Prefs.getUserPrefs();
                                        prefs.putString(subject.name()+UserInfo.get().getUid(), GzipUtils.compress(JSONObject.toJSONString(getLessons(subject))));
                                        prefs.flush();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // onFinish runs right after the save is queued, so the snapshot may
                            // not be flushed yet when it runs.
                            if (onFinish != null) {
                                onFinish.run();
                            }
                        }
                    }

                    @Override
                    public void fail(NetResult err) {

                        // On failure, whatever the cache and earlier pages put into the map stays
                        // there, and onFinish still runs.
                        if (onFinish != null) {
                            onFinish.run();
                        }
                    }
                };

                // Without a logged-in user no request is made, leaving only the restored cached
                // catalog and the onFinish already posted.
                if (UserInfo.get() != null) {
                    ClassApi.fetchClassList(UserInfo.get().getUid(), UserInfo.get().getToken(), subjectIds.get(subject), 1, downloadedList, o);
                }

            }
        });
    }

    //加载某分科视频内容
    public void loadVideos(final Subject subject, final Runnable onFinish){
        // Same flow as loadLessons, applied to video subjects, with three differences. onFinish is
        // not posted after the cache load, so it runs once, when the fetch ends or fails, and
        // never if no user is logged in. No common or lock info is taken from the result.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String downloadedList = getDownloadedList(subject);
                ResultCallback o = new ResultCallback(false) {
                    @Override
                    public void success(NetResult result) {
                        handleVideoList((VideoListResult) result);
                    }

                    public void handleVideoList(VideoListResult result) {
                        final List<VideoInfo> infos = result.getList();
                        for (VideoInfo info : infos) {
                            String className = lastSegment(info.getPkg_name());
                            // Uses the same key scheme as lessons, the last segment of the package
                            // name.
                            getVideos(subject).put(className, info);
                        }
                        ClassResult.PageInfo pageInfo = result.getPage();
                        if (pageInfo.isHasNextPage()) {
                            ClassApi.fetchVideoList(UserInfo.get().getUid(), UserInfo.get().getToken(), subjectIds.get(subject), pageInfo.getCurrentPage() + 1, downloadedList, this);
                        } else {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Preferences prefs = Prefs.getUserPrefs();
                                        prefs.putString(subject.name() + UserInfo.get().getUid(), GzipUtils.compress(JSONObject.toJSONString(getVideos(subject))));
                                        prefs.flush();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            if (onFinish != null) {
                                onFinish.run();
                            }
                        }
                    }

                    @Override
                    public void fail(NetResult err) {
                        Gdx.app.log("getClassList failed :", err.getDescription());
                        if (onFinish != null) {
                            onFinish.run();
                        }
                    }
                };
                if (null != UserInfo.get()) {
                    ClassApi.fetchVideoList(UserInfo.get().getUid(), UserInfo.get().getToken(), subjectIds.get(subject), 1, downloadedList, o);
                }

            }
        });

    }

    //更新课或视频信息
    public void updateItem(final Subject subject, final String classId, final boolean removeFlag){
        // Queued on the executor so it stays in order with loads and saves. When classId is in
        // memory, its entry in the subject's class preferences is removed if removeFlag is set, or
        // otherwise rewritten as compressed JSON.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String itemStr = null;
                //更新已下载的课内容
                Preferences prefs= Prefs.getClassPrefs(subject);
                if(subject.type == ContentType.lesson){
                    ClassInfo info = getLessons(subject).get(classId);
                    // An id missing from the map leaves the class preferences untouched.
                    if(info != null){
                        if(removeFlag) {
                            prefs.remove(classId);
                        }else {
                            //压缩数据
                            try {
                                itemStr = JSON.toJSONString(info);
                                prefs.putString(classId, GzipUtils.compress(itemStr));
                            } catch (IOException e1) {
                                // Falls back to uncompressed JSON. Readers accept both forms,
                                // because they only decompress values that start with H4s.
                                prefs.putString(classId, JSON.toJSONString(info));
                            }
                        }
                        prefs.flush();
                    }
                    // Runs whether or not the item was found, and rewrites the full subject map
                    // under the subject name plus the uid.
                    try {
                        Preferences userPrefs = Prefs.getUserPrefs();
                        userPrefs.putString(subject.name()+UserInfo.get().getUid(), GzipUtils.compress(JSONObject.toJSONString(getLessons(subject))));
                        userPrefs.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if(subject.type == ContentType.video){
                    // The video branch mirrors the lesson branch, using the videos map.
                    VideoInfo info = getVideos(subject).get(classId);
                    if(info != null){
                        if(removeFlag) {
                            prefs.remove(classId);
                        }else {
                            try {
                                itemStr = JSON.toJSONString(info);
                                prefs.putString(classId, GzipUtils.compress(itemStr));
                            } catch (IOException e1) {
                                prefs.putString(classId, JSON.toJSONString(info));
                            }
                        }
                        prefs.flush();
                    }
                    try {
                        Preferences userPrefs = Prefs.getUserPrefs();
                        userPrefs.putString(subject.name()+UserInfo.get().getUid(), GzipUtils.compress(JSONObject.toJSONString(getVideos(subject))));
                        userPrefs.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Returns the text after the last dot, or the whole string when it has no dot: com.x.l00ma013
     * gives l00ma013. split drops trailing empty pieces, so a.b. gives b.
     */
    public static final String lastSegment(String clsName){
        String[] segs = clsName.split("\\.");
        return segs[segs.length-1];
    }

    /**
     * Does two jobs in order. First it replaces the subject's in-memory map with the catalog
     * cached under the subject name plus the uid. Then it scans the subject's class preferences
     * for items whose content file exists on disk and returns them, with the common component, as
     * a JSON array string, or null when none are found. Entries whose file is missing are removed
     * from the class preferences along the way.
     */
    private String getDownloadedList(Subject subject) {
        try {
            Preferences prefs = Prefs.getUserPrefs();
            if(subject.type == ContentType.lesson){
                // Any exception here, including one from a missing user, is caught by the outer
                // try, so the disk scan below still runs.
                if (prefs.contains(subject.name() + UserInfo.get().getUid())) {
                        String json = prefs.getString(subject.name() + UserInfo.get().getUid(), "");
                        if(json != null) {
                            try {
                                if (json.length() > 0) {
                                    // Values that start with H4s go through GzipUtils.decompress.
                                    // Anything else is parsed as plain JSON, so both formats
                                    // written by this class are accepted.
                                    if (json.startsWith("H4s")) {
                                        json = GzipUtils.decompress(json);
                                    }
                                    // fastjson gives JSONObject values for the nested objects, and
                                    // each one is converted to ClassInfo below.
                                    HashMap<String, JSONObject> infosString =JSONObject.parseObject(json, HashMap.class);
                                    HashMap<String, ClassInfo> infos = new HashMap<>();
                                    // A new map replaces the old one before it is filled. Entries
                                    // the snapshot lacks are therefore dropped, and a map obtained
                                    // earlier from getLessons no longer receives updates.
                                    lessons.put(subject, infos);
                                    for (String key : infosString.keySet()) {
                                        JSONObject jsonObject = infosString.get(key);
                                        infos.put(key, jsonObject.toJavaObject(ClassInfo.class));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                }
            }else if(subject.type == ContentType.video){
                if (prefs.contains(subject.name() + UserInfo.get().getUid())) {
                    String json = prefs.getString(subject.name() + UserInfo.get().getUid(), "");
                    // Restores video subjects the same way, into videos.
                    if(json != null && json.length() > 0) {
                        try {
                            if (json.startsWith("H4s")) {
                                json = GzipUtils.decompress(json);
                            }
                            HashMap<String, JSONObject> infosString =JSONObject.parseObject(json, HashMap.class);
                            HashMap<String, VideoInfo> infos = new HashMap<>();
                            videos.put(subject, infos);
                            for (String key : infosString.keySet()) {
                                JSONObject jsonObject = infosString.get(key);
                                infos.put(key, jsonObject.toJavaObject(VideoInfo.class));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Collects one map per downloaded item. It is turned into the JSON downloadedList that is
        // sent with fetch requests.
        List<HashMap<String, String>> downedList = new ArrayList<HashMap<String, String>>();

        String className;
        /**
         * 获取已下载应用组件
         */
        Preferences prefs= Prefs.getClassPrefs(subject);
        if(subject.type == ContentType.lesson) {
            // On iOS the class preferences are not enumerated. Instead 300 candidate ids are
            // probed: prefix l0, then i from 0 to 2, then the subject name (py for PINYIN), then k
            // from 1 to 100 padded to three digits, all lower-cased. For example, MA with i=1, k=7
            // gives l01ma007, and PINYIN with i=0, k=25 gives l00py025.
            if (Gdx.app.getType() == Application.ApplicationType.iOS){//ios加载已下载的课信息
                for(int i=0; i<3; i++){
                    for (int k=1; k<=100; k++) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("l0").append(i);
                        if(subject.name().equalsIgnoreCase("pinyin")) {
                            sb.append("py");
                        }else {
                            sb.append(subject.name());
                        }
                        if(k < 10){
                            sb.append("00");
                        }else if(k < 100){
                            sb.append("0");
                        }
                        sb.append(k);
                        className = sb.toString().toLowerCase();
                        if (prefs.contains(className)) {
                            try {
                                String info = prefs.getString(className);
                                //解压数据
                                if(info.startsWith("H4s")) {
                                    info = GzipUtils.decompress(info);
                                }
                                ClassInfo classInfo = JSON.parseObject(info, ClassInfo.class);
                                //检测应用组件版本
                                String path = classesDir + className + File.separator + className + ".dex";
                                File classFile = new File(path);
                                // An item counts as downloaded only if its .dex file exists.
                                // status is always sent as 0, and class_id comes from the stored
                                // package name, not from the preference key.
                                if (classFile.exists()) {
                                    HashMap<String, String> item = new HashMap<String, String>();
                                    item.put("class_id", lastSegment(classInfo.getPkg_name()));
                                    item.put("dex_version", classInfo.getDex_version());
                                    item.put("zip_version", classInfo.getZip_version());
                                    item.put("status", "0");
                                    downedList.add(item);
                                } else {
                                    //删除错的
                                    prefs.remove(className);
                                    prefs.flush();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }else {
                // On other platforms the code walks every key in the class preferences except
                // currentPlay (in any case) and skips values that are not non-empty strings. The
                // key itself is used as the folder and file name checked on disk.
                Map<String, ?> map = prefs.get();
                for (String key : map.keySet()) {
                    if (!key.equalsIgnoreCase("currentPlay")){
                        Object o = map.get(key);
                        if (o != null && o instanceof String && ((String) o).length() > 0) {
                            try {
                                //解压数据
                                String jsonString = ((String) o).startsWith("H4s") ? GzipUtils.decompress((String) o) : (String) o;
                                ClassInfo classInfo = JSON.parseObject(jsonString, ClassInfo.class);
                                //检测应用组件版本
                                String path = classesDir + key + File.separator + key + ".dex";
                                File classFile = new File(path);
                                if (classFile.exists()) {
                                    HashMap<String, String> item = new HashMap<String, String>();
                                    item.put("class_id", lastSegment(classInfo.getPkg_name()));
                                    item.put("dex_version", classInfo.getDex_version());
                                    item.put("zip_version", classInfo.getZip_version());
                                    item.put("status", "0");
                                    downedList.add(item);
                                } else {
                                    //删除错的
                                    prefs.remove(key);
                                    prefs.flush();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
        }else if(subject.type == ContentType.video) {
            // Video probing on iOS uses the same 300 index pairs. EGZH and EGEN use prefix s0,
            // then i, then sozh or soen; other subjects use l0, then i, then the subject name. For
            // example, EGZH with i=0, k=12 gives s00sozh012, and CH with i=2, k=100 gives
            // l02ch100.
            if (Gdx.app.getType() == Application.ApplicationType.iOS){//ios加载已下载的视频信息
                for(int i=0; i<3; i++){
                    for (int k=1; k<=100; k++) {
                        StringBuffer sb = new StringBuffer();
                        if(subject.name().equalsIgnoreCase("egzh") || subject.name().equalsIgnoreCase("egen")) {
                            sb.append("s0").append(i);
                            sb.append(subject.name().equalsIgnoreCase("egzh")?"sozh":"soen");
                        }else {
                            sb.append("l0").append(i);
                            sb.append(subject.name());
                        }
                        if(k < 10){
                            sb.append("00");
                        }else if(k < 100){
                            sb.append("0");
                        }
                        sb.append(k);
                        className = sb.toString().toLowerCase();
                        if (prefs.contains(className)) {
                            try {
                                String info = prefs.getString(className);
                                //解压数据
                                if(info.startsWith("H4s")) {
                                    info = GzipUtils.decompress(info);
                                }
                                VideoInfo videoInfo = JSON.parseObject(info, VideoInfo.class);
                                //检测应用组件版本
                                String path = classesDir + className + File.separator + className + ".mp4";
                                File classFile = new File(path);
                                // Video items are checked against an .mp4 file and report only
                                // class_id and version.
                                if (classFile.exists()) {
                                    HashMap<String, String> item = new HashMap<String, String>();
                                    item.put("class_id", lastSegment(videoInfo.getPkg_name()));
                                    item.put("version", String.valueOf(videoInfo.getVersion())+"");
                                    downedList.add(item);
                                } else {
                                    //删除错的
                                    prefs.remove(className);
                                    prefs.flush();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }else {
                // Walks the keys the same way as the lesson branch, using VideoInfo and .mp4
                // files.
                Map<String, ?> map = prefs.get();
                for (String key : map.keySet()) {
                    if (!key.equalsIgnoreCase("currentPlay")){
                        Object o = map.get(key);
                        if (o != null && o instanceof String && ((String) o).length() > 0) {
                            try {
                                //解压数据
                                String jsonString = ((String) o).startsWith("H4s") ? GzipUtils.decompress((String) o) : (String) o;
                                VideoInfo videoInfo = JSON.parseObject(jsonString, VideoInfo.class);
                                //检测应用组件版本
                                String path = classesDir + key + File.separator + key + ".mp4";
                                File classFile = new File(path);
                                if (classFile.exists()) {
                                    HashMap<String, String> item = new HashMap<String, String>();
                                    item.put("class_id", lastSegment(videoInfo.getPkg_name()));
                                    item.put("version", String.valueOf(videoInfo.getVersion())+"");
                                    downedList.add(item);
                                } else {
                                    //删除错的
                                    prefs.remove(key);
                                    prefs.flush();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
        }
        // The common component is added for both content types whenever its dex file exists.
        HashMap<String, String> loadCommonCache = loadCommonCache();
        if(loadCommonCache != null) {
            downedList.add(loadCommonCache);
        }
        // Example: two downloaded lessons plus common give a three-element JSON array, while
        // finding nothing gives null rather than an empty array.
        return downedList.size() < 1 ? null : JSON.toJSONString(downedList);
    }

    /**
     * Reads the common entry that saveCommonInfo writes to the class preferences and stores it in
     * commonInfo even when the dex file is missing. It returns a class_id common item only when
     * classesDir/common/common.dex exists, and returns null on any failure.
     */
    private  HashMap<String, String> loadCommonCache() {
        /**
         * 加载通用应用组件
         */
        // 检测应用组件版本
        try {
            Preferences prefs = Gdx.app.getPreferences("class");
            String info = prefs.getString("common");
            if (info != null && info.length() > 0) {
                commonInfo = JSON.parseObject(info, CommonInfo.class);
                String path = classesDir + "common" + File.separator + "common.dex";
                File classFile = new File(path);
                if (classFile.exists()) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("class_id", "common");
                    item.put("dex_version", commonInfo.getDex_version());
                    item.put("zip_version", commonInfo.getZip_version());
                    item.put("status", "0");
                    return item;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the lookup is synchronised. The returned map is the live one that the loads, the cache
     * restore and updateItem modify.
     */
    public synchronized HashMap<String, ClassInfo> getLessons(Subject subject) {
        return lessons.get(subject);
    }

    public synchronized HashMap<String, VideoInfo> getVideos(Subject subject) {
        return videos.get(subject);
    }

    /**
     * Set by loadLessons on its last page and by loadCommonCache; null until one of them has run.
     */
    public CommonInfo getCommonInfo() {
        return commonInfo;
    }

    /**
     * Writes commonInfo as plain JSON under common in the class preferences, the entry
     * loadCommonCache reads. Does nothing while commonInfo is null.
     */
    public void saveCommonInfo(){
        if(commonInfo != null) {
            Preferences prefs = Gdx.app.getPreferences("class");
            prefs.putString("common", JSON.toJSONString(commonInfo));
            prefs.flush();
        }
    }

    /**
     * Raw lock string from the last completed lesson fetch, which LockBits Base64-decodes. Null
     * before any such fetch.
     */
    public String getLockInfo() {
        return lockInfo;
    }
}
