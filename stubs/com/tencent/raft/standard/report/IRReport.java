// Stand-in for the reporting interface the resource-delivery SDK reports its events through.
package com.tencent.raft.standard.report;

public interface IRReport {
    boolean report(BaseEvent event);

    boolean reportToBeacon(String appId, BaseEvent event);
}
