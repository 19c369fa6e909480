// Stand-in for the JS UI engine's image view: loads its src through the image library, in the decode format of the view's fetch param if it has one.
package com.tencent.mtt.hippy.views.image;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.lang.reflect.Field;

public class HippyImageView extends ImageView {
    public HippyImageView(Context context) {
        super(context);
    }

    public void setUrl(String url) {
        RequestOptions options = new RequestOptions();
        try {
            Field param = getClass().getDeclaredField("fetchParam");
            param.setAccessible(true);
            Object p = param.get(this);
            options.format((DecodeFormat) p.getClass().getField("decodeFormat").get(p));
        } catch (ReflectiveOperationException e) {
            // no fetch param: the library's default format
        }
        Glide.with(getContext()).load(url).apply(options).into(this);
    }
}
