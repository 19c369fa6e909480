// Stand-in for the resource-delivery SDK: the kind of client asking for resources.
package com.tencent.rdelivery.reshub.api;

public enum TargetType {
    AndroidApp
}
