package com.tencent.grobot.image;

import android.content.Context;
import android.widget.ImageView;

import com.tencent.grobot.core.IImageLoadCallback;
import com.tencent.grobot.core.IService;

/**
 * The "ImageService" that GRobotManager hands out: image loads go to ImageLoader.
 */
public class ImageService implements IService {

    public void load(Context context, Object holder, Object placeHolder, Object errorHolder, int radius,
                     ImageView into, IImageLoadCallback callback) {
        ImageLoader.load(context, holder, placeHolder, errorHolder, radius, into, callback);
    }
}
