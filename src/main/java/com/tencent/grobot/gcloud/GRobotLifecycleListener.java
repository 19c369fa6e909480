package com.tencent.grobot.gcloud;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.gcloud.plugin.GCloudAppLifecycleObserver;
import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.system.LifeCycle;

/**
 * Joins the assistant to the game: registered by name with GCloudAppLifecycle by the game's
 * activity, it hands that activity to GRobot and the activity's resume and pause to the open page.
 */
public class GRobotLifecycleListener implements GCloudAppLifecycleObserver {

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        GRobot.setActivity(activity);
    }

    @Override
    public void onResume() {
        LifeCycle.resume(true);
    }

    @Override
    public void onPause() {
        LifeCycle.pause(true);
    }
}
