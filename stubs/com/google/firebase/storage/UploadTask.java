/*
 * Stand-in for the Firebase Storage library's upload (files kept on this machine, see
 * FirebaseStorage). The bytes go to a session file first, and the object appears only when the
 * whole file is in; the session Uri names that file, so an interrupted upload goes on from the
 * bytes it holds. A session that is gone (finished or never made here) fails the upload.
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    private final File source;
    private final File target;
    private final File part;
    private final boolean resume;
    private final Uri session;
    private long total;

    UploadTask(File source, File target, File sessions, Uri sessionUri) {
        this.source = source;
        this.target = target;
        resume = sessionUri != null;
        part = new File(sessions, resume ? sessionUri.getLastPathSegment() : UUID.randomUUID().toString());
        session = Uri.fromFile(part);
        start();
    }

    @Override
    TaskSnapshot run() throws IOException {
        if (resume && !part.exists()) {
            throw new FileNotFoundException("No upload session " + session + " on this machine");
        }
        part.getParentFile().mkdirs();
        total = source.length();
        long done = part.length();
        try (FileInputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(part, true)) {
            in.getChannel().position(done);
            progress(new TaskSnapshot(session, done, total));
            copy(in, out, done);
        }
        target.getParentFile().mkdirs();
        if (!part.renameTo(target)) {
            throw new IOException("Can't store " + target);
        }
        return new TaskSnapshot(session, total, total);
    }

    @Override
    void chunkWritten(long done) {
        progress(new TaskSnapshot(session, done, total));
    }

    public static class TaskSnapshot {

        private final Uri uploadSessionUri;
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(Uri uploadSessionUri, long bytesTransferred, long totalByteCount) {
            this.uploadSessionUri = uploadSessionUri;
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public Uri getUploadSessionUri() {
            return uploadSessionUri;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
