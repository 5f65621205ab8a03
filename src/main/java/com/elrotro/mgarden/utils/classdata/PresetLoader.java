/*
 * Unpacks the preset zip archives bundled with the app into a classes folder under the platform
 * root path, on a background thread, and stores each preset's metadata in libGDX preferences. On
 * later runs an archive is only unpacked again when its bundled zip_version is higher than the
 * stored one. loadPresets reads preset/preset.xml as XML Properties. The "common" key is tracked
 * in the "class" preferences, and every other key in per-subject preferences chosen from a marker
 * inside the key. Every branch unpacks through extractZip, and callers can poll finished, which a
 * finally block sets however the thread ends.
 */
package com.elrotro.mgarden.utils.classdata;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.elrotro.mgarden.utils.GzipUtils;
import com.elrotro.mgarden.utils.platform.AppInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PresetLoader {
    /**
     * Set on the first call so that later calls return without starting a second loader thread.
     */
    static boolean started = false;
    /**
     * Volatile so that threads polling it see the write made by the loader thread.
     */
    public static volatile boolean finished = false;
    public static void loadPresets(){
        if(started){
            return;
        }
        started = true;
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    FileHandle f = Gdx.files.internal("preset"+ File.separator+"preset.xml");
                    ClassManager.getInstance();
                    Prefs.getPreferences();
                    // Without preset.xml nothing is unpacked, but finished is still set.
                    if(f.exists()){
                        Properties properties = new Properties();
                        // Each key names a preset archive preset/<key>.zip and each value is
                        // compressed JSON metadata holding zip_version.
                        properties.loadFromXML(f.read());
                        Set keys = properties.keySet();
                        for (Object key : keys) {
                            if(key.equals("common")){
                                Preferences preferences = Gdx.app.getPreferences("class");
                                // Decompressed before storing, so the "common" preference holds
                                // plain JSON and can be parsed directly below.
                                String common = GzipUtils.decompress(properties.getProperty("common"));
                                // First install unpacks common.zip into classes/common, and the
                                // metadata is stored only when extraction returns true, so a
                                // failed extraction is retried on the next launch.
                                if(!preferences.contains("common")){
                                    InputStream zip = Gdx.files.internal("preset"+File.separator+"common.zip").read();
                                    boolean res = extractZip(zip, new File(AppInfo.getPlatform().getRootPath()+"classes"+File.separator+key));
                                    if(res){
                                        preferences.putString("common", common);
                                        preferences.flush();
                                    }
                                }else{
                                    // Example: bundled version 3 against stored version 2 unpacks
                                    // again, while an equal or lower version keeps the existing
                                    // files.
                                    int newv = JSONObject.parseObject(common).getInteger("zip_version");
                                    int oldv = JSONObject.parseObject(preferences.getString("common")).getInteger("zip_version");
                                    if(newv > oldv){
                                        InputStream zip = Gdx.files.internal("preset"+File.separator+"common.zip").read();
                                        boolean res = extractZip(zip, new File(AppInfo.getPlatform().getRootPath()+"classes"+File.separator+key));
                                        if(res){
                                            preferences.putString("common", common);
                                            preferences.flush();
                                        }
                                    }

                                }
                                continue;
                            }
                            // Default subject when the key contains none of the markers below.
                            ClassManager.Subject subject = ClassManager.Subject.RZ;

                            String subjectStr = key + "";
                            // The first matching marker wins, in the order en, lo, rz, ma, py; a
                            // key such as "x_l00ma_1" maps to MA.
                            if(subjectStr.contains("l00en")){
                                subject = ClassManager.Subject.EN;
                            }else if(subjectStr.contains("l00lo")){
                                subject = ClassManager.Subject.LO;
                            }else if(subjectStr.contains("l00rz")){
                                subject = ClassManager.Subject.RZ;
                            }else if(subjectStr.contains("l00ma")){
                                subject = ClassManager.Subject.MA;
                            }else if(subjectStr.contains("l00py")){
                                subject = ClassManager.Subject.PINYIN;
                            }

                            Preferences prefs = Prefs.getClassPrefs(subject);
                            // A key not stored yet means this preset was never unpacked for its
                            // subject.
                            if(!prefs.contains(key+"")){
                                InputStream zip = Gdx.files.internal("preset"+File.separator+key+".zip").read();
                                boolean res = extractZip(zip, new File(AppInfo.getPlatform().getRootPath()+"classes"+File.separator+key));
                                if(res){
                                    // Stores the raw, still-compressed property value, which is
                                    // why the version check below has to detect whether the stored
                                    // text is JSON.
                                    prefs.putString(key+"", properties.getProperty(key+""));
                                    prefs.flush();
                                }
                            }else{
                                // check version; a stored value without '{' is still compressed
                                String prefVal = prefs.getString(key+"","");
                                // Example: a stored value of {"zip_version":2} contains '{', so
                                // canGo becomes false and it is parsed as it is.
                                char[] chars = prefVal.toCharArray();
                                boolean canGo = true;
                                for(char c:chars){
                                    if('{' == c){
                                        canGo = false;
                                        break;
                                    }
                                }
                                // new version
                                String newVal = properties.getProperty(key+"");

                                String newVal22 = GzipUtils.decompress(newVal);
                                int newv = JSONObject.parseObject(newVal22).getInteger("zip_version");
                                // newVal is reused here to hold the stored (old) metadata as JSON.
                                newVal = canGo?GzipUtils.decompress(prefVal):prefVal;

                                int oldv = JSONObject.parseObject(newVal).getInteger("zip_version");
                                if(newv > oldv){

                                    InputStream zip = Gdx.files.internal("preset"+File.separator+key+".zip").read();
                                    boolean res = extractZip(zip, new File(AppInfo.getPlatform().getRootPath()+"classes"+File.separator+key));
                                    if(res){
                                        prefs.putString(key+"" , properties.getProperty(key+""));
                                        prefs.flush();
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // An IOException ends the loop, so the keys after the failing one are not
                    // processed in this run.
                    e.printStackTrace();
                }finally {
                    finished = true;
                }
            }
        };
        thread.start();
    }

    /**
     * Returns true only after every entry has been written. It returns false if destDir cannot be
     * created, if a directory entry cannot be made, if the rename fails, or on any exception.
     * Entry names are appended to the destination path as they are.
     */
    public static boolean extractZip(InputStream zip, File destDir){

        OutputStream os = null;
        ZipInputStream zis = null;
        boolean res = false;
        // Creates the destination with its parents; if that fails, res stays false and the stream
        // is not read.
        if(destDir.exists() || destDir.mkdirs()){
            String destDirStr = destDir.getAbsolutePath();
            try {
                zis = new ZipInputStream(zip);
                ZipEntry entry = null;
                // One 4096-byte buffer is reused for every entry.
                byte[] buf = new byte[4096];
                while((entry = zis.getNextEntry())!=null){
                    if(!entry.isDirectory()){
                        File file = new File(destDirStr+File.separator+entry.getName());
                        int len = -1;
                        // An existing file is kept and then truncated by FileOutputStream, so its
                        // contents are overwritten. The parent directory must already exist,
                        // otherwise an exception makes the result false.
                        if(!file.exists()){
                            file.createNewFile();
                        }
                        os = new BufferedOutputStream(new FileOutputStream(file));
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive.
                        while (-1 != (len = zis.read(buf))){
                            os.write(buf,0,len);
                        }
                        os.flush();
                        os.close();
                        // The iOS dex file is renamed to common.dex in the same folder. A failed
                        // rename returns false at once, and the finally block still closes the
                        // streams.
                        if(file.getName().equals("common-ios.dex") && !file.renameTo(new File(file.getParentFile(), "common.dex"))){
                            return false;
                        }
                    }else{
                        File file = new File(destDirStr+File.separator+entry.getName());
                        if(!file.exists()){
                            if(!file.mkdirs()){
                                return false;
                            }
                        }
                    }
                }
                // Reached only when getNextEntry returns null after the last entry.
                res = true;
            } catch (Exception e) {
                // extraction failed, res stays false
            }finally {
                // Closing the ZipInputStream also closes the stream it wraps, so callers must not
                // reuse the zip stream.
                if(zis!=null){
                    try {
                        zis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // os refers to the last entry's stream; this matters when an exception interrupted
                // the write loop before its own close.
                if(os!=null){
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
       return res;

    }
}
