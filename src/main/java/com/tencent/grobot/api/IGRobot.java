package com.tencent.grobot.api;

/**
 * What GRobot hands on to the implementation it loads by name (com.tencent.grobot.GRobotImpl).
 */
public interface IGRobot {
    void showNativeView(String request);

    void showNativeView(int brokerPort, String accessKey);

    void onGlobalCallback(int type, String message);

    void init(String config);

    void closeNativeView();

    void closeGCloudView();

    void OnSpeechToText(String text, int isFinal);

    boolean isShowing();

    void initFFI();

    void printLog(int level, String tag, String msg);

    long loadSo(String soName, int flags);

    void prefetchLogConfig(String config);
}
