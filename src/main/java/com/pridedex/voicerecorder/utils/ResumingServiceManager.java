package com.pridedex.voicerecorder.utils;

import android.os.Handler;

import androidx.lifecycle.c_2;
import androidx.lifecycle.d_2;
import androidx.lifecycle.h_2;
import androidx.lifecycle.n_2;

public class ResumingServiceManager implements d_2 {
    private final h_2 lifecycle;
    private final Handler handler = new Handler();
    private Runnable pendingTask = null;

    @Override
    public void a(n_2 owner) {
        c_2.d(this, owner);
    }

    @Override
    public void b(n_2 owner) {
        c_2.a(this, owner);
    }

    @Override
    public void d(n_2 owner) {
        c_2.c(this, owner);
    }

    public ResumingServiceManager(h_2 lifecycle) {
        this.lifecycle = lifecycle;
        lifecycle.a(this);
    }

    @Override
    public void e(n_2 owner) {
        this.handler.removeCallbacks(this.pendingTask);
    }

    @Override
    public void f(n_2 owner) {
        this.lifecycle.c(this);
    }

    @Override
    public void g(n_2 owner) {
        c_2.e(this, owner);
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
