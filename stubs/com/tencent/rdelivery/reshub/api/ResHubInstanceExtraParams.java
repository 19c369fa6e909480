// Stand-in for the resource-delivery SDK: extra parameters of a resource hub instance.
package com.tencent.rdelivery.reshub.api;

public class ResHubInstanceExtraParams {
    private ResHubParams resHubParams;

    public void setResHubParams(ResHubParams resHubParams) {
        this.resHubParams = resHubParams;
    }

    public ResHubParams getResHubParams() {
        return resHubParams;
    }
}
