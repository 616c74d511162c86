package com.zallazo.app.chat

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Query

/**
 * Strictly after the device clock at call time, so messages with that exact instant are excluded.
 */
fun Query.whereAfterTimestamp() = whereGreaterThan("timestamp", Timestamp.now())
