package com.tencent.grobot.sdkfix;

/**
 * Told whether a patch was applied, or why it was not.
 */
public interface PatchListener {
    void onPatchApplied();

    void onPatchApplyFailed(String reason);
}
