package com.tencent.grobot.api.system;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the host's resume and pause on to the open pages. galatea is true when the call comes
 * from the game's own activity, false from the SDK's CoreActivity.
 */
public class LifeCycle {

    public interface Listener {
        void onResume(boolean galatea);

        void onPause(boolean galatea);
    }

    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void put(Listener listener) {
        LISTENERS.addIfAbsent(listener);
    }

    public static void remove(Listener listener) {
        LISTENERS.remove(listener);
    }

    public static void resume(boolean galatea) {
        for (Listener listener : LISTENERS) {
            listener.onResume(galatea);
        }
    }

    public static void pause(boolean galatea) {
        for (Listener listener : LISTENERS) {
            listener.onPause(galatea);
        }
    }

    private LifeCycle() {
    }
}
