/*
 * Holds the message list that GsonPreference serializes as one JSON object.
 */
package com.zallazo.app.chat;

import java.util.List;

public class MessageCache {
    public List<Message> messages;

    public MessageCache(List<Message> messages) {
        this.messages = messages;
    }
}
