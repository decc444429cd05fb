/*
 * Holds one token string; the empty constructor leaves it null.
 */
package com.ixnefen.mobicare.fchat.Notifications;

public class Token {

    private String token;

    public Token() {
    }

    public Token(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
