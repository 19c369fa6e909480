package com.tencent.gcloud;

import com.tencent.gcloud.plugin.GCloudAppLifecycleObserver;

import java.util.ArrayList;
import java.util.List;

/** Test double of a GCloud observer that GCloudActivity registers by name: records the calls. */
public class GCloudAppLifecycleListener implements GCloudAppLifecycleObserver {
    public static final List<String> calls = new ArrayList<>();

    @Override public void onResume() { calls.add("resume"); }
    @Override public void onPause() { calls.add("pause"); }
    @Override public void onDestroy() { calls.add("destroy"); }
}
