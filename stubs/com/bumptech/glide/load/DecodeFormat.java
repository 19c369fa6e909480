// Stand-in for the image library's DecodeFormat (served only as an AAR): the preferred bitmap config.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
