package com.tencent.grobot.sdkfix.bean;

/**
 * The applied patch, filled by PatchLoader.fillState.
 */
public class PatchState {
    public String appliedVersion;
    public String appliedGitHash;
}
