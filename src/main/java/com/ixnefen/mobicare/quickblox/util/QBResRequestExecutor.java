/*
 * Signing out here only logs the current user out of the chat service.
 */
package com.ixnefen.mobicare.quickblox.util;

import com.quickblox.chat.QBChatService;

public class QBResRequestExecutor {

    public void signOut() {
        QBChatService.getInstance().logout();
    }
}
