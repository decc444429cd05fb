// Stand-in for Firebase Cloud Messaging's message: a sender, a data payload and an optional
// notification body; see FirebaseMessagingService.
package com.google.firebase.messaging;

import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /** data may be null (no payload); notificationBody null means the message has no notification. */
    public RemoteMessage(String from, Map<String, String> data, String notificationBody) {
        this.from = from;
        this.data = data == null ? new LinkedHashMap<>() : new LinkedHashMap<>(data);
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
