// Stand-in for the resource-delivery SDK: result of a resource load.
package com.tencent.rdelivery.reshub.api;

public interface IResCallback {
    void onComplete(boolean success, IRes res, IResLoadError error);

    void onProgress(float progress);
}
