// Stand-in for Cloud Firestore's listener handle (see FirebaseFirestore): remove() stops the snapshots.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
