/*
 * Read-only shape of one record under Chats: the sender and receiver user keys, the text, and the
 * send time in epoch milliseconds.
 */
package com.ixnefen.mobicare.fchat.Model;

public class Chat {

    private String sender;
    private String receiver;
    private String message;
    private long timestamp;

    public Chat() {
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
