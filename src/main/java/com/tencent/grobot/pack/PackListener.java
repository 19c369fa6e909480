/*
 * Receives an IPackLoader's answer; code 0 carries pack info.
 */
package com.tencent.grobot.pack;

public interface PackListener {
    void onReceivePackInfo(IPackLoader loader, int code, PackageInfo packageInfo, boolean isForce);
}
