package com.tencent.grobot.gcloud;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.gcloud.plugin.GCloudAppLifecycleObserver;
import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.system.LifeCycle;
import com.tencent.grobot.nb.engine.XYExtendPackages;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.up.nb.core.utils.GlobalUtil;

/**
 * Joins the assistant to the game: registered by name with GCloudAppLifecycle by the game's
 * activity, it hands that activity to GRobot and the activity's resume, pause and permission results
 * to the open page.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (HippyAPIProvider pkg : GlobalUtil.getInstance().getHippyPackages()) {
            if (pkg instanceof XYExtendPackages) {
                ((XYExtendPackages) pkg).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
