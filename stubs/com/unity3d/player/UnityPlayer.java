// Stand-in for Unity's UnityPlayer (the game engine): keeps the current activity and records the
// messages that Java sends to the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Each message as "object.method(argument)", in the order sent. */
    public static final List<String> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        String message = gameObject + "." + method + "(" + argument + ")";
        Log.i("Unity", "UnitySendMessage " + message);
        synchronized (sentMessages) {
            sentMessages.add(message);
        }
    }
}
