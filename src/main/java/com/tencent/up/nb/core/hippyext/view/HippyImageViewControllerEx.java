/*
 * Hippy controller for the Image tag that creates the extended image view and maps the
 * decodeFormat property from JavaScript onto it.
 */
package com.tencent.up.nb.core.hippyext.view;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.views.image.HippyImageViewController;

@HippyController(name = "Image")
public class HippyImageViewControllerEx extends HippyImageViewController {
    @Override
    protected View createViewImpl(final Context context) {
        return new HippyImageViewEx(context);
    }

    /**
     * 指定默认的 DecodeFormat；RGB565/ARGB8888
     */
    @HippyControllerProps(name = "decodeFormat", defaultType = "string", defaultString = "")
    public void setDecodeFormat(HippyImageViewEx hippyImageViewEx, String decodeFormat) {
        // The default empty string, and any value other than ARGB8888, resolves to RGB565 in the
        // view.
        hippyImageViewEx.setDecodeFormat(decodeFormat);
    }
}
