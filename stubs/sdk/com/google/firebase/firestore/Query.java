// Stand-in for Cloud Firestore's query (see FirebaseFirestore): equality filters, one ordering (documents
// without that field are left out, as Firestore does), a limit, and snapshot listeners.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String collectionPath;
    private final List<Object[]> equalities = new ArrayList<>();
    private String orderField;
    private Direction direction = Direction.ASCENDING;
    private long limit = -1;

    Query(FirebaseFirestore db, String collectionPath) {
        this.db = db;
        this.collectionPath = collectionPath;
    }

    private Query copy() {
        Query query = new Query(db, collectionPath);
        query.equalities.addAll(equalities);
        query.orderField = orderField;
        query.direction = direction;
        query.limit = limit;
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = copy();
        query.equalities.add(new Object[]{field, value});
        return query;
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        // A later call replaces the ordering here, whereas Firestore adds it after the earlier
        // ones.
        query.orderField = field;
        query.direction = direction;
        return query;
    }

    public Query limit(long limit) {
        Query query = copy();
        // A negative limit means no limit here, whereas Firestore rejects any limit below one.
        query.limit = limit;
        return query;
    }

    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        return db.watch(db.new Watch() {
            @Override
            boolean touches(String documentPath) {
                return FirebaseFirestore.inCollection(documentPath, collectionPath);
            }

            @Override
            void fire() {
                listener.onEvent(new QuerySnapshot(run()), null);
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        documents:
        for (Map.Entry<String, Map<String, Object>> entry : db.readCollection(collectionPath).entrySet()) {
            Map<String, Object> data = entry.getValue();
            for (Object[] equality : equalities) {
                // The field is one top-level key, not a dotted path as in Firestore.
                // Objects.equals makes Integer 1 and Long 1 differ, though Firestore compares
                // numbers by value.
                if (!data.containsKey(equality[0]) || !Objects.equals(data.get(equality[0]), equality[1])) {
                    continue documents;
                }
            }
            if (orderField != null && data.get(orderField) == null) {
                continue;
            }
            String path = entry.getKey();
            found.add(new QueryDocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), data));
        }
        if (orderField != null) {
            Comparator<QueryDocumentSnapshot> order = new Comparator<QueryDocumentSnapshot>() {
                @Override
                public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                    return ((Comparable) a.get(orderField)).compareTo(b.get(orderField));
                }
            };
            Collections.sort(found, direction == Direction.DESCENDING ? Collections.reverseOrder(order) : order);
        }
        if (limit >= 0 && found.size() > limit) {
            return new ArrayList<>(found.subList(0, (int) limit));
        }
        return found;
    }
}
