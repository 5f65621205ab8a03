/*
 * Wraps one MediaPlayer behind the game's VideoPlayer type. setVideoFile resets it and starts
 * asynchronous preparation, the prepared listener sets a flag that gates every playback call, and
 * both listeners hand the caller's callbacks to the render thread. Callbacks are read when the
 * events fire, so they must be set before preparation finishes to be heard; play belongs after
 * onPrepared, and dispose comes last.
 */
package com.elrotro.mgarden.utils;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.utils.platform.VideoPlayer;

import java.io.IOException;

/**
 * The video player of the Android builds: Android's MediaPlayer decodes and plays the file and
 * its sound; the frames are the renderer's part.
 */
public class AndroidVideoPlayer extends VideoPlayer {
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * False until preparation finishes, and false again after reset or dispose; while it is false,
     * play, stop and seekTo do nothing and getPosition gives 0.
     */
    private boolean prepared;
    private Runnable onPrepared;
    private Runnable onCompletion;

    public AndroidVideoPlayer() {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // Callbacks are queued with Gdx.app.postRunnable so they run on the render thread
                // that drives the stage.
                post(onPrepared);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                post(onCompletion);
            }
        });
    }

    private static void post(Runnable callback) {
        if (callback != null) {
            Gdx.app.postRunnable(callback);
        }
    }

    /** Internal files are read from the app's assets, others from their path. */
    @Override
    public void setVideoFile(FileHandle file) {
        prepared = false;
        // reset returns the player to its idle state, which a new data source requires; clearing
        // prepared first keeps the guarded calls off a player that is no longer prepared.
        mediaPlayer.reset();
        try {
            if (file.type() == Files.FileType.Internal) {
                // Internal files live inside the app package, so they are opened through the asset
                // manager and passed on as a descriptor, an offset and a length.
                AssetFileDescriptor fd = MGardenApplication.instance.getAssets().openFd(file.path());
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                mediaPlayer.setDataSource(file.file().getAbsolutePath());
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // On failure the error is only logged: prepared stays false and neither callback ever
            // runs.
            Gdx.app.error("video", "cannot play " + file, e);
        }
    }

    @Override
    public void setOnPrepared(Runnable onPrepared) {
        this.onPrepared = onPrepared;
    }

    @Override
    public void setOnCompletion(Runnable onCompletion) {
        this.onCompletion = onCompletion;
    }

    @Override
    public void play() {
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    @Override
    public void resumePlayback() {
        play();
    }

    /**
     * Pauses rather than stops, so the player stays prepared and play continues from the same
     * position.
     */
    @Override
    public void stop() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void seekTo(int millis) {
        if (prepared) {
            mediaPlayer.seekTo(millis);
        }
    }

    @Override
    public long getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void dispose() {
        prepared = false;
        mediaPlayer.release();
    }
}
