// Stand-in for the resource-delivery SDK: a listener type of its API.
package com.tencent.rdelivery.listener;

public interface MultiKeysReqResultListener {
}
