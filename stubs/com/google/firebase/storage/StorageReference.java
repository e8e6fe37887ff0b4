/*
 * Stand-in for the Firebase Storage library's reference: a path to a file that FirebaseStorage
 * keeps on this machine.
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path + "/" + pathString);
    }

    /** Uploads a local file (a file: Uri). */
    public UploadTask putFile(Uri file, StorageMetadata metadata) {
        return new UploadTask(new File(file.getPath()), object(), storage.sessions, null);
    }

    /** Goes on with the upload that sessionUri names, from the bytes it already holds. */
    public UploadTask putFile(Uri file, StorageMetadata metadata, Uri sessionUri) {
        return new UploadTask(new File(file.getPath()), object(), storage.sessions, sessionUri);
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(object(), destinationFile);
    }

    private File object() {
        return new File(storage.objects, path);
    }
}
