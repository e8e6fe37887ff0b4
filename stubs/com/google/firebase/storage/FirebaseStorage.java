/*
 * Stand-in for the Firebase Storage library: the objects are kept on this machine, as files under
 * the app's files dir (firebase-storage/objects), and unfinished uploads under
 * firebase-storage/sessions. The app context comes from init(Context).
 */
package com.google.firebase.storage;

import android.content.Context;


import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    final File objects;
    final File sessions;

    private FirebaseStorage(Context context) {
        File dir = new File(context.getFilesDir(), "firebase-storage");
        objects = new File(dir, "objects");
        sessions = new File(dir, "sessions");
    }

    public static synchronized void init(Context context) {
        instance = new FirebaseStorage(context.getApplicationContext());
    }

    public static synchronized FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
