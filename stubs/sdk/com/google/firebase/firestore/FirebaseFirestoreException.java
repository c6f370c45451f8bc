// Stand-in for Cloud Firestore's error (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    /**
     * Firestore's constructor also takes a Code, which this stub has none of.
     */
    public FirebaseFirestoreException(String detailMessage) {
        super(detailMessage);
    }
}
