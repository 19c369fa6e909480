package com.tencent.grobot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Log;

import com.dalrizo.soc.SocMainActivity;
import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.common.ApiLog;
import com.tencent.grobot.sdkfix.PatchErrorGuard;
import com.tencent.grobot.sdkfix.PatchListener;
import com.tencent.grobot.sdkfix.PatchManager;
import com.tencent.grobot.sdkfix.bean.PatchMeta;
import com.tencent.grobot.sdkfix.bean.PatchState;
import com.tencent.grobot.sdkfix.impl.PatchLoader;
import com.tencent.grobot.sdkfix.impl.PatchLog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 23: the patch fetched (resource hub) or put in test_hotfix, applied before the impl loads on each start; getSoPath, loadSo. */
@RunWith(RobolectricTestRunner.class)
public class HotfixTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void patchAppliedAndGuarded() throws Exception {
        SocMainActivity game = Robolectric.buildActivity(SocMainActivity.class).setup().get();
        // The installed app's library folder, ".../lib/arm64" as on a 64-bit Arm device.
        String libDir = tmp.newFolder("lib", "arm64").getPath();
        game.getApplicationInfo().nativeLibraryDir = libDir;
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.nativeLibraryDir = libDir;
        String packaged = libDir + "/libgrobot.so";
        List<String> results = new ArrayList<>();
        PatchManager.setPatchListener(new PatchListener() {
            @Override public void onPatchApplied() { results.add("applied"); }
            @Override public void onPatchApplyFailed(String reason) { results.add(reason); }
        });

        // No patch: the packaged library; loadSo reaches the game's loader, 0 for a library that does not load.
        GRobotLogTest.newStart();
        assertEquals(packaged, GRobot.getSoPath("grobot"));
        assertEquals(0, GRobot.loadSo("/nowhere/libx.so", 0));
        assertTrue(logged("libgrobot", "loadSo /nowhere/libx.so 0 -> "));

        // The fetched "hotfix" resource without metadata.json.
        File res = tmp.newFolder("reshub");
        new File(res, "hotfix").mkdirs();
        System.setProperty("reshub.local.dir", res.getPath());
        GRobotLogTest.newStart();
        assertEquals(packaged, GRobot.getSoPath("grobot"));
        assertTrue(logged("PatchLoader", "load metadata fail!"));

        // test_hotfix wins over the fetched one; a patch built for another SDK version is refused.
        Context patchContext = PatchManager.getAppContext();
        File test = new File(patchContext.getExternalFilesDir(null), "test_hotfix");
        write(new File(test, "metadata.json"), "{\"baseVersion\":\"5.0.5.1\",\"patchVersion\":\"1\",\"gitHash\":\"h\",\"jniLibs\":[]}");
        GRobotLogTest.newStart();
        assertEquals(packaged, GRobot.getSoPath("grobot"));
        assertTrue(logged("PatchLoader", "expected 5.0.6.94, got 5.0.5.1"));

        // A patch whose dex does not load (as under the JVM) is reported to the listener.
        String abi = "arm64-v8a";
        String meta = "{\"baseVersion\":\"5.0.6.94\",\"patchVersion\":\"2\",\"gitHash\":\"h\",\"jniLibs\":[\"" + abi + "/libgrobot.so\"]}";
        write(new File(test, "metadata.json"), meta);
        write(new File(test, "jni/" + abi + "/libgrobot.so"), "patched");
        write(new File(test, "classes.dex"), "not a dex");
        GRobotLogTest.newStart();
        assertEquals(packaged, GRobot.getSoPath("grobot"));
        assertEquals(List.of("apply classes patch fail"), results);

        // Without dex: applied, the library maps to the patch's copy.
        new File(test, "classes.dex").delete();
        GRobotLogTest.newStart();
        String patched = new File(patchContext.getCacheDir(), "test_hotfix/jni/" + abi + "/libgrobot.so").getPath();
        assertEquals(patched, GRobot.getSoPath("grobot"));
        assertEquals("applied", results.get(1));
        assertTrue(logged("libgrobot", "startCatchNativeCrash"));
        assertEquals(patched, ((BaseDexClassLoader) PatchManager.getPatchedClassLoader()).findLibrary("grobot"));

        // A rollback drops the patch's class loader and state.
        assertTrue(PatchLoader.unApplyPatch());
        assertNull(PatchManager.getPatchedClassLoader());
        PatchState state = new PatchState();
        PatchLoader.fillState(state);
        assertNull(state.appliedVersion);

        // A meta saved without a git hash, its library entry padded, loads and maps the library; the
        // patch applied twice in a process, the crash below still reaches the guard.
        new PatchMeta("5.0.6.94", "3", null, List.of(" " + abi + "/libgrobot.so\n")).saveToFile(new File(test, "metadata.json"));
        GRobotLogTest.newStart();
        assertEquals(patched, GRobot.getSoPath("grobot"));

        // The game crashes while the patch is new: the guard refuses it on the next start (a new guard).
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        Field guard = PatchErrorGuard.class.getDeclaredField("INSTANCE");
        guard.setAccessible(true);
        guard.set(null, null);
        GRobotLogTest.newStart();
        assertEquals(packaged, GRobot.getSoPath("grobot"));
        assertTrue(logged("PatchErrorGuards", "crashed for 1 times"));
        System.clearProperty("reshub.local.dir");
        ApiLog.setLogDelegator(null);
        PatchLog.setLogDelegator(null);
    }
}
