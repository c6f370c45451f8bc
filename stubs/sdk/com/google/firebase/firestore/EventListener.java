// Stand-in for Cloud Firestore's snapshot callback (see FirebaseFirestore).
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

public interface EventListener<T> {
    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
