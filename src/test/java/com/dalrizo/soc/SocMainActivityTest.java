/*
 * Tests the game's main activity under Robolectric, using test doubles that record what it passes
 * on. It covers the launch command line, push content from intents, lifecycle calls fanned out to
 * observers, crash-report settings, compatibility rules and their dialogs, fold state and the
 * notch safe area. Static recorders are cleared before each test. Most tests build the activity
 * through setup so it reaches the resumed state.
 */
package com.dalrizo.soc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.belmeno.mgpa.foldscreen.FoldScreenManager;
import com.tencent.gcloud.GCloudAppLifecycleListener;
import com.tencent.gcloud.plugin.PluginUtils;
import com.tencent.unity.push.TPNSHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.uqm.crashsight.crashreport.CrashReport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SocMainActivityTest {
    @Before
    public void clear() {
        UnityPlayer.sentMessages.clear();
        GCloudAppLifecycleListener.calls.clear();
        SocMainActivity.safeRect = null;
    }

    private ActivityController<SocMainActivity> start(Intent intent) {
        // setup runs create, start, post-create and resume, and makes the activity visible.
        return Robolectric.buildActivity(SocMainActivity.class, intent).setup();
    }

    @Test
    public void startsUnityWithDeviceInfoAndHandsOnIntents() {
        Intent launch = new Intent().putExtra("unity", "-base").putExtra("custom_content", "{\"page\":1}");
        SocMainActivity activity = start(launch).get();
        assertSame(activity, UnityPlayer.currentActivity);
        // The unity extra comes first, followed by the flags the activity adds.
        assertEquals("-base -force-vulkan -screen-quality low -force-gfx-direct", UnityPlayerActivity.commandLine);
        assertEquals("{\"page\":1}", TPNSHelper.shareInstance().GetOfflinePushCustomContent());
        // The push content is handed out once; a second read finds nothing until a new intent
        // brings more.
        assertNull(TPNSHelper.shareInstance().GetOfflinePushCustomContent());
        activity.onNewIntent(new Intent().putExtra("custom_content", "{\"page\":2}"));
        assertEquals("{\"page\":2}", TPNSHelper.shareInstance().GetOfflinePushCustomContent());
    }

    @Test
    public void loadsPluginsAndFansOutLifecycleToObserversByName() {
        ActivityController<SocMainActivity> controller = start(new Intent());
        GCloudActivity.loadPluginByReflection("GPM");
        assertEquals("not available: GPM", ShadowLog.getLogsForTag("PluginUtils").get(0).msg);
        controller.pause().resume().pause().stop().destroy();
        // setup gave the first resume. stop adds nothing because the observer has no stop call, so
        // pause, resume, pause and destroy follow.
        assertEquals(java.util.Arrays.asList("resume", "pause", "resume", "pause", "destroy"), GCloudAppLifecycleListener.calls);
    }

    /** The plugin loader fails on the plugins this machine lacks (so they fall back to System.loadLibrary), loads nothing. */
    @Implements(PluginUtils.class)
    public static class PluginLoaderFails {
        @Implementation
        protected static void loadLibrary(String libName) {
            // Throws for any plugin whose library file is not under target/native, as the loader
            // would fail for it.
            if (!new File("target/native/lib" + libName + ".so").exists()) throw new IllegalStateException();
        }
    }

    @Test
    @Config(shadows = PluginLoaderFails.class)
    public void missingPluginsWithoutTheLoaderLeaveTheActivityClassLoadable() {
        // Passes when no exception escapes the reflective load.
        GCloudActivity.loadPluginByReflection("GPM");
    }

    @Test
    public void crashReportingTakesClientVersionFirst() throws Exception {
        start(new Intent());
        // Before any client_version.txt exists, these settings come from the app's configuration.
        assertEquals("https://crashsight.example/pb/async", CrashReport.serverUrl);
        assertEquals("soc-app-id", CrashReport.appId);
        assertEquals("1.0.0", CrashReport.appVersion);
        try (FileWriter w = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "client_version.txt"))) {
            // Only the first line is taken as the version.
            w.write("2.5.1\nignored\n");
        }
        // A second start rereads the file, so the version written above wins.
        start(new Intent());
        assertEquals("2.5.1", CrashReport.appVersion);
        com.uqm.crashsight.core.api.crash.UQMCrash.attachmentMessage = "scene=3 battery=15%";
        // The attachment message set beforehand comes back from the crash callback under extmsg.
        Map<String, String> extra = CrashReport.strategy.getCrashHandleCallback().onCrashHandleStart(1, "t", "m", "s");
        assertEquals("scene=3 battery=15%", extra.get("extmsg"));
    }

    @Test
    public void compatibilityRulesGiveOptionsArgsAndEnvironment() throws Exception {
        SocMainActivity activity = start(new Intent()).get();
        // The default test device matches no blocking rule. It matches -lowres with value 720,
        // leaves -blackdevice false in the JSON, and sets SOC_TEST_ENV, which the base activity
        // logs.
        assertFalse(activity.isDeviceUnsupported());
        assertTrue(activity.isCompatibilityOptionMatched("-lowres"));
        assertEquals("720", activity.getCompatibilityOptionStringValue("-lowres"));
        assertFalse(new JSONObject(activity.getCompatOptionsAsJson()).getBoolean("-blackdevice"));
        assertTrue(ShadowLog.getLogsForTag("SocActivityBase").stream().anyMatch(l -> l.msg.equals("Set env: SOC_TEST_ENV = on")));
    }

    @Test
    public void unsupportedDeviceDialogNamesTheDeviceAndItsOkFinishes() {
        // A model of blackphone matches the unsupported-device rule.
        ShadowBuild.setModel("blackphone");
        SocMainActivity activity = start(new Intent()).get();
        assertTrue(activity.isDeviceUnsupported());
        activity.showDeviceUnsupportedDialog();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Unsupported device", shadowOf(dialog).getTitle().toString());
        assertEquals("Sorry, this device (" + Build.BRAND + " blackphone, " + Build.HARDWARE + ") is not supported yet.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click handling that the button posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemDialogShowsWhatUnitySends() {
        SocMainActivity activity = start(new Intent()).get();
        activity.showSystemDialog("Update", "A new version is ready", "Later");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("A new version is ready", shadowOf(dialog).getMessage().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // This button only dismisses the dialog; unlike the unsupported-device one, it doesn't
        // finish the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void foldStateGoesToUnityAtStartAndOnChange() {
        FoldScreenManager.getInstance().setFoldStatus(0);
        ActivityController<SocMainActivity> controller = start(new Intent());
        // The state set before start is sent once the activity is up.
        assertTrue(UnityPlayer.sentMessages.contains("PlatformListener.OnFoldChange(0)"));
        FoldScreenManager.getInstance().setFoldStatus(2);
        assertTrue(UnityPlayer.sentMessages.contains("PlatformListener.OnFoldChange(2)"));
        assertEquals(2, SocMainActivity.getFoldScreenState());
        // While stopped, fold changes aren't forwarded; after restart and resume they are again.
        controller.pause().stop();
        UnityPlayer.sentMessages.clear();
        FoldScreenManager.getInstance().setFoldStatus(1);
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        controller.restart().resume();
        FoldScreenManager.getInstance().setFoldStatus(0);
        assertTrue(UnityPlayer.sentMessages.contains("PlatformListener.OnFoldChange(0)"));
    }

    @Test
    public void notchSafeAreaComesFromTheCutoutInsets() {
        SocMainActivity activity = start(new Intent()).get();
        // No cutout has been reported yet, so there is no safe area.
        assertNull(SocMainActivity.getTGPAHeightWeight());
        android.util.DisplayMetrics m = activity.getResources().getDisplayMetrics();
        WindowInsets insets = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null)).build();
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
        // The top inset comes off the height, height first: a 470-pixel-high, 320-wide screen
        // gives 390,320.
        assertEquals((m.heightPixels - 80) + "," + m.widthPixels, SocMainActivity.getTGPAHeightWeight());
    }
}
