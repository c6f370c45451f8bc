// Stand-in for Cloud Firestore (a server that no reachable registry serves): an in-memory document
// store doing the real work. Documents live under slash paths ("prayers/abc", "prayers/abc/report/x"),
// writes resolve FieldValue sentinels and dotted field paths, and snapshot listeners get their first
// snapshot and one after each change that touches them, posted on the main looper. One store for the current FirebaseApp.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseApp instanceApp;
    private static FirebaseFirestore instance;

    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app != instanceApp) {
            instanceApp = app;
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** A copy of the document's fields, or null when there is none. */
    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : copyMap(data);
    }

    /** The documents directly in a collection, by path. */
    synchronized Map<String, Map<String, Object>> readCollection(String collectionPath) {
        Map<String, Map<String, Object>> found = new TreeMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String path = entry.getKey();
            if (inCollection(path, collectionPath)) {
                found.put(path, copyMap(entry.getValue()));
            }
        }
        return found;
    }

    /** Whether the document stands directly in the collection, not in a sub-collection of it. */
    static boolean inCollection(String documentPath, String collectionPath) {
        return documentPath.startsWith(collectionPath + "/")
                && documentPath.indexOf('/', collectionPath.length() + 1) < 0;
    }

    /** Stores the fields (null deletes the document) and tells the listeners it touches. */
    void write(String path, Map<String, Object> data) {
        List<Watch> touched = new ArrayList<>();
        synchronized (this) {
            if (data == null) {
                documents.remove(path);
            } else {
                documents.put(path, data);
            }
            for (Watch watch : watches) {
                if (watch.touches(path)) {
                    touched.add(watch);
                }
            }
        }
        for (Watch watch : touched) {
            deliver(watch);
        }
    }

    ListenerRegistration watch(Watch watch) {
        synchronized (this) {
            watches.add(watch);
        }
        deliver(watch);
        return watch;
    }

    private void deliver(final Watch watch) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (watch.active) {
                    watch.fire();
                }
            }
        });
    }

    /** A snapshot listener: what it watches and how it answers. */
    abstract class Watch implements ListenerRegistration {
        volatile boolean active = true;

        abstract boolean touches(String documentPath);

        abstract void fire();

        @Override
        public void remove() {
            active = false;
            synchronized (FirebaseFirestore.this) {
                watches.remove(this);
            }
        }
    }

    /** Replaces serverTimestamp() with the clock and copies maps and lists; delete() leaves the key out. */
    static Object resolve(Object value) {
        if (value == FieldValue.SERVER_TIMESTAMP) {
            // Stored as a Date at once; Firestore stores a Timestamp, and its pending local
            // snapshots read it as null until the server answers.
            return new Date();
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A delete() value is dropped in any write here, set() too; Firestore rejects it
                // in a set() without merge.
                if (entry.getValue() != FieldValue.DELETE) {
                    copy.put(String.valueOf(entry.getKey()), resolve(entry.getValue()));
                }
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(resolve(item));
            }
            return copy;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> data) {
        return (Map<String, Object>) resolve(data);
    }
}
