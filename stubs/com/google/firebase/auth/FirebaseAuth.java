/*
 * Stand-in for the Firebase Authentication library: sign-in is a service that is not rebuilt, so
 * the accounts are kept on this machine, in the app's SharedPreferences, with a salted password
 * hash. A password reset completes for a known account but sends no mail, and a Google credential
 * can't be verified here. The app context comes from init(Context), else from the default
 * FirebaseApp.
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class FirebaseAuth {

    // Accounts are stored as e-mail -> "uid:salt:hash"; an e-mail always holds '@', this key not.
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
        if (instance == null) {
            instance = new FirebaseAuth(FirebaseApp.getInstance().getApplicationContext());
        }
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
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String uid = UUID.randomUUID().toString().replace("-", "");
        accounts.edit()
                .putString(key, uid + ":" + Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + hash(password, salt))
                .apply();
        return signIn(key);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = normalize(email);
        String account = accounts.getString(key, null);
        if (account == null) {
            return Tasks.forException(unknownUser());
        }
        String[] parts = account.split(":");
        if (!parts[2].equals(hash(password, Base64.decode(parts[1], Base64.NO_WRAP)))) {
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

    private static String hash(String password, byte[] salt) {
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256))
                    .getEncoded();
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
