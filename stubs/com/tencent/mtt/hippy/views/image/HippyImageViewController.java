// Stand-in for the JS UI engine's controller of the "Image" component: makes the view and sets its src.
package com.tencent.mtt.hippy.views.image;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

@HippyController(name = "Image")
public class HippyImageViewController extends HippyViewController<HippyImageView> {
    @Override
    protected View createViewImpl(Context context) {
        return new HippyImageView(context);
    }

    @HippyControllerProps(name = "src", defaultType = HippyControllerProps.STRING)
    public void setUrl(HippyImageView view, String url) {
        view.setUrl(url);
    }
}
