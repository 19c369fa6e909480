// Stand-in for the push SDK's local message (served only as an AAR): the fields the game sets, kept
// as extras of the cached intent.
package com.tencent.android.tpush;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Each setter writes its value into one Bundle under a fixed key, later copied into an intent's
 * extras; setCustomContent stores the map as a JSON object string.
 */
public class XGLocalMessage {
    final Bundle extras = new Bundle();

    public void setMsgId(long msgId) { extras.putLong("msgId", msgId); }
    public void setNotificationId(int id) { extras.putInt("notificationId", id); }
    public void setType(int type) { extras.putInt("type", type); }
    public void setTitle(String title) { extras.putString("title", title); }
    public void setContent(String content) { extras.putString("content", content); }
    public void setDate(String date) { extras.putString("date", date); }
    public void setHour(String hour) { extras.putString("hour", hour); }
    public void setMin(String min) { extras.putString("min", min); }
    public void setAction_type(int actionType) { extras.putInt("action_type", actionType); }
    public void setIntent(String intent) { extras.putString("intent", intent); }
    public void setCustomContent(HashMap<String, Object> customContent) { extras.putString("custom_content", new JSONObject(customContent).toString()); }
    public void setIcon_type(int iconType) { extras.putInt("icon_type", iconType); }
    public void setIcon_res(String iconRes) { extras.putString("icon_res", iconRes); }
    public void setSmall_icon(String smallIcon) { extras.putString("small_icon", smallIcon); }
    public void setLights(int lights) { extras.putInt("lights", lights); }
    public void setRing(int ring) { extras.putInt("ring", ring); }
    public void setVibrate(int vibrate) { extras.putInt("vibrate", vibrate); }
    public void setStyle_id(int styleId) { extras.putInt("style_id", styleId); }
    public void setBuilderId(long builderId) { extras.putLong("builder_id", builderId); }
    public void setNotificationCategory(String category) { extras.putString("category", category); }
    public void setNotificationImportance(int importance) { extras.putInt("importance", importance); }
}
