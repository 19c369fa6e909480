// Stand-in for the JS UI engine's default font adapter: no custom fonts.
package com.tencent.mtt.hippy.adapter.font;

public class DefaultFontScaleAdapter implements HippyFontScaleAdapter {
    @Override
    public String getCustomFontFilePath(String fontFamilyName, int fontStyle) {
        return null;
    }
}
