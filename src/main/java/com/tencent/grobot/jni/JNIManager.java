package com.tencent.grobot.jni;

/**
 * The SDK's side of its bridge to the game: the calls that reach the game are native, answered by
 * the game's libgrobot (loaded by GRobot).
 */
public class JNIManager {

    /** Result of an open or close of the assistant, to the game. */
    public static native void globalCallback(int type, String message);

    /** Loads a native library at soPath with dlopen flags; its handle, 0 when the load fails. */
    public static native long loadSo(String soPath, int flags);

    public static native void onGRobotShow();

    public static native void onGRobotClose();

    public static native void reportClose();

    /** Result of OtherBusiness.open, to the game. */
    public static native void nbOpenCallback(int code, String message);

    /** Result of OtherBusiness.close, to the game. */
    public static native void nbCloseCallback(int code, String message);

    public static native void reportEvent(String certificate, String event);

    /** A URL the page asks the game to handle. */
    public static native void urlCallback(String param);

    /** True when the game has its voice engine. */
    public static native boolean isSupportGVoice();

    public static native void startRecord();

    public static native void stopRecord(int channel);

    public static native void playVoice(String path);

    public static native void stopVoice();

    private JNIManager() {
    }
}
