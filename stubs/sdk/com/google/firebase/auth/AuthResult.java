// Stand-in for Firebase Authentication's sign-in result (see FirebaseAuth); the app reads only the
// task's success.
package com.google.firebase.auth;

/**
 * Empty here, whereas Firebase's AuthResult also offers getUser().
 */
public interface AuthResult {
}
