package com.tencent.grobot.biz;

/**
 * Listens to a business's session (SessionBusiness keeps the list; it calls none yet).
 */
public interface BusinessListener<T extends Session> {
}
