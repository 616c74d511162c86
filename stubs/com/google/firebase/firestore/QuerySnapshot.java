// Stand-in for Cloud Firestore's QuerySnapshot: the documents a query found and the changes since
// the listener's last snapshot.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = documents;
        this.changes = changes;
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    /**
     * For a snapshot from Query.get, this stub gives an empty list, while Firestore lists each
     * document as ADDED.
     */
    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    public int size() {
        return documents.size();
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            found.add((QueryDocumentSnapshot) document);
        }
        return found.iterator();
    }
}
