package com.zallazo.app.chat

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

/**
 * Strictly after the device clock at call time, so messages with that exact instant are excluded.
 */
fun Query.whereAfterTimestamp() = whereGreaterThan("timestamp", Timestamp.now())

/** The chat room, newest first, for paging. */
fun getMessagesQuery(): Query =
    FirebaseFirestore.getInstance().collection("chat").orderBy("timestamp", Query.Direction.DESCENDING)

/** The messages written from now on. */
fun getNewMessagesQuery(): Query = FirebaseFirestore.getInstance().collection("chat").whereAfterTimestamp()
