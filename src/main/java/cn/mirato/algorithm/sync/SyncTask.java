package cn.mirato.algorithm.sync;

/**
 * An upload of local study data that SyncManager runs in the background.
 */
public interface SyncTask extends Runnable {
}
