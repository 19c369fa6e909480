// Stand-in for the resource-delivery SDK's entry: hands out resource hubs that serve resources from the local folder set by the system property "reshub.local.dir".
package com.tencent.rdelivery.reshub.core;

import android.app.Application;

import com.tencent.raft.standard.report.IRReport;
import com.tencent.rdelivery.dependencyimpl.HttpsURLConnectionNetwork;
import com.tencent.rdelivery.reshub.api.IResHub;
import com.tencent.rdelivery.reshub.api.ResHubInstanceExtraParams;
import com.tencent.rdelivery.reshub.api.TargetType;
import com.tencent.rdelivery.reshub.net.ResHubDefaultDownloadImpl;

public class ResHubCenter {
    public static final ResHubCenter INSTANCE = new ResHubCenter();

    public interface LogDelegate {
        void log(int priority, String tag, String msg, Throwable throwable);
    }

    LogDelegate logDelegate;
    IRReport report;

    public void initWithoutResHubParams(Application application, ResHubDefaultDownloadImpl download,
                                        HttpsURLConnectionNetwork network, IRReport report, Object a, Object b, Object c) {
        // This stub keeps only the report; the application, downloader and network go unused.
        this.report = report;
    }

    public void setLogDelegate(LogDelegate logDelegate) {
        this.logDelegate = logDelegate;
    }

    public IResHub getResHub(String appId, String appKey, TargetType target, String env, Object a, Object b,
                             ResHubInstanceExtraParams extraParams) {
        // A new hub per call here; only appId and env are used.
        return new LocalResHub(this, appId, env);
    }
}
