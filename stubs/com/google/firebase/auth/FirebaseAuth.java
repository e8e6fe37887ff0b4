/*
 * Stand-in for the Firebase Authentication library: sign-in is a service that is not rebuilt, so
 * the accounts are kept on this machine, in the app's SharedPreferences, password as given. A
 * password reset completes for a known account but sends no mail, and a Google credential can't be
 * verified here. The app context comes from init(Context).
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Locale;
import java.util.UUID;

public class FirebaseAuth {

    // Accounts are stored as e-mail -> "uid:password"; an e-mail always holds '@', this key not.
    private static final String KEY_CURRENT = "current";

    private static FirebaseAuth instance;

    private final SharedPreferences accounts;

    private FirebaseAuth(Context context) {
        accounts = context.getSharedPreferences("firebase_auth_accounts", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        instance = new FirebaseAuth(context.getApplicationContext());
    }

    public static synchronized FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        String email = accounts.getString(KEY_CURRENT, null);
        String account = email == null ? null : accounts.getString(email, null);
        return account == null ? null : new FirebaseUser(this, email, account.split(":")[0]);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = normalize(email);
        if (accounts.contains(key)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                    "The email address is already in use by another account."));
        }
        String uid = UUID.randomUUID().toString().replace("-", "");
        accounts.edit().putString(key, uid + ":" + password).apply();
        return signIn(key);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = normalize(email);
        String account = accounts.getString(key, null);
        if (account == null) {
            return Tasks.forException(unknownUser());
        }
        if (!account.split(":", 2)[1].equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
        }
        return signIn(key);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                "This credential can't be verified on this machine."));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.contains(normalize(email))) {
            return Tasks.forException(unknownUser());
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
        accounts.edit().remove(KEY_CURRENT).apply();
    }

    Task<Void> deleteUser(String email, String uid) {
        String account = accounts.getString(email, null);
        if (account == null || !account.startsWith(uid + ":")) {
            return Tasks.forException(unknownUser());
        }
        SharedPreferences.Editor editor = accounts.edit().remove(email);
        if (email.equals(accounts.getString(KEY_CURRENT, null))) {
            editor.remove(KEY_CURRENT);
        }
        editor.apply();
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signIn(String email) {
        accounts.edit().putString(KEY_CURRENT, email).apply();
        return Tasks.forResult(new AuthResult());
    }

    private static FirebaseAuthInvalidUserException unknownUser() {
        return new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier.");
    }

    private static String normalize(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }
}
