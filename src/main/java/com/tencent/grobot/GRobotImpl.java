/*
 * Implements IGRobot by logging each call through TLog and forwarding it to the XY or GCloud
 * business classes, JNIManager or FFI. Both showNativeView variants pass the session they get back
 * to StoreSessionParams, which records its game id, openid and debug flag in GRobot's SDK init
 * parameters.
 */
package com.tencent.grobot;

import androidx.annotation.Nullable;

import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.IGRobot;
import com.tencent.grobot.biz.gcloud.GCloudBusiness;
import com.tencent.grobot.biz.xy.XYBaseBusiness;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.biz.xy.XYBusiness;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.system.FFI;
import com.tencent.up.nb.core.utils.TLog;

public class GRobotImpl implements IGRobot {
    private static final String TAG = "GRobotImpl";

    @Override
    public void showNativeView(String openAYouRequest) {
        TLog.i(TAG, "showNativeView: " + openAYouRequest);

        // The request-string overload goes through XYBusiness, while the port/key overload below
        // goes through GCloudBusiness.
        StoreSessionParams(XYBusiness.show(openAYouRequest));
    }

    @Override
    public void showNativeView(int brokerPort, String accessKey) {
        String packageUrl = GRobot.getStringFromRemote("XYPackageURL");
        String packageMD5 = GRobot.getStringFromRemote("XYPackageMD5");
        // Missing remote values become empty strings, so GCloudBusiness.show never receives null
        // for the package URL or MD5.
        if (packageUrl == null) {
            packageUrl = "";
        }
        if (packageMD5 == null) {
            packageMD5 = "";
        }

        TLog.i(TAG, "showNativeView: " + brokerPort + " " + accessKey + " " + packageUrl + " " + packageMD5);

        StoreSessionParams(GCloudBusiness.show(brokerPort, accessKey, packageUrl, packageMD5));
    }

    @Override
    public void onGlobalCallback(int type, String message) {
        TLog.i(TAG, "onGlobalCallback: " + type + " " + message);
        // A null message is passed to the native side as an empty string.
        JNIManager.globalCallback(type, message == null ? "" : message);
    }

    @Override
    public void init(String config) {
        TLog.i(TAG, "init: " + config);
        XYBusiness.preload(config);
    }

    @Override
    public void closeNativeView() {
        TLog.i(TAG, "closeNativeView");
        XYBaseBusiness.close();
    }

    @Override
    public void closeGCloudView() {
        TLog.i(TAG, "closeGCloudView");
        // Same call as closeNativeView, so both close methods end in XYBaseBusiness.close.
        XYBaseBusiness.close();
    }

    @Override
    public void OnSpeechToText(String text, int isFinal) {
        TLog.i(TAG, "OnSpeechToText: " + text + " " + isFinal);
        XYBusiness.onSpeechToText(text, isFinal);
    }

    @Override
    public boolean isShowing() {
        return XYBusiness.isShowing();
    }

    @Override
    public void initFFI() {
        FFI.init(null);
    }

    @Override
    public void printLog(int level, String tag, String msg) {
        FFI.log(level, tag, msg);
    }

    @Override
    public long loadSo(String soName, int flags) {
        return JNIManager.loadSo(soName, flags);
    }

    @Override
    public void prefetchLogConfig(String config) {
        FFI.prefetchConfig(config);
    }

    private void StoreSessionParams(@Nullable final XYBaseSession session) {
        // A null session returned by show leaves the previously stored params unchanged.
        if (session == null) {
            return;
        }
        // The debug flag is true only when debug() is exactly 1; 0, 2 or any other value gives
        // false.
        GRobot.setSdkInitExParams(new GRobot.SdkInitExParams(session.gameId(), session.openid(), session.debug() == 1));
    }
}
