/*
 * Loads, caches and frees the game's assets through one lazily built libGDX AssetManager, and
 * plays music outside it. A path's extension picks its asset type. A resolver looks inside the
 * game's internal files first and then on the device. A custom loader reads Spine skeletons after
 * their atlas. Callers either queue paths with preload or load(Class) and pump update each frame
 * while watching getProgress, or call load(path) to block until one asset is ready; reset and
 * dispose drop the manager so the next call builds a fresh one.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetErrorListener;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.async.ThreadUtils;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.elrotro.mgarden.launch.GameApp;
import com.elrotro.mgarden.utils.platform.AppInfo;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The game's assets over one libGDX AssetManager. Each path's kind comes from its extension:
 * images are Textures, .atlas TextureAtlases, .json Spine skeletons (over the .atlas of the same
 * name), .fnt BitmapFonts and sounds Sounds. Paths are the game's internal assets, or files under
 * the external files folder for downloaded lessons. An asset that fails to load is recorded in
 * GameApp's failed resources and loading goes on.
 */
public class AssetLoader {
    private static final AssetLoader instance = new AssetLoader();
    /**
     * Holds Music objects by path. The manager never sees them, so they are stopped and disposed
     * here.
     */
    private final ObjectMap<String, Music> playing = new ObjectMap<String, Music>();
    private AssetManager manager;

    public static AssetLoader getInstance() {
        return instance;
    }

    /**
     * Every public method goes through here, so the manager, its resolver, the Spine loader and
     * the error listener exist before any load. It is synchronized so two threads cannot build two
     * managers.
     */
    private synchronized AssetManager manager() {
        if (manager == null) {
            FileHandleResolver resolver = new FileHandleResolver() {
                @Override
                public FileHandle resolve(String fileName) {
                    // Routes every file the manager opens, atlas dependencies and skeleton JSON
                    // included, through resolvePath.
                    return resolvePath(fileName);
                }
            };
            manager = new AssetManager(resolver);
            manager.setLoader(SkeletonData.class, new SkeletonLoader(resolver));
            manager.setErrorListener(new AssetErrorListener() {
                @Override
                public void error(AssetDescriptor asset, Throwable throwable) {
                    // With a listener set, the manager reports a failed asset here, removes it and
                    // keeps loading instead of throwing from update.
                    Gdx.app.error("assets", "cannot load " + asset.fileName, throwable);
                    // When no GameApp instance exists, the failure is only logged.
                    if (GameApp.getInstance() != null) {
                        GameApp.getInstance().getFailedResources().add(asset.fileName);
                    }
                }
            });
        }
        return manager;
    }

    /** The kind of asset a path holds, or null for files the manager does not load (videos, particles, ...). */
    static Class<?> typeOf(String path) {
        // The path is lowercased first, so Hero.PNG counts as a Texture and Song.MP3 as a Sound.
        String name = path.toLowerCase();
        if (name.endsWith(".png") || name.endsWith(".jpg")) return Texture.class;
        if (name.endsWith(".atlas")) return TextureAtlas.class;
        // Every .json path counts as a skeleton, so any .json file given to the manager goes to
        // SkeletonLoader.
        if (name.endsWith(".json")) return SkeletonData.class;
        if (name.endsWith(".fnt")) return BitmapFont.class;
        if (name.endsWith(".mp3") || name.endsWith(".ogg") || name.endsWith(".wav")) return Sound.class;
        return null;
    }

    /** An internal asset where the game has one, else the file of that path under the external files folder. */
    public FileHandle resolvePath(String path) {
        FileHandle internal = Gdx.files.internal(path);
        // An internal asset wins even over a downloaded file with the same relative path.
        if (internal.exists()) {
            return internal;
        }
        if (path.startsWith("/")) {
            return Gdx.files.absolute(path);
        }
        // The root path is joined by plain string concatenation: with root /data/x/ and
        // lesson/a.png, the file is /data/x/lesson/a.png.
        return Gdx.files.absolute(AppInfo.getPlatform().getRootPath() + path);
    }

    /** Queues a path unless it is loaded or queued already, or is no kind of asset. */
    @SuppressWarnings("unchecked")
    public void preload(String path) {
        AssetManager manager = manager();
        // contains covers both loaded and queued paths, so repeated preloads queue a path only
        // once. Paths with no type, such as videos, are skipped.
        if (!manager.contains(path) && typeOf(path) != null) {
            manager.load(path, (Class<Object>) typeOf(path));
        }
    }

