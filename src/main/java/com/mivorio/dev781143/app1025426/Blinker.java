/*
 * Runs a task over and over on the main thread. start posts a Runnable that reposts itself after
 * each run, so the first run comes 500 ms later. stop removes the pending post, which ends the
 * chain.
 */
package com.mivorio.dev781143.app1025426;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start until stop.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The next post is made only after the task returns, so runs are spaced 500 ms
                // plus the task's own time.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing any pending tick first keeps repeated start calls from running two chains at
        // once.
        stop();
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
