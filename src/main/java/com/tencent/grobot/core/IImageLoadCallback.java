package com.tencent.grobot.core;

import android.graphics.drawable.Drawable;

/**
 * Receives an image loaded without a target view.
 */
public interface IImageLoadCallback {
    void onResourceReady(Drawable resource);

    void onLoadCleared(Drawable placeholder);
}
