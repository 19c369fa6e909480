package com.tencent.grobot.api;

import com.tencent.grobot.IsolateWebViewActivityImpl;
import com.tencent.grobot.api.proxy.ActivityWithProxy;
import com.tencent.grobot.api.proxy.IActivityProxy;

/**
 * The screen that shows a web page in place of an NB page.
 */
public class IsolateWebViewActivity extends ActivityWithProxy {
    @Override
    protected IActivityProxy createProxy() {
        return new IsolateWebViewActivityImpl(this);
    }
}
