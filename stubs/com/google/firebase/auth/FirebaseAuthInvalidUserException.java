/*
 * Stand-in for the Firebase Authentication library (accounts kept on this machine, see
 * FirebaseAuth): raised when no account matches.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidUserException extends FirebaseException {

    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
