package com.tencent.grobot.biz;

/**
 * A session string that cannot be opened.
 */
public class SessionsException extends Exception {
    public SessionsException(String message) {
        super(message);
    }
}
