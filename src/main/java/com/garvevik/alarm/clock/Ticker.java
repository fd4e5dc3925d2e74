/*
 * Each run calls the wrapped task and then posts itself again on a main-looper handler one second
 * later, so a single post starts a repeating loop.
 */
package com.garvevik.alarm.clock;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread once a second while started.
 */
final class Ticker implements Runnable {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    Ticker(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, 1000L);
    }
}
