package com.tencent.grobot.biz;

/**
 * Listens to a business's session.
 */
public interface BusinessListener<T extends Session> {
    void onSessionChanged(T session);
}
