/*
 * An abstract actor that each platform fills in with its own player, so a scene2d stage can place,
 * size and draw video like any other actor. Because it is Disposable, its owner must dispose it to
 * free the platform player. Callers set the file and the callbacks, and then call play. The unit
 * is milliseconds for both seekTo and getPosition.
 */
package com.elrotro.mgarden.utils.platform;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Disposable;

/**
 * A video shown as an actor; the platform makes it (PlatformBridge.createVideoPlayer). The
 * callbacks run on the render thread.
 */
public abstract class VideoPlayer extends Actor implements Disposable {
    public abstract void setVideoFile(FileHandle file);

    public abstract void setOnPrepared(Runnable onPrepared);

    public abstract void setOnCompletion(Runnable onCompletion);

    /** Starts or continues playback once the file is prepared; before that it does nothing. */
    public abstract void play();

    public abstract void resumePlayback();

    public abstract void stop();

    public abstract void seekTo(int millis);

    /** The playback position in milliseconds. */
    public abstract long getPosition();
}
