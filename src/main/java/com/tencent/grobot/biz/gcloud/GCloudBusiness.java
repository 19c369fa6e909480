/*
 * Opens the GCloud assistant: show builds a GCloudSession from the port, key and pack, then runs
 * the shared XYBusiness.open flow, whose default pack is the one the session carries.
 */
package com.tencent.grobot.biz.gcloud;

import com.tencent.grobot.biz.xy.XYBaseBusiness;
import com.tencent.grobot.biz.xy.XYBusiness;

/**
 * The assistant the game opens with showNativeView(int, String).
 */
public final class GCloudBusiness extends XYBaseBusiness<GCloudSession> {

    public static GCloudSession show(int brokerPort, String accessKey, String packageUrl, String packageMD5) {
        GCloudSession ses = new GCloudSession(brokerPort, accessKey, packageUrl, packageMD5);
        // The session is returned only when open succeeded; open returns false without a host
        // context, and the caller then gets null.
        return XYBusiness.open(new GCloudBusiness(ses), TYPE_BUSINESS_SHOW) ? ses : null;
    }

    public GCloudBusiness(GCloudSession session) {
        super(session);
    }

    /** The pack of the game's remote config. */
    @Override
    protected String[] loadDefaultPack() {
        return new String[]{session.packageUrl(), session.packageMD5()};
    }
}
