// Stand-in for the push SDK's manager (served only as an AAR): local notifications go to the
// MessageManager's cache; the custom content of a notification's intent is its "custom_content".
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.message.MessageManager;

public class XGPushManager {
    public static void addLocalNotification(Context context, XGLocalMessage message) {
        MessageManager.getInstance().cache(new Intent().putExtras(message.extras));
    }

    public static String getCustomContentFromIntent(Context context, Intent intent) {
        return intent == null ? null : intent.getStringExtra("custom_content");
    }
}
