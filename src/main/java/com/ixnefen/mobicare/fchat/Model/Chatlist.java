/*
 * One Chatlist entry, matching what chatlistEntry writes: the partner's key and the latest message
 * time.
 */
package com.ixnefen.mobicare.fchat.Model;

public class Chatlist {

    private String id;
    private long timestamp;

    public Chatlist() {
    }

    public String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
