/*
 * Stand-in for the Firebase Authentication library (accounts kept on this machine, see
 * FirebaseAuth): raised when a password or credential is refused.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
