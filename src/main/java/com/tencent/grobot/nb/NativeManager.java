/*
 * Singleton relay that holds at most one keyboard listener and forwards keyboard events to it.
 * Setting a new listener replaces the old one, and events that arrive after release are dropped.
 */
package com.tencent.grobot.nb;

import com.tencent.grobot.nb.modules.KeyBoardListener;

/**
 * Hands the keyboard events the page's screen sees to the module that tells JS.
 */
public final class NativeManager {
    private static final NativeManager INSTANCE = new NativeManager();
    /**
     * volatile, so a listener set or released on one thread is seen by the thread that reports
     * events.
     */
    private volatile KeyBoardListener keyBoardListener;

    public static NativeManager getInstance() {
        return INSTANCE;
    }

    private NativeManager() {
    }

    public void setKeyBoardListener(KeyBoardListener listener) {
        keyBoardListener = listener;
    }

    public void releaseKeyBoardListener() {
        keyBoardListener = null;
    }

    public void onKeyBoardShow(boolean showed, int type, int height) {
        // Copied to a local, so a release between the null check and the call cannot cause a
        // NullPointerException.
        KeyBoardListener listener = keyBoardListener;
        if (listener != null) {
            listener.onKeyBoardEvent(showed, type, height);
        }
    }
}
