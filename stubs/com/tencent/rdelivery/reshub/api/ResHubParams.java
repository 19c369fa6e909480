// Stand-in for the resource-delivery SDK: the parameters of a resource hub instance (those the caller names are kept).
package com.tencent.rdelivery.reshub.api;

import java.util.Map;

public class ResHubParams {
    public final String appVersion;
    public final String deviceId;
    public final boolean isDebug;
    public final Map<String, String> extra;
    public final int updateStrategy;
    public final long updateInterval;
    public final boolean is64Bit;
    public final String deviceModel;
    public final String deviceManufacturer;
    public final String osSdkInt;

    /**
     * storeName, storeType and the arguments named by one letter are dropped, so toString shows
     * only the ten kept fields.
     */
    public ResHubParams(String appVersion, String deviceId, boolean isDebug, String storeName, boolean a, boolean b,
                        String storeType, Map<String, String> extra, int updateStrategy, long updateInterval,
                        boolean c, boolean is64Bit, Object d, boolean e, boolean f, boolean g, String deviceModel,
                        String deviceManufacturer, String h, String osSdkInt, Object i, boolean j) {
        this.appVersion = appVersion;
        this.deviceId = deviceId;
        this.isDebug = isDebug;
        this.extra = extra;
        this.updateStrategy = updateStrategy;
        this.updateInterval = updateInterval;
        this.is64Bit = is64Bit;
        this.deviceModel = deviceModel;
        this.deviceManufacturer = deviceManufacturer;
        this.osSdkInt = osSdkInt;
    }

    @Override
    public String toString() {
        return "ResHubParams{appVersion=" + appVersion + ", deviceId=" + deviceId + ", isDebug=" + isDebug
                + ", extra=" + extra + ", updateStrategy=" + updateStrategy + ", updateInterval=" + updateInterval
                + ", is64Bit=" + is64Bit + ", device=" + deviceManufacturer + " " + deviceModel
                + ", osSdkInt=" + osSdkInt + "}";
    }
}
