// Plain stand-in for QuickBlox's chat connection (the video-call service is not rebuilt): it only
// remembers which user is logged in, for the life of the process.
package com.quickblox.chat;

import com.quickblox.users.model.QBUser;

public class QBChatService {
    private static QBChatService instance;

    private QBUser user;

    public static synchronized QBChatService getInstance() {
        if (instance == null) {
            instance = new QBChatService();
        }
        return instance;
    }

    public synchronized void login(QBUser user) {
        this.user = user;
    }

    public synchronized void logout() {
        user = null;
    }

    public synchronized boolean isLoggedIn() {
        return user != null;
    }

    public synchronized QBUser getUser() {
        return user;
    }
}
