// Stand-in for CrashSight's attachment store: the game's attachments for a crash, none by default.
package com.uqm.crashsight.core.api.crash;

public class UQMCrash {
    public static String attachmentMessage = "";
    public static byte[] attachment;
    public static String attachmentLogPath;

    public static String attachmentMessageForException(int crashType) {
        return attachmentMessage;
    }

    public static byte[] attachmentForException(int crashType) {
        return attachment;
    }

    public static String attachmentLogPathForException(int crashType) {
        return attachmentLogPath;
    }
}
