/*
 * Queues uploads of the stored user's progress on a single background thread, so uploads never
 * overlap and run in the order they were asked for.
 */
package cn.mirato.algorithm.sync;

import com.badlogic.gdx.Gdx;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads the progress kept in the SQLJet database where the game runs off Android, one task at
 * a time, for the user logged in to the game.
 */
public class SyncManager {
    private static final SyncManager instance = new SyncManager();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static SyncManager getInstance() {
        return instance;
    }

    public void upload() {
        String uid = Gdx.app.getPreferences("user").getString("uid");
        // Without a stored uid nothing is queued.
        if (uid != null && uid.length() > 0) {
            executor.execute(new ClassProgressSync(uid));
        }
    }
}
