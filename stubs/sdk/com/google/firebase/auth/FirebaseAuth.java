// Stand-in for Firebase Authentication (a sign-in service that no reachable registry serves): a plain
// local sign-in that lets the app's code run. Any non-empty email and password sign in; the uid is
// stable for an email and the display name is the email's local part. One instance for the current FirebaseApp.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseApp instanceApp;
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app != instanceApp) {
            instanceApp = app;
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Any non-empty pair signs in at once here, whereas Firebase checks the password on its
     * server.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        String normalized = email.trim().toLowerCase(Locale.ROOT);
        String uid = UUID.nameUUIDFromBytes(normalized.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        int at = normalized.indexOf('@');
        currentUser = new FirebaseUser(uid, at > 0 ? normalized.substring(0, at) : normalized);
        return Tasks.forResult(new AuthResult() {
        });
    }
}
