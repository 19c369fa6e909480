/*
 * Adds, deletes and lists local push notifications through the TPNSHelper singleton once a game
 * activity is set up, then checks what the listing logs under tag TPNSHelper.
 */
package com.tencent.unity.push;

import static org.junit.Assert.assertEquals;

import com.dalrizo.soc.SocMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String MSG = "{type:1,title:'t',content:'c',date:'20261217',hour:'09',min:'30',actionType:1,"
            + "intent:'',iconType:0,lights:1,ring:1,vibrate:1,styleID:0,builderID:0,importance:3,customContent:'{\"k\":1}'}";

    @Test
    public void localNotificationsAddDeleteList() {
        Robolectric.buildActivity(SocMainActivity.class).setup();
        TPNSHelper helper = TPNSHelper.shareInstance();

        helper.AddLocalNotification(1, MSG, 42);
        helper.AddLocalNotification(2, MSG, 43);
        // This message lacks content and the other fields, and it does not appear in the listing.
        helper.AddLocalNotification(3, "{type:1,title:'no content'}", 44);
        helper.DeleteLocalNotification(-43);
        helper.DeleteLocalNotification(42);
        // Clears earlier logs so that only the listing's lines are collected; after these adds and
        // deletes, the single listed entry is -43.
        ShadowLog.clear();
        helper.PrintAllLocalNotification();
        List<String> listed = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TPNSHelper")) listed.add(item.msg);
        assertEquals(List.of("PrintAllLocalNotification: -43"), listed);
    }
}
