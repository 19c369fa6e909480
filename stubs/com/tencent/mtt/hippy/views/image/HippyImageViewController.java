// Stand-in for the JS UI engine's controller of the "Image" component.
package com.tencent.mtt.hippy.views.image;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

@HippyController(name = "Image")
public class HippyImageViewController extends HippyViewController<HippyImageView> {
    @Override
    protected View createViewImpl(Context context) {
        return new HippyImageView(context);
    }
}
