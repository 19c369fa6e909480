/*
 * Keeps a process-wide map from key to session and picks the business for a session by its runtime
 * type. OtherSession.parse and XYBusiness.open store the session they open under
 * "current_session", and readers such as XYBusiness.isShowing look it up with get.
 */
package com.tencent.grobot.biz;

import com.tencent.grobot.biz.gcloud.GCloudBusiness;
import com.tencent.grobot.biz.gcloud.GCloudSession;
import com.tencent.grobot.biz.other.OtherBusiness;
import com.tencent.grobot.biz.other.OtherSession;
import com.tencent.grobot.biz.xy.XYBusiness;
import com.tencent.grobot.biz.xy.XYSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sessions opened in this process by key ("current_session" is the one last opened), and the
 * business that serves each kind of session.
 */
public final class Sessions {
    /**
     * A ConcurrentHashMap, so puts and gets from different threads need no lock; it rejects null
     * keys and values, so put with a null session throws.
     */
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private Sessions() {
    }

    public static Session get(String key) {
        return SESSIONS.get(key);
    }

    public static void put(String key, Session session) {
        SESSIONS.put(key, session);
    }

    /**
     * The three checks do not overlap; a session of any other type, or null, falls through to the
     * exception, e.g. null gives "no business for null".
     */
    public static SessionBusiness<?> newBusiness(Session session) {
        if (session instanceof OtherSession) {
            return new OtherBusiness((OtherSession) session);
        }
        if (session instanceof GCloudSession) {
            return new GCloudBusiness((GCloudSession) session);
        }
        if (session instanceof XYSession) {
            return new XYBusiness((XYSession) session);
        }
        throw new IllegalArgumentException("no business for " + session);
    }
}
