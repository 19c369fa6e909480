// Stand-in for the JS UI engine's marker of modules implemented in JS.
package com.tencent.mtt.hippy.modules.javascriptmodules;

public interface HippyJavaScriptModule {
}
