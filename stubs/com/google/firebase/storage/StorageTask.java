/*
 * Stand-in for the Firebase Storage library's transfer task (files kept on this machine, see
 * FirebaseStorage). The transfer runs on a background thread and completes a Task, so callers can
 * wait for it with Tasks.await. Progress listeners are called on that thread; one added while the
 * transfer runs first gets the latest snapshot.
 */
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class StorageTask<ResultT> extends Task<ResultT> {

    private static final int CHUNK = 256 * 1024;

    private static final ExecutorService TRANSFERS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "storage-transfer");
        thread.setDaemon(true);
        return thread;
    });

    private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
    private final Task<ResultT> task = source.getTask();
    private final List<OnProgressListener<? super ResultT>> progressListeners = new ArrayList<>();
    private ResultT latest;

    /** Does the transfer on the background thread and returns the final snapshot. */
    abstract ResultT run() throws Exception;

    /** Called by the subclass constructors once their fields are set. */
    void start() {
        TRANSFERS.execute(() -> {
            try {
                source.setResult(run());
            } catch (Exception e) {
                source.setException(e);
            }
        });
    }

    /** Copies in to out chunk by chunk; done is what the destination already holds. */
    void copy(InputStream in, OutputStream out, long done) throws IOException {
        byte[] buffer = new byte[CHUNK];
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
            done += count;
            chunkWritten(done);
        }
    }

    void chunkWritten(long done) {
    }

    void progress(ResultT snapshot) {
        List<OnProgressListener<? super ResultT>> listeners;
        synchronized (this) {
            latest = snapshot;
            listeners = new ArrayList<>(progressListeners);
        }
        for (OnProgressListener<? super ResultT> listener : listeners) {
            listener.onProgress(snapshot);
        }
    }

    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        ResultT current;
        synchronized (this) {
            progressListeners.add(listener);
            current = task.isComplete() ? null : latest;
        }
        if (current != null) {
            listener.onProgress(current);
        }
        return this;
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public ResultT getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> ResultT getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Activity activity, OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        task.addOnCanceledListener(executor, listener);
        return this;
    }
}
