package com.zallazo.app.chat;

import java.util.List;

/**
 * Wrapper that lets Gson store the whole message list as one JSON object.
 */
public class MessageCatch {
    public List<Message> messages;

    public MessageCatch(List<Message> messages) {
        this.messages = messages;
    }
}
