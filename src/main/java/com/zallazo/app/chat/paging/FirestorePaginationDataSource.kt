/*
 * Pages chat messages from a Firestore query and keeps everything loaded in a preference-backed
 * cache. lastDocumentSnapshot is the shared cursor. loadInitial sets it from a stored document id
 * or from the first page, loadMore queries after it and moves it forward, and canLoadMore reports
 * whether it is set. So loadMore does nothing until an initial load has set the cursor. newArrive
 * puts a live message at the front of the cached list. Results arrive through callbacks inside
 * Firestore success listeners, so a failed request never calls onLoaded.
 */
package com.zallazo.app.chat.paging

import android.util.Log
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import com.zallazo.app.chat.GsonPreference
import com.zallazo.app.chat.Message
import com.zallazo.app.chat.MessageCache

/**
 * Data source for [FirestoreRealTimePaginationAdapter].
 * Loads pages of messages from [query] and keeps the loaded messages cached in [GsonPreference].
 */

class FirestorePaginationDataSource constructor(
        protected val query: Query,
        private val mFragment: Fragment,
        protected val mSource: Source = Source.DEFAULT) {

    /**
     * Cursor for the next page; it is null before any load and again after an empty page, because
     * lastOrNull returns null then, which ends paging through canLoadMore.
     */
    protected var lastDocumentSnapshot: DocumentSnapshot? = null
    private var TAG: String = "FirestoreDataSource"

    /**
     * True only while a cursor exists; for example, after a page of zero documents the cursor is
     * null and this returns false.
     */
    fun canLoadMore(): Boolean {
        return !(lastDocumentSnapshot == null)
    }


    /**
     * Delivers the first batch: with a cache present the cached messages are returned without
     * querying, otherwise the first loadSize documents are fetched, cached, and the last one's id
     * is saved.
     */
    fun loadInitial(loadSize: Int, onLoaded: (List<Message>) -> Unit) {
        var pref = GsonPreference(mFragment.context)
        // A non-empty saved id is the cursor stored by the last load. That document is fetched so
        // paging can resume after the cached messages.
        if (pref.retrieveLast(lastDocumentSnapshot?.id) != null && pref.retrieveLast(lastDocumentSnapshot?.id) != "") {
            // The stored id names a document in the chat collection, and its snapshot becomes the
            // cursor so that loadMore starts after it.
            FirebaseFirestore.getInstance().collection("chat").document(pref.retrieveLast(lastDocumentSnapshot?.id)).get().addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(snapshot: DocumentSnapshot) {
                    lastDocumentSnapshot = snapshot
                    // With no cache, the first page is fetched even though a cursor was restored,
                    // and that page's last document then replaces the restored cursor.
                    if (pref.chats == null) {
                        query.limit(loadSize.toLong()).get(mSource).addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                            override fun onSuccess(page: QuerySnapshot) {
                                // Moves the cursor to this page's last document, or to null when
                                // the page is empty.
                                lastDocumentSnapshot = page.documents.lastOrNull()
                                var list = page.documents.map { it.toObject(Message::class.java) }
                                val forNewData = FPaging.getMessageToAdd(list, true)
                                pref.chats = MessageCache(forNewData)
                                pref.saveLast(lastDocumentSnapshot?.id)
                                FPaging.showsDS(page)
                                onLoaded(forNewData)
                            }
                        })
                    } else {
                        // Cache hit: the cursor stays at the restored snapshot, so loadMore
                        // continues after the document whose id was saved last.
                        var cached = FPaging.getMessageToAdd(pref.chats, true).messages
                        onLoaded(cached)
                    }
                }

            })
        } else {
            // No stored cursor: on a cache hit here lastDocumentSnapshot stays null, so
            // canLoadMore stays false.
            if (pref.chats == null) {
                query.limit(loadSize.toLong()).get(mSource).addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                    override fun onSuccess(page: QuerySnapshot) {
                        lastDocumentSnapshot = page.documents.lastOrNull()
                        var list = page.documents.map { it.toObject(Message::class.java) }
                        val forNewData = FPaging.getMessageToAdd(list, true)
                        pref.chats = MessageCache(forNewData)
                        // Saving the cursor id lets a later start page on after this cache.
                        pref.saveLast(lastDocumentSnapshot?.id)
                        FPaging.showsDS(page)
                        onLoaded(forNewData)
                    }
                })
            } else {
                var cached = FPaging.getMessageToAdd(pref.chats, true).messages
                onLoaded(cached)
            }
        }
    }

    /**
     * Fetches the next loadSize documents after the cursor; with no cursor it returns without
     * calling onLoaded.
     */
    fun loadMore(loadSize: Int, onLoaded: (List<Message>) -> Unit) {
        Log.e(TAG, "in loadMore" + canLoadMore())
        Log.e(TAG, "lastDocumentSnapshot" + lastDocumentSnapshot?.id)
        val item = lastDocumentSnapshot
        if (item != null) {
            val preference = GsonPreference(mFragment.context)
            query.startAfter(item).limit(loadSize.toLong()).get(mSource)
                    .addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                        override fun onSuccess(page: QuerySnapshot) {
                            lastDocumentSnapshot = page.documents.lastOrNull()
                            var list = page.documents.map { it.toObject(Message::class.java) }
                            val forNewData = FPaging.loadMoreMessageToAdd(list, false)
                            var existing: ArrayList<Message>
                            // The cached list is cast and changed in place, so this relies on
                            // preference.chats having been written by an earlier load.
                            existing = preference.chats.messages as ArrayList
                            // The new page is appended after the cached messages. The whole
                            // accumulated list is saved; only this page is passed on, so an
                            // empty page reads as the end.
                            existing.addAll(forNewData)
                            preference.chats = MessageCache(existing)
                            // Stores the new cursor id so that a later loadInitial resumes after
                            // this page.
                            preference.saveLast(lastDocumentSnapshot?.id)
                            onLoaded(forNewData)
                        }
                    })
        }
    }

    /**
     * Adds a live message at index 0 of the cached list, so the newest message leads the cache;
     * without a cache the message is not cached.
     */
    fun newArrive(onLoaded: Message) {
        Log.e(TAG, "da newArrive")
        val preference = GsonPreference(mFragment.context)

        if (preference.chats != null && preference.chats.messages != null) {
            val newList = preference.chats.messages as ArrayList
            newList.add(0, onLoaded)
            preference.chats = MessageCache(newList)
        }
    }
}
