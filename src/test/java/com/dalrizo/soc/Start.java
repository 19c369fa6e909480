package com.dalrizo.soc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The README's start command: the launcher activity through create, start and resume, its log on the console. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(SocMainActivity.class).create().start().resume();
    }
}
