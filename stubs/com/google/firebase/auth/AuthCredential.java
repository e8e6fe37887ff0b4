/*
 * Stand-in for the Firebase Authentication library's credential (accounts kept on this machine,
 * see FirebaseAuth). It carries no token: none can be verified here.
 */
package com.google.firebase.auth;

public class AuthCredential {

    AuthCredential() {
    }
}
