// Stand-in for the resource-delivery SDK: why a resource load failed (code 0 on success).
package com.tencent.rdelivery.reshub.api;

public interface IResLoadError {
    int code();

    Integer subErrorCode();

    String message();
}
