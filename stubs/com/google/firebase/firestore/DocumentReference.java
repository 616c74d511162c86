// Stand-in for Cloud Firestore's DocumentReference: reads and writes one in-memory document.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore db;
    private final String path;
    private final String id;

    DocumentReference(FirebaseFirestore db, String path, String id) {
        this.db = db;
        this.path = path;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        synchronized (db) {
            return Tasks.forResult(new DocumentSnapshot(id, db.documents(path).get(id)));
        }
    }

    /**
     * Replaces the whole document, as set() without merge does.
     */
    public Task<Void> set(Map<String, Object> data) {
        db.write(path, id, data);
        return Tasks.forResult(null);
    }
}
