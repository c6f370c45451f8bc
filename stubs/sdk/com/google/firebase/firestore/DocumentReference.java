// Stand-in for Cloud Firestore's document reference (see FirebaseFirestore): set, update with dotted
// field paths, delete, sub-collections and snapshot listeners. update() of a missing document fails.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, path + "/" + collectionPath);
    }

    public Task<Void> set(Map<String, Object> data) {
        db.write(path, FirebaseFirestore.copyMap(data));
        // The returned task is already complete, whereas the task from Firestore's set() completes
        // only once the backend commits the write.
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> updates = new HashMap<>();
        updates.put(field, value);
        // An odd trailing argument is dropped here, whereas Firestore rejects an uneven field and
        // value list with an IllegalArgumentException.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            updates.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(updates);
    }

    /** Each key is a dotted path into nested maps; FieldValue.delete() removes that field. */
    @SuppressWarnings("unchecked")
    public Task<Void> update(Map<String, Object> updates) {
        Map<String, Object> data = db.read(path);
        if (data == null) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
        }
        for (Map.Entry<String, Object> entry : updates.entrySet()) {
            String[] names = entry.getKey().split("\\.");
            Map<String, Object> parent = data;
            for (int i = 0; i < names.length - 1; i++) {
                Object child = parent.get(names[i]);
                if (!(child instanceof Map)) {
                    child = new HashMap<String, Object>();
                    parent.put(names[i], child);
                }
                parent = (Map<String, Object>) child;
            }
            String last = names[names.length - 1];
            if (entry.getValue() == FieldValue.DELETE) {
                parent.remove(last);
            } else {
                parent.put(last, FirebaseFirestore.resolve(entry.getValue()));
            }
        }
        db.write(path, data);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        db.write(path, null);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        return db.watch(db.new Watch() {
            @Override
            boolean touches(String documentPath) {
                return path.equals(documentPath);
            }

            @Override
            void fire() {
                listener.onEvent(new DocumentSnapshot(getId(), db.read(path)), null);
            }
        });
    }
}
