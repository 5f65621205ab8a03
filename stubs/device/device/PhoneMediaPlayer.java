// Stand-in for the phone (stubs/device): its media player. Robolectric's starts a looping track again
// by scheduling its next event twice each time round, which doubles the main looper's work every loop;
// this one plays every track once. A file that is not there fails as on a phone.
package device;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@Implements(MediaPlayer.class)
public class PhoneMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void setLooping(boolean looping) {
        // Looping is always turned off here, unlike MediaPlayer, where setLooping(true) repeats
        // the track.
        super.setLooping(false);
    }

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        if (!path.contains("://") && !new File(path).exists()) {
            throw new FileNotFoundException(path);
        }
        super.setDataSource(path);
    }
}
