/*
 * Stand-in for the Firebase Storage library's progress callback (files kept on this machine, see
 * FirebaseStorage).
 */
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
