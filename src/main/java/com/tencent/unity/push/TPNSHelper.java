/*
 * Bridges Unity calls to the push SDK. It schedules local notifications from a JSON description,
 * and it finds, deletes or logs the ones it scheduled among the SDK's cached message intents. It
 * also keeps the custom content of the last opened push until the game collects it. One shared
 * instance, reached through shareInstance, holds the application context taken from the current
 * Unity activity and the pending offline content. Local messages are stored under the negated
 * caller id, which is how the delete and print paths tell them apart from other messages.
 */
package com.tencent.unity.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.message.MessageManager;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class TPNSHelper {
    /**
     * Set once in the constructor from the current Unity activity's application context, and used
     * for every SDK call.
     */
    private Context mContext;
    private static TPNSHelper tpnsHelper;

    private HashMap<String, Object> customContentMap = new HashMap<>();
    /**
     * Custom content of the last intent passed to AnalyzeMessage. GetOfflinePushCustomContent
     * hands it out once and then resets it to null.
     */
    private String OfflinePushCustomContent ;

    public TPNSHelper(){
        if (mContext == null){
            // 获取当前Unity的上下文
            mContext = UnityPlayer.currentActivity.getApplicationContext();
        }
    }

    /**
     * Creates the instance lazily on the first call. UnityPlayer.currentActivity must already be
     * set at that moment.
     */
    public static TPNSHelper shareInstance() {
        if (tpnsHelper == null) {
            tpnsHelper = new TPNSHelper();
        }
        return tpnsHelper;
    }

    //添加本地推送
    public void AddLocalNotification(int notifyId, String msg, long msgId) { // msgId 由 unity 传入，取负后作为本地消息 ID
        // Bad JSON, or any missing required key (type, title, content, date, hour, min,
        // actionType, intent, iconType, lights, ring, vibrate, styleID, builderID, importance),
        // throws. The error is logged and no notification is added. customContent, iconRes,
        // smallIcon and category are optional.
        try {
            JSONObject jsonObject = new JSONObject(msg);
            XGLocalMessage localMsg = new XGLocalMessage();
            //自定义推送数字标识
            long localMsgId = msgId * -1;
            // For example, msgId 7 is stored as -7, and DeleteLocalNotification(7) later matches
            // it by negating the cached id back.
            localMsg.setMsgId(localMsgId);
            localMsg.setNotificationId(notifyId);
            // 通知类型
            localMsg.setType(jsonObject.getInt("type"));
            // 通知标题
            localMsg.setTitle(jsonObject.getString("title"));

            // 通知内容
            localMsg.setContent(jsonObject.getString("content"));
            // 通知日期
            localMsg.setDate(jsonObject.getString("date"));
            //通知小时
            localMsg.setHour(jsonObject.getString("hour"));
            //通知分钟
            localMsg.setMin(jsonObject.getString("min"));

            // 响应点击动作类型
            localMsg.setAction_type(jsonObject.getInt("actionType"));
            // 响应点击动作内容
            localMsg.setIntent(jsonObject.getString("intent"));

            if (jsonObject.has("customContent")) {
                // customContent holds a JSON object encoded as a string, and its top-level keys
                // are copied into the map.
                JSONObject customContentObject = new JSONObject(jsonObject.getString("customContent"));
                // The map is a field reused across calls, so it is cleared first to keep keys from
                // an earlier message out of this one.
                customContentMap.clear();
                Iterator<?> keys = customContentObject.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    customContentMap.put(key, customContentObject.get(key));
                }
                localMsg.setCustomContent(customContentMap);
            }
            // 通知图标类型
            localMsg.setIcon_type(jsonObject.getInt("iconType"));

            // 通知大图标
            if (jsonObject.has("iconRes")) {
                localMsg.setIcon_res(jsonObject.getString("iconRes"));
            }

            // 通知小图标
            if (jsonObject.has("smallIcon")) {
                localMsg.setSmall_icon(jsonObject.getString("smallIcon"));
            }

            // 灯光
            localMsg.setLights(jsonObject.getInt("lights"));
            // 铃声
            localMsg.setRing(jsonObject.getInt("ring"));
            // 震动
            localMsg.setVibrate(jsonObject.getInt("vibrate"));
            // 通知栏样式
            localMsg.setStyle_id(jsonObject.getInt("styleID"));

            localMsg.setBuilderId(jsonObject.getLong("builderID"));//推送通知的样式ID
            if (jsonObject.has("category")) {
                localMsg.setNotificationCategory(jsonObject.getString("category"));
            }
            localMsg.setNotificationImportance(jsonObject.getInt("importance"));

            XGPushManager.addLocalNotification(mContext, localMsg);
        }catch (Exception e){
            Log.e("TPNSHelper","JSON 解析错误: " + e.getMessage());
        }
    }
    /**
     * Cached intents carry their id in the "msgId" extra. An intent without it reads as 0 and,
     * like every non-negative id, is skipped, so only locally added messages are deleted. Every
     * cached entry whose id matches is deleted; for example, msgId 7 removes each entry stored as
     * -7.
     */
    public void DeleteLocalNotification(long msgId) {
        MessageManager instance = MessageManager.getInstance();
        ArrayList<Intent> newCachedMsgIntentList = instance.getNewCachedMsgIntentList(mContext);
        // Null means nothing is cached, and then nothing is deleted.
        if(newCachedMsgIntentList != null){
            for (Intent intent : newCachedMsgIntentList) {
                long msgIdNew = intent.getLongExtra("msgId", 0);
                if(msgIdNew < 0 && msgId == msgIdNew*-1){
                    instance.deleteCachedMsgIntent(mContext, msgIdNew);
                    Log.i("TPNSHelper","DeleteLocalNotification Suc To Delete: " + msgIdNew);
                }
            }
        }
    }
    /**
     * Logs the stored ids as they are, so locally added messages show up as negative numbers.
     */
    public void PrintAllLocalNotification() {
        MessageManager instance = MessageManager.getInstance();
        ArrayList<Intent> newCachedMsgIntentList = instance.getNewCachedMsgIntentList(mContext);
        if(newCachedMsgIntentList != null){
            for (Intent intent : newCachedMsgIntentList) {
                long msgIdNew = intent.getLongExtra("msgId", 0);
                Log.i("TPNSHelper","PrintAllLocalNotification: " + msgIdNew);
            }
        }
    }

    /**
     * Keeps the custom content of the intent that opened the app so the game can poll for it
     * later. A second call before it is collected replaces the earlier value.
     */
    public void AnalyzeMessage(Context context, Intent intent){
        Log.i("TPNSHelper","Begin AnalyzeIntent Get Intent Uri: " + intent.getData());
        String customContent = XGPushManager.getCustomContentFromIntent(context, intent);
        Log.i("TPNSHelper","getCustomContentFromIntent: " + customContent );
        OfflinePushCustomContent = customContent;
    }

    // 返回并清除上一次缓存的 CustomContent
    public String GetOfflinePushCustomContent(){
        String content = OfflinePushCustomContent;
        OfflinePushCustomContent = null;
        return content;
    }
}
