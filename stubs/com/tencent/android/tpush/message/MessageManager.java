// Stand-in for the push SDK's message cache (served only as an AAR): the local messages, as intents
// that carry their "msgId".
package com.tencent.android.tpush.message;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class MessageManager {
    private static final MessageManager instance = new MessageManager();
    private final ArrayList<Intent> cached = new ArrayList<>();

    public static MessageManager getInstance() {
        return instance;
    }

    public synchronized void cache(Intent intent) {
        cached.add(intent);
    }

    public synchronized ArrayList<Intent> getNewCachedMsgIntentList(Context context) {
        return new ArrayList<>(cached);
    }

    public synchronized void deleteCachedMsgIntent(Context context, long msgId) {
        cached.removeIf(i -> i.getLongExtra("msgId", 0) == msgId);
    }
}
