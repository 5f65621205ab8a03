/*
 * Reads per-class lock flags as a bit array, taken from a cached Base64 string, then from the last
 * fetched lock info, then from an all-zero array.
 */
package com.elrotro.mgarden.utils.classdata;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Preferences;
import com.elrotro.mgarden.utils.Base64Codec;

//应用组件锁定状态
public class LockBits {
    //位置i是否为1
    public static boolean isBitSet(byte[] data, int i){
        // Bit i is bit i%8 of byte i/8, lowest bit first: i=10 tests mask 4 in byte 1. Indices
        // past the end read as unset.
        return i / 8 < data.length && (data[i / 8] & 1 << i % 8) != 0;
    }
    public static byte[] loadLockBytes(Application app, ClassManager.Subject level, String class_id) {//如果本地有缓存直接使用本地缓存，本地没有缓存然后使用网络
        byte[] data;
        if (app != null && class_id != null && class_id.length() != 0){
            Preferences prefs = app.getPreferences("lock");
            if(prefs.contains(level.name()+class_id)){
                data = Base64Codec.getInstance().decode(prefs.getString(level.name()+class_id));
            } else if(ClassManager.getInstance().getLockInfo() != null && ClassManager.getInstance().getLockInfo().length() != 0){
                data = Base64Codec.getInstance().decode(ClassManager.getInstance().getLockInfo());
            } else {
                // Zero arrays are 10 bytes, or 12 for PINYIN, so every bit reads as unset.
                data = new byte[(level != ClassManager.Subject.PINYIN) ? 10 : 12];
            }
        } else {
            data = new byte[(level != ClassManager.Subject.PINYIN) ? 10 : 12];
        }
        return data;
    }
}
