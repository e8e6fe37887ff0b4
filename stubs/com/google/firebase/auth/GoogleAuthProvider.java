/*
 * Stand-in for the Firebase Authentication library's Google provider (accounts kept on this
 * machine, see FirebaseAuth). The tokens are dropped: a Google credential can't be verified here,
 * so signing in with one fails.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential();
    }
}
