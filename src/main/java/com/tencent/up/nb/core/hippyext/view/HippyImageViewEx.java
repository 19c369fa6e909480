/*
 * Hippy image view that stores a decode parameter pairing itself with a Glide DecodeFormat. The
 * format is set by name from a string property, and anything unrecognised falls back to RGB565.
 */
package com.tencent.up.nb.core.hippyext.view;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.load.DecodeFormat;
import com.tencent.mtt.hippy.views.image.HippyImageView;

public class HippyImageViewEx extends HippyImageView {
    private static final String DECODE_FORMAT_RGB565 = "RGB565";
    private static final String DECODE_FORMAT_ARGB8888 = "ARGB8888";

    /**
     * Pairs the target view with the chosen format; the constructor is package-private, so only
     * this package builds it.
     */
    public static class DecodeParam {
        public View             view;
        public DecodeFormat     decodeFormat;

        DecodeParam(View view, DecodeFormat decodeFormat) {
            this.view = view;
            this.decodeFormat = decodeFormat;
        }
    }

    /**
     * Starts at PREFER_RGB_565, so the view has a format before any property arrives.
     */
    private DecodeParam fetchParam = new DecodeParam(this, DecodeFormat.PREFER_RGB_565);

    public void setDecodeFormat(String strDecodeFormat) {
        fetchParam.decodeFormat = getDecodeFormatFromName(strDecodeFormat);
    }

    public HippyImageViewEx(Context context) {
        super(context);
    }

    /**
     * Matches without regard to case: "argb8888" gives PREFER_ARGB_8888, while "RGB565", null, an
     * empty string or any other text gives PREFER_RGB_565.
     */
    public static DecodeFormat getDecodeFormatFromName(String strFormatName) {
        if (DECODE_FORMAT_ARGB8888.equalsIgnoreCase(strFormatName)) {
            return DecodeFormat.PREFER_ARGB_8888;
        } else if (DECODE_FORMAT_RGB565.equalsIgnoreCase(strFormatName)) {
            return DecodeFormat.PREFER_RGB_565;
        } else {
            return DecodeFormat.PREFER_RGB_565;
        }
    }
}