    /** The asset of a path, loaded now when it is not yet; null when it cannot be loaded. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T load(String path) {
        AssetManager manager = manager();
        if (!manager.isLoaded(path)) {
            preload(path);
            // a path that fails to load leaves the manager, which ends the wait
            while (!manager.isLoaded(path) && manager.contains(path)) {
                // Each step works through the whole queue, not only this path, so other queued
                // assets may finish during the wait. ThreadUtils.yield gives other threads a turn
                // between steps.
                manager.update();
                ThreadUtils.yield();
            }
            // Example: a path with no type is never queued, so contains is false, the loop never
            // runs and null comes back at once.
            if (!manager.isLoaded(path)) {
                return null;
            }
        }
        // The cast is unchecked, so asking for the wrong type fails with a ClassCastException at
        // the caller.
        return (T) manager.get(path);
    }

    public void unload(String path) {
        AssetManager manager = manager();
        // Unknown paths are skipped, so unloading the same path twice does nothing more.
        if (manager.contains(path)) {
            manager.unload(path);
        }
    }

    /** Queues every path of an asset index class (R.R's nested classes), with its nested classes. */
    public void load(Class<?> index) {
        // Walks the index class by reflection; preload then filters out paths with no asset type.
        for (String path : paths(index, new Array<String>())) {
            preload(path);
        }
    }

    public void unload(Class<?> index) {
        for (String path : paths(index, new Array<String>())) {
            unload(path);
        }
    }

    static Array<String> paths(Class<?> index, Array<String> paths) {
        // Only static String fields count as paths. A private one cannot be read without
        // setAccessible, and that IllegalAccessException is rethrown unchecked.
        for (Field field : index.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                try {
                    paths.add((String) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Nested classes are walked depth first after the outer class's fields, so outer paths
        // come first in the list.
        for (Class<?> nested : index.getDeclaredClasses()) {
            paths(nested, paths);
        }
        return paths;
    }

    /** Loads a step of the queue; true when everything queued is loaded. */
    public boolean update() {
        // Each call does a slice of loading work, so it belongs in the render loop until it
        // returns true.
        return manager().update();
    }

    public float getProgress() {
        return manager().getProgress();
    }

    public boolean isLoaded() {
        // True once the queue is empty and nothing is still loading.
        return manager().isFinished();
    }

    public Array<String> getLoadedPaths() {
        return manager().getAssetNames();
    }

    /** Plays an audio file once as music; stopMusic(path) stops it. */
    public void playMusic(String path) {
        // Stopping any music already playing on this path means a replay restarts it and the
        // earlier Music is disposed.
        stopMusic(path);
        final Music music = Gdx.audio.newMusic(resolvePath(path));
        playing.put(path, music);
        // Looping is not set, so the music plays once and keeps its map entry until it is stopped.
        music.play();
    }

    public void stopMusic(String path) {
        Music music = playing.remove(path);
        if (music != null) {
            music.stop();
            music.dispose();
        }
    }

    /** Stops every music started here. */
    public void stopBgm() {
        // The Music objects are disposed as they stop, and the map is cleared after the loop
        // rather than during it.
        for (Music music : playing.values()) {
            music.stop();
            music.dispose();
        }
        playing.clear();
    }

    /** Forgets every asset, as after the GL context was lost; the next use loads them again. */
    public synchronized void reset() {
        stopBgm();
        // The old manager is dropped without dispose; the next manager() call builds a new one and
        // loads assets again.
        manager = null;
    }

    public synchronized void dispose() {
        stopBgm();
        if (manager != null) {
            // Frees every loaded asset and then the manager; a later call builds an empty one.
            manager.dispose();
            manager = null;
        }
    }

    /** Loads a Spine skeleton (JSON) over the atlas of the same name. */
    static class SkeletonLoader extends AsynchronousAssetLoader<SkeletonData, AssetLoaderParameters<SkeletonData>> {
        /**
         * Carries the skeleton read in loadAsync over to loadSync for the same file.
         */
        private SkeletonData data;

        SkeletonLoader(FileHandleResolver resolver) {
            super(resolver);
        }

        static String atlasOf(String fileName) {
            // Swaps the last extension: anim/hero.json gives anim/hero.atlas.
            return fileName.substring(0, fileName.lastIndexOf('.')) + ".atlas";
        }

        @Override
        public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, AssetLoaderParameters<SkeletonData> parameter) {
            Array<AssetDescriptor> dependencies = new Array<AssetDescriptor>();
            // Declaring the atlas as a dependency makes the manager load it first and keep it
            // referenced while the skeleton lives, so loadAsync can fetch it by name.
            dependencies.add(new AssetDescriptor<TextureAtlas>(atlasOf(fileName), TextureAtlas.class));
            return dependencies;
        }

        @Override
        public void loadAsync(AssetManager manager, String fileName, FileHandle file, AssetLoaderParameters<SkeletonData> parameter) {
            // Runs off the render thread; parsing the JSON needs no GL work, and the atlas
            // textures are already loaded.
            data = new SkeletonJson(manager.get(atlasOf(fileName), TextureAtlas.class)).readSkeletonData(file);
        }

        @Override
        public SkeletonData loadSync(AssetManager manager, String fileName, FileHandle file, AssetLoaderParameters<SkeletonData> parameter) {
            SkeletonData result = data;
            // The field is cleared so the loader keeps no reference once the manager owns the
            // skeleton.
            data = null;
            return result;
        }
    }
}
