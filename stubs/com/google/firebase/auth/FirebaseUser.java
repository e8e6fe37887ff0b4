/*
 * Stand-in for the Firebase Authentication library's user: an account kept on this machine (see
 * FirebaseAuth). No display name or photo is kept here.
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String email;
    private final String uid;

    FirebaseUser(FirebaseAuth auth, String email, String uid) {
        this.auth = auth;
        this.email = email;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public Task<Void> delete() {
        return auth.deleteUser(email, uid);
    }
}
