/*
 * An AsyncTask base whose executeOn only forwards to executeOnExecutor, with a shared cached
 * thread pool that callers can pass in or hand Runnables to.
 */
package com.elrotro.mgarden.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An AsyncTask run on the app's own background executor, which also takes plain Runnables.
 */
public abstract class AsyncTaskHelper<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOn(Executor exec, Params... params) {
        // As with any AsyncTask, call it once per task, from the main thread.
        return executeOnExecutor(exec, params);
    }
}
