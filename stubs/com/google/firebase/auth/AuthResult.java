/*
 * Stand-in for the Firebase Authentication library's sign-in result (accounts kept on this
 * machine, see FirebaseAuth). The callers only read the task's outcome.
 */
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
