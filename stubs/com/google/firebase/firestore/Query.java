// Stand-in for Cloud Firestore's Query: filters, ordering, a limit and a cursor over the
// in-memory documents of one collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final String greaterField;
    private final Object greaterValue;
    private final String orderField;
    private final Direction direction;
    private final long limit;
    private final DocumentSnapshot after;

    Query(FirebaseFirestore db, String path) {
        this(db, path, null, null, null, Direction.ASCENDING, -1, null);
    }

    private Query(FirebaseFirestore db, String path, String greaterField, Object greaterValue, String orderField,
                  Direction direction, long limit, DocumentSnapshot after) {
        this.db = db;
        this.path = path;
        this.greaterField = greaterField;
        this.greaterValue = greaterValue;
        this.orderField = orderField;
        this.direction = direction;
        this.limit = limit;
        this.after = after;
    }

    /**
     * In this stub, each whereGreaterThan replaces the filter that came before it, so only the
     * last filter counts. Firestore joins all of a query's filters with AND.
     */
    public Query whereGreaterThan(String field, Object value) {
        return new Query(db, path, field, value, orderField, direction, limit, after);
    }

    /**
     * A second orderBy replaces the first here, while Firestore adds it as a further ordering.
     * Documents that lack the field also stay in the results here and sort as lowest, but
     * Firestore leaves them out.
     */
    public Query orderBy(String field, Direction direction) {
        return new Query(db, path, greaterField, greaterValue, field, direction, limit, after);
    }

    /**
     * Zero gives an empty result and a negative value means no limit here. Firestore rejects any
     * limit that is not positive.
     */
    public Query limit(long limit) {
        return new Query(db, path, greaterField, greaterValue, orderField, direction, limit, after);
    }

    /**
     * The cursor here finds the snapshot's document by id in the results, and no cursor applies if
     * that id is absent. Firestore starts after the snapshot's values in the ordered fields.
     */
    public Query startAfter(DocumentSnapshot snapshot) {
        return new Query(db, path, greaterField, greaterValue, orderField, direction, limit, snapshot);
    }

    public Task<QuerySnapshot> get(Source source) {
        return Tasks.forResult(new QuerySnapshot(run(), Collections.<DocumentChange>emptyList()));
    }

    /**
     * The listener first hears the documents that match now, then each matching write.
     */
    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> eventListener) {
        final Listener listener = new Listener(this, eventListener);
        synchronized (db) {
            db.listeners.add(listener);
        }
        List<DocumentChange> changes = new ArrayList<>();
        for (DocumentSnapshot document : run()) {
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, (QueryDocumentSnapshot) document));
        }
        final QuerySnapshot first = new QuerySnapshot(run(), changes);
        db.main.post(new Runnable() {
            @Override
            public void run() {
                eventListener.onEvent(first, null);
            }
        });
        return new ListenerRegistration() {
            @Override
            public void remove() {
                synchronized (db) {
                    db.listeners.remove(listener);
                }
            }
        };
    }

    boolean matches(DocumentSnapshot document) {
        return greaterField == null || compare(document.get(greaterField), greaterValue) > 0;
    }

    List<DocumentSnapshot> run() {
        List<DocumentSnapshot> found = new ArrayList<>();
        synchronized (db) {
            for (Map.Entry<String, Map<String, Object>> entry : db.documents(path).entrySet()) {
                QueryDocumentSnapshot document = new QueryDocumentSnapshot(entry.getKey(), entry.getValue());
                if (matches(document)) {
                    found.add(document);
                }
            }
        }
        if (orderField != null) {
            Comparator<DocumentSnapshot> order = new Comparator<DocumentSnapshot>() {
                @Override
                public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                    return Query.compare(a.get(orderField), b.get(orderField));
                }
            };
            Collections.sort(found, direction == Direction.DESCENDING ? Collections.reverseOrder(order) : order);
        }
        if (after != null) {
            for (int i = 0; i < found.size(); i++) {
                if (found.get(i).getId().equals(after.getId())) {
                    found = new ArrayList<>(found.subList(i + 1, found.size()));
                    break;
                }
            }
        }
        return limit >= 0 && found.size() > limit ? new ArrayList<>(found.subList(0, (int) limit)) : found;
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    static class Listener {
        final Query query;
        final EventListener<QuerySnapshot> eventListener;

        Listener(Query query, EventListener<QuerySnapshot> eventListener) {
            this.query = query;
            this.eventListener = eventListener;
        }
    }
}
