/*
 * Stand-in for the Firebase Storage library's download into a local file (files kept on this
 * machine, see FirebaseStorage). A missing object fails the task.
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    private final File object;
    private final File destination;

    FileDownloadTask(File object, File destination) {
        this.object = object;
        this.destination = destination;
        start();
    }

    @Override
    TaskSnapshot run() throws IOException {
        try (FileInputStream in = new FileInputStream(object);
             FileOutputStream out = new FileOutputStream(destination)) {
            copy(in, out, 0);
        }
        return new TaskSnapshot();
    }

    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
