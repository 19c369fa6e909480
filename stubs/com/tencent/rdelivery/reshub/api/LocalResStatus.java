// Stand-in for the resource-delivery SDK: the local state of a resource.
package com.tencent.rdelivery.reshub.api;

public enum LocalResStatus {
    NOT_EXIST, LOCAL_LATEST
}
