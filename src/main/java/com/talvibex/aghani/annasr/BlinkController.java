/*
 * Repeats an action every 500 ms through a handler bound to the constructing thread's looper.
 * Because task reposts itself only while running is true, running must be set before the first
 * post, and clearing it ends the chain after the current run.
 */
package com.talvibex.aghani.annasr;

import android.os.Handler;

/**
 * Runs an action every interval while running is true. The owner starts it by posting task with
 * interval as the delay and stops it by removing task; task posts itself again after each run.
 */
public class BlinkController {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    public BlinkController(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
