/*
 * Stand-in for the Firebase Authentication library (accounts kept on this machine, see
 * FirebaseAuth): an action needs a fresh sign-in. Nothing here raises it; a caller tests for it.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseException {

    public FirebaseAuthRecentLoginRequiredException(String message) {
        super(message);
    }
}
