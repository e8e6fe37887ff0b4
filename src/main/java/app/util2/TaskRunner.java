package app.util2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskRunner {
    private final Executor executor;
    private final Handler mainHandler;

    public TaskRunner() {
        // Tasks run one at a time on a single thread, in the order they were submitted.
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void runInBackground(Runnable runnable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        });
    }

}
