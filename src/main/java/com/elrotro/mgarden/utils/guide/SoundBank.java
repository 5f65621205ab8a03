/*
 * Maps keys to sound paths and loads each Sound on its first play, keeping it cached by key until
 * releaseAll disposes them all. stopAll halts playback but keeps the cache.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * A stage's short sounds, made once by key and released with the stage.
 */
public class SoundBank {
    private final ObjectMap<String, String> paths = new ObjectMap<String, String>();
    private final ObjectMap<String, Sound> sounds = new ObjectMap<String, Sound>();

    public void register(String key, String path) {
        paths.put(key, path);
    }

    /** Plays a registered sound, or the sound file named by key. */
    public void playSound(String key) {
        Sound sound = sounds.get(key);
        if (sound == null) {
            try {
                // An unregistered key is used as the path itself; a failed load is logged and not
                // cached, so the next call tries again.
                sound = Gdx.audio.newSound(AssetLoader.getInstance().resolvePath(paths.get(key, key)));
            } catch (RuntimeException e) {
                Gdx.app.error("sound", "cannot play " + key, e);
                return;
            }
            sounds.put(key, sound);
        }
        sound.play();
    }

    public void stopAll() {
        for (Sound sound : sounds.values()) {
            sound.stop();
        }
    }

    public void releaseAll() {
        for (Sound sound : sounds.values()) {
            sound.dispose();
        }
        // paths are kept, so each sound loads again on its next play.
        sounds.clear();
    }
}
