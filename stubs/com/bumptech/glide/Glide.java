// Stand-in for the image library's entry (served only as an AAR): requests per context, a bitmap pool, a memory cache of decoded images.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class Glide {
    private static Glide glide;
    final Context context;
    final LruCache<String, Bitmap> memoryCache = new LruCache<>(32);
    private final BitmapPool bitmapPool = (width, height, config) -> Bitmap.createBitmap(width, height, config);

    private Glide(Context context) {
        this.context = context;
    }

    public static synchronized Glide get(Context context) {
        if (glide == null) {
            glide = new Glide(context.getApplicationContext());
        }
        return glide;
    }

    public static RequestManager with(Context context) {
        return new RequestManager(get(context), context);
    }

    public BitmapPool getBitmapPool() {
        return bitmapPool;
    }
}
