/*
 * Debounces work against a lifecycle: each debounce call cancels the runnable posted before and
 * posts the new one 200 ms later on a Handler tied to the constructing thread's looper. The
 * constructor registers this observer, so onStop drops a task still waiting and onDestroy
 * unregisters the observer from the lifecycle.
 */
package com.pridedex.voicerecorder.utils;

import android.os.Handler;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public class ResumingServiceManager implements DefaultLifecycleObserver {
    private final Lifecycle lifecycle;
    private final Handler handler = new Handler();
    private Runnable pendingTask = null;

    public ResumingServiceManager(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
        lifecycle.addObserver(this);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        this.handler.removeCallbacks(this.pendingTask);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        this.lifecycle.removeObserver(this);
    }

    /**
     * Drops any task still pending and runs the given one after 200 ms.
     */
    public void debounce(Runnable runnable) {
        Runnable runnable2 = this.pendingTask;
        if (runnable2 != null) {
            this.handler.removeCallbacks(runnable2);
        }
        this.pendingTask = runnable;
        this.handler.postDelayed(runnable, 200L);
    }
}
