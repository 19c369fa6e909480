// Stand-in for the JS UI engine's font adapter: the file of a custom font family.
package com.tencent.mtt.hippy.adapter.font;

public interface HippyFontScaleAdapter {
    String getCustomFontFilePath(String fontFamilyName, int fontStyle);
}
