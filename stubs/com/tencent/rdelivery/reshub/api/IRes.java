// Stand-in for the resource-delivery SDK: a resource held locally.
package com.tencent.rdelivery.reshub.api;

public interface IRes {
    String getLocalPath();
}
