// Stand-in for Cloud Firestore's write sentinels (see FirebaseFirestore): the server's timestamp and
// the removal of a field.
package com.google.firebase.firestore;

public abstract class FieldValue {
    static final FieldValue SERVER_TIMESTAMP = new FieldValue() {
    };
    static final FieldValue DELETE = new FieldValue() {
    };

    FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }

    public static FieldValue delete() {
        return DELETE;
    }
}
