/*
 * Drives the background downloader through one complete pack load and one failed load, using a
 * callback that records its events as strings. startLoad begins a run and each tick advances it. A
 * finished or failed run lets startLoad start again.
 */
package com.belmeno.mgpa.bgdownloadlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalrizo.soc.SocMainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreDownloadTest {
    private final List<String> events = new ArrayList<>();

    @Test
    public void packLoadsTickByTickAndWriteFailureEndsTheRun() throws Exception {
        Activity activity = Robolectric.buildActivity(SocMainActivity.class).setup().get();
        BgDownloader4TGPA downloader = BgDownloader4TGPA.getInstance();
        downloader.setCallback(new PreDownloadCallback() {
            public void onDownloadInit(String[] names, long[] sizes, int count) {
                events.add("init " + Arrays.toString(names) + Arrays.toString(sizes) + count);
            }
            public void onDownloadProgress(String name, long done, long total) { events.add(name + " " + done + "/" + total); }
            public void onDownloadReturn(String name, int result) { events.add("return " + name + " " + result); }
            public void onDownloadSuccess() { events.add("success"); }
            public void onDownloadError(int error) { events.add("error " + error); }
        });
        downloader.onCreate(activity, "pack1");
        assertTrue(downloader.startLoad());
        // A second start is refused while the first run is still going.
        assertFalse(downloader.startLoad());
        for (int i = 0; i < 4; i++) downloader.tick();
        // Four ticks are enough for a pack of size 3: init, three progress steps, return code 0
        // for the pack, then success.
        assertEquals(List.of("init [pack1][3]1", "pack1 1/3", "pack1 2/3", "pack1 3/3", "return pack1 0", "success"), events);
        File pack = new File(activity.getExternalFilesDir(""), "pack1");
        // The three characters on disk match the size 3 reported at init.
        assertEquals("012", Files.readString(pack.toPath()));

        assertTrue(downloader.startLoad());
        // Removing the file and then its now-empty directory makes the next write fail; the
        // directory delete only succeeds once the file is gone.
        assertTrue(pack.delete() && pack.getParentFile().delete());
        downloader.tick();
        // The failed write ends with error 2, and it ends the run, since startLoad is accepted
        // again below.
        assertEquals("error 2", events.get(events.size() - 1));
        assertTrue(downloader.startLoad());
        downloader.stopLoad();
        downloader.onDestroy();
    }
}
