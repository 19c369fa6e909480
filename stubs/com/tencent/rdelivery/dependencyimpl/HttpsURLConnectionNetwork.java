// Stand-in for the resource-delivery SDK: its network layer; the local resource hub reads files only.
package com.tencent.rdelivery.dependencyimpl;

import android.content.Context;

public class HttpsURLConnectionNetwork {
    public HttpsURLConnectionNetwork(Context context) {
    }
}
