// Stand-in for an event of the reporting interface: a name and its parameters.
package com.tencent.raft.standard.report;

import java.util.Map;

public class BaseEvent {
    public final String name;
    public final Map<String, String> params;

    public BaseEvent(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    @Override
    public String toString() {
        return name + params;
    }
}
