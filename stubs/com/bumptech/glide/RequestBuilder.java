// Stand-in for the image library's request: decodes a file, file:// or http(s) URL off the main thread and hands the drawable (or the error drawable) to the target on the main thread.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestBuilder<T> {
    private static final ExecutorService DECODER = Executors.newFixedThreadPool(2);
    private final Glide glide;
    private final Context context;
    private final String url;
    private RequestOptions options = new RequestOptions();

    RequestBuilder(Glide glide, Context context, String url) {
        this.glide = glide;
        this.context = context;
        this.url = url;
    }

    public RequestBuilder<T> apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    /**
     * Glide returns the view's target and fits the image to the view's scale type, but this stub
     * returns nothing and sets the full-size drawable as it is.
     */
    public void into(final ImageView view) {
        start(new CustomTarget<Drawable>() {
            @Override
            public void onLoadStarted(Drawable placeholder) {
                view.setImageDrawable(placeholder);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                view.setImageDrawable(errorDrawable);
            }

            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                view.setImageDrawable(resource);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                view.setImageDrawable(placeholder);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public <Y extends Target<T>> Y into(Y target) {
        start((Target<Drawable>) target);
        return target;
    }

    /**
     * Glide requires the main thread and clears an earlier load into the same target, but this
     * stub does neither.
     */
    private void start(final Target<Drawable> t) {
        t.onLoadStarted(drawable(options.placeholderDrawable, options.placeholderId));
        final Handler main = new Handler(Looper.getMainLooper());
        DECODER.execute(() -> {
            final Bitmap bitmap = decode();
            main.post(() -> {
                if (bitmap != null) {
                    t.onResourceReady(new BitmapDrawable(context.getResources(), bitmap), null);
                } else {
                    t.onLoadFailed(drawable(options.errorDrawable, options.errorId));
                }
            });
        });
    }

    /** Decodes into the memory cache only. */
    public void preload() {
        DECODER.execute(this::decode);
    }

    private Drawable drawable(Drawable drawable, int id) {
        return drawable != null || id == 0 ? drawable : context.getDrawable(id);
    }

    /**
     * The image is decoded at full size without downsampling to the target, and a null url fails
     * here instead of showing Glide's fallback or error image.
     */
    private Bitmap decode() {
        String key = options.format + ":" + url;
        Bitmap cached = glide.memoryCache.get(key);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = url.startsWith("http://") || url.startsWith("https://") ? new URL(url).openStream()
                : new FileInputStream(url.startsWith("file://") ? url.substring(7) : url)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = options.format == DecodeFormat.PREFER_RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
            if (bitmap != null) {
                glide.memoryCache.put(key, bitmap);
            }
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }
}
