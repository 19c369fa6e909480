package com.tencent.grobot.api;

import com.tencent.grobot.CoreActivityImpl;
import com.tencent.grobot.api.proxy.ActivityWithProxy;
import com.tencent.grobot.api.proxy.IActivityProxy;

/**
 * The screen that shows an NB page in its own activity.
 */
public class CoreActivity extends ActivityWithProxy {
    @Override
    protected IActivityProxy createProxy() {
        return new CoreActivityImpl(this);
    }
}
