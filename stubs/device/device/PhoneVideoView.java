// Stand-in for the phone (stubs/device): the player behind a VideoView. It opens the video it is given as
// the phone's player does: a video it can read is prepared and, once started, plays in a second of game
// time (started before it is prepared, it plays once it is); one it cannot read is an error.
package device;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;

@Implements(VideoView.class)
public class PhoneVideoView extends ShadowVideoView {
    @RealObject
    private VideoView view;
    private final Handler player = new Handler(Looper.getMainLooper());
    private boolean prepared;
    private final Runnable completed = new Runnable() {
        @Override
        public void run() {
            if (getOnCompletionListener() != null) {
                // The listener gets null for the player, where VideoView passes its MediaPlayer;
                // the prepared and error listeners below get null too.
                getOnCompletionListener().onCompletion(null);
            }
        }
    };

    @Implementation
    @Override
    protected void setVideoURI(final Uri uri) {
        super.setVideoURI(uri);
        prepared = false;
        player.removeCallbacks(completed);
        player.post(new Runnable() {
            @Override
            public void run() {
                try (AssetFileDescriptor video = view.getContext().getContentResolver().openAssetFileDescriptor(uri, "r")) {
                    prepared = true;
                    if (isPlaying()) {
                        player.postDelayed(completed, 1000);
                    }
                    if (getOnPreparedListener() != null) {
                        getOnPreparedListener().onPrepared(null);
                    }
                } catch (IOException | RuntimeException e) {
                    if (getOnErrorListener() != null) {
                        getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                    }
                }
            }
        });
    }

    @Implementation
    @Override
    protected void start() {
        if (prepared && !isPlaying()) {
            // Completion is fixed at 1000 ms after start, where VideoView completes when the video
            // ends.
            player.postDelayed(completed, 1000);
        }
        super.start();
    }

    @Implementation
    @Override
    protected void pause() {
        player.removeCallbacks(completed);
        super.pause();
    }

    @Implementation
    @Override
    protected void stopPlayback() {
        player.removeCallbacks(completed);
        super.stopPlayback();
    }
}
