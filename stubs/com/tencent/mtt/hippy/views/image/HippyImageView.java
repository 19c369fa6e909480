// Stand-in for the JS UI engine's image view.
package com.tencent.mtt.hippy.views.image;

import android.content.Context;
import android.widget.ImageView;

public class HippyImageView extends ImageView {
    public HippyImageView(Context context) {
        super(context);
    }
}
