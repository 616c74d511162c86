package com.zallazo.app.chat

import com.google.firebase.Timestamp

/**
 * One chat message. The two flags say whether it follows a message of the same user and of the
 * same day, which the list uses to group rows.
 */
data class Message(
    var id: String? = null,
    var content: String = "",
    var username: String = "",
    var timestamp: Timestamp = Timestamp.now(),
    var lastUsername: Boolean = false,
    var lastTimestamp: Boolean = false
)
