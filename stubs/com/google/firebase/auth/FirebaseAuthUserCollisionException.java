/*
 * Stand-in for the Firebase Authentication library (accounts kept on this machine, see
 * FirebaseAuth): raised when the e-mail already has an account.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthUserCollisionException extends FirebaseException {

    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
