// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served here): one
// in-memory database for this process, with only the members this app calls. Listeners hear
// later writes on the main thread, as with the real client.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();
    final List<Query.Listener> listeners = new ArrayList<>();
    final Handler main = new Handler(Looper.getMainLooper());

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    synchronized Map<String, Map<String, Object>> documents(String path) {
        Map<String, Map<String, Object>> documents = collections.get(path);
        if (documents == null) {
            documents = new LinkedHashMap<>();
            collections.put(path, documents);
        }
        return documents;
    }

    /**
     * Stores the document and tells each listener whose query it matches.
     */
    synchronized void write(String path, String id, Map<String, Object> data) {
        documents(path).put(id, new LinkedHashMap<>(data));
        final DocumentSnapshot written = new DocumentSnapshot(id, data);
        for (final Query.Listener listener : new ArrayList<>(listeners)) {
            if (listener.query.path.equals(path) && listener.query.matches(written)) {
                final QuerySnapshot snapshot = new QuerySnapshot(listener.query.run(),
                        java.util.Collections.singletonList(new DocumentChange(DocumentChange.Type.ADDED, new QueryDocumentSnapshot(id, data))));
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.eventListener.onEvent(snapshot, null);
                    }
                });
            }
        }
    }
}
