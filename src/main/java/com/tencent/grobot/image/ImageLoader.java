/*
 * Loads a URL image through Glide with fixed decode and cache options. It delivers the result to
 * an ImageView if one is given, else to a callback, else only into the cache. load checks the
 * inputs and builds the RequestOptions, then hands the request to loadReal, which picks the
 * target. The two nested BitmapTransformation classes define their identity through equals,
 * hashCode and updateDiskCacheKey, so Glide's memory and disk caches can tell their transformed
 * results apart.
 */
package com.tencent.grobot.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tencent.grobot.core.IImageLoadCallback;
import com.tencent.up.nb.core.utils.TLog;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class ImageLoader {
    /**
     * Center-crops to the requested output size using the BitmapPool fetched from Glide at
     * construction, rather than the pool Glide passes into transform. Every instance equals every
     * other and has a constant hash and a cache key built from ID alone, so Glide treats all
     * instances as one transformation.
     */
    public static class CenterCrop extends BitmapTransformation {
        private static final String ID = "com.tencent.grobot.imageloader.CenterCropTransformation";
        private static final byte[] ID_BYTES = ID.getBytes();
        private BitmapPool pool;
        private Context context;

        public CenterCrop(Context context) {
            this.context = context;
            pool = Glide.get(context).getBitmapPool();
        }

        @Override
        protected Bitmap transform (BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            Bitmap.Config config;
            Bitmap result;
            if (toTransform.getConfig() != null) {
                config = toTransform.getConfig();
            } else {
                config = Bitmap.Config.ARGB_8888;
            }
            result = this.pool.get(outWidth, outHeight, config);
            Bitmap bitmap = TransformationUtils.centerCrop(this.pool, toTransform, outWidth, outHeight);
            if (result != null && result != bitmap) {
                result.recycle();
            }

            return bitmap;
        }

        public String getId() {
            return ID;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CenterCrop;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
        }

        @Override
        public int hashCode() {
            return 584448867;
        }
    }

    public static class GlideRoundTransform extends BitmapTransformation {
        private static final String ID = "com.tencent.grobot.imageloader.GlideRoundTransform";
        private static final byte[] ID_BYTES = ID.getBytes();
        private float radius = 0f;

        /**
         * Converts dp to pixels with the system display density, not the density of any app
         * context; for example 8 dp at density 3.0 gives a 24 px radius.
         */
        public GlideRoundTransform(int dp) {
            radius = Resources.getSystem().getDisplayMetrics().density * dp;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int width, int height) {
            return roundCrop(pool, toTransform);
        }

        private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
            if (source == null) {
                return null;
            } else {
                // A pooled ARGB_8888 bitmap of the source's size is reused when one is available,
                // otherwise a new one is allocated. ARGB_8888 keeps the transparent corners that
                // drawRoundRect leaves outside the rounded rectangle.
                Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                if (result == null) {
                    result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(result);
                Paint paint = new Paint();
                // The shader paints the source pixels inside the rounded rectangle; the rectangle
                // matches the source bounds exactly, so the CLAMP edge mode has no visible effect.
                paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                paint.setAntiAlias(true);
                RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
                canvas.drawRoundRect(rectF, radius, radius, paint);
                return result;
            }
        }

        public String getId() {
            // Appends the radius rounded to whole pixels; a 24.0 px radius yields the class name
            // followed by 24.
            return getClass().getName() + Math.round(radius);
        }

        @Override
        public boolean equals(Object o) {
            // Equality uses the exact float radius, which matches hashCode and the disk cache key,
            // so two instances built from the same dp on the same device share cached results.
            return o instanceof GlideRoundTransform && ((GlideRoundTransform) o).radius == radius;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
            // Adds the radius as four bytes, in ByteBuffer's default big-endian order, after the
            // ID bytes, so different radii produce different disk cache keys.
            messageDigest.update(ByteBuffer.allocate(Float.BYTES).putFloat(radius).array());
        }

        @Override
        public int hashCode() {
            return -215838994 + Float.hashCode(radius);
        }
    }

    /**
     * holder must be a non-null String URL because it is cast directly, and context must be
     * non-null. placeHolder and errorHolder accept a Drawable or an Integer resource id; any other
     * type is ignored.
     */
    public static void load(
            Context context,
            Object holder,
            Object placeHolder,
            Object errorHolder,
            int radius,
            ImageView into,
            IImageLoadCallback callback
    ) {
        if (context == null || holder == null) {
            throw new IllegalArgumentException("ImageBridge has illegal argument!!");
        }

        final String url = (String)holder;

        TLog.d("ImageLoader", "url = " + url);
        // PREFER_RGB_565 uses two bytes per pixel instead of four for opaque images. DATA caches
        // the downloaded source bytes rather than decoded results. Disallowing hardware bitmaps
        // keeps the decoded pixels accessible to software drawing.
        RequestOptions opts = new RequestOptions().format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .disallowHardwareConfig();

        if (placeHolder != null) {
            if (placeHolder instanceof Drawable) {
                opts.placeholder((Drawable) placeHolder);
            } else if (placeHolder instanceof Integer) {
                opts.placeholder((int)placeHolder);
            }
        } else {
            opts = opts.placeholder(null);
        }

        if (errorHolder != null) {
            if (errorHolder instanceof Drawable) {
                opts.error((Drawable) errorHolder);
            } else if (errorHolder instanceof Integer) {
                opts.error((int)errorHolder);
            }
        }
        loadReal(placeHolder, errorHolder, into, callback, Glide.with(context).load(url).apply(opts));
    }

    private static void loadReal(
            Object placeHolder,
            Object errorHolder,
            ImageView into,
            IImageLoadCallback callback,
            RequestBuilder<Drawable> requestBuilder) {
        // The ImageView wins when both it and a callback are given. With neither, preload only
        // fetches the image into Glide's caches, so a later load can be served from them.
        if (into != null) {
            requestBuilder.into(into);
        } else if (callback != null){
            // A CustomTarget built without a size loads the image at its original dimensions. The
            // callback receives the drawable on success and the placeholder when the request is
            // cleared.
            requestBuilder.into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                    callback.onResourceReady(drawable);
                }
                @Override
                public void onLoadCleared(Drawable placeholder) {
                    callback.onLoadCleared(placeholder);
                }
            });
        } else {
            requestBuilder.preload();
        }
    }
}
