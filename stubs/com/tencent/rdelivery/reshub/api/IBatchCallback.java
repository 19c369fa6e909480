// Stand-in for the resource-delivery SDK: a listener type of its resource hub API.
package com.tencent.rdelivery.reshub.api;

public interface IBatchCallback {
}
