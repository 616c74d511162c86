/*
 * Binds a RecyclerView to paged chat messages plus live additions. Construction creates the data
 * source for the paging query, registers the adapter as a lifecycle observer and attaches a
 * snapshot listener to the real-time query. ON_START triggers the initial load, binding the row at
 * prefetchDistance asks for the next page, and ON_DESTROY removes the listener. Progress and
 * errors go out through loadingState, and rows go into the subclass's sorted data list, which
 * getItemCount reads.
 */
package com.zallazo.app.chat.paging

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.zallazo.app.chat.Message

/**
 * Abstract adapter that pages messages through [FirestorePaginationDataSource]
 * and listens to the real-time query for newly added messages.
 * - Important: subclasses need to implement [data], a sorted list of messages of type [Message],
 * and pass [parser] to convert each added document.
 * - Its lifecycle observers take care of the Firestore listener registration.
 */

abstract class FirestoreRealTimePaginationAdapter<T : Any, VH : RecyclerView.ViewHolder> constructor(
    paginationQuery: Query,
    realTimeQuery: Query,
    lifecycleOwner: LifecycleOwner?,
    val parser: (DocumentSnapshot) -> T?,
    val prefetchDistance: Int,
    val pageSize: Int

) : RecyclerView.Adapter<VH>(), LifecycleObserver {


    /**
     * postValue lets the Firestore callbacks publish states from any thread.
     */
    val loadingState: MutableLiveData<LoadingState> = MutableLiveData()
    private val dataSource: FirestorePaginationDataSource
    private var newMessagesListenerRegistration : ListenerRegistration? = null

    init {

        // The owner must be a Fragment, because the data source needs it for its context.
        dataSource = FirestorePaginationDataSource(paginationQuery, lifecycleOwner as Fragment)
        lifecycleOwner.lifecycle.apply { addObserver(this@FirestoreRealTimePaginationAdapter) }

        // Each ADDED change is parsed, added to data and placed at the front of the cache; on
        // first attach Firestore reports every document that currently matches as ADDED.
        newMessagesListenerRegistration = realTimeQuery.addSnapshotListener(object : EventListener<QuerySnapshot> {
            override fun onEvent(querySnapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                when {
                    e != null -> loadingState.postValue(LoadingState.ERROR)
                    querySnapshot != null && !querySnapshot.isEmpty -> {
                        for (change in querySnapshot.documentChanges) {
                            when (change.type) {
                                DocumentChange.Type.ADDED -> {
                                    val msg = parser(change.document)
                                    // The parser's result is cast to Message, so the parser must
                                    // return Message objects.
                                    val i = FPaging.addNewMessage(msg as Message)
                                    data.add(i)
                                    dataSource.newArrive(i)
                                    loadingState.postValue(LoadingState.NEW_ITEM)
                                    notifyDataSetChanged()
                                }
                                else -> {}
                            }
                        }
                    }
                }
            }
        })
    }
    /**
     * Runs on every ON_START, so coming back to the screen loads the initial batch into data
     * again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun startListening() {
        loadInitial()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    internal fun cleanup(source: LifecycleOwner) {
        // Clean up resources
        newMessagesListenerRegistration?.remove()

        // Clean up observers
        source.lifecycle.removeObserver(this)
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stopListening(){
        // The listener stays registered until ON_DESTROY.
    }

    private fun loadInitial() {
        loadingState.postValue(LoadingState.LOADING_INITIAL)
        dataSource.loadInitial(pageSize) { mDataList ->
            data.addAll(mDataList)
            loadingState.postValue(LoadingState.INITIAL_LOADED)
        }
    }
    private fun loadMore() {
        // Skipped when the data source has no cursor, for example after an empty page.
        if (dataSource.canLoadMore()) {
            loadingState.postValue(LoadingState.LOADING_MORE)
            dataSource.loadMore(pageSize) { mDataList ->
                loadingState.postValue(LoadingState.MORE_LOADED)
                // An empty page marks the end of the query.
                if (mDataList.isEmpty()) {
                    loadingState.postValue(LoadingState.FINISHED)
                }else {
                    data.addAll(mDataList)
                    loadingState.postValue(LoadingState.MORE_LOADED)
                }
            }
        }
    }

    /**
     * The subclass supplies this list, and its SortedList callback decides the order of the rows.
     */
    abstract val data: SortedList<Message>

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Fires only when the bound position equals prefetchDistance; with prefetchDistance 5,
        // binding row 5 requests the next page.
        val index = position - prefetchDistance
        if (index == 0) loadMore()
    }


    override fun getItemCount() = data.size()


}
