/*
 * Resolves a font family to a file by exact name among the loaded fonts, ignoring style, and falls
 * back to the default adapter when none matches.
 */
package com.tencent.up.nb.core;

import com.tencent.grobot.api.system.Fonts;
import com.tencent.mtt.hippy.adapter.font.DefaultFontScaleAdapter;

public class NBFontAdapter extends DefaultFontScaleAdapter {
    @Override
    public String getCustomFontFilePath(String fontFamilyName, int fontStyle) {
        for (Fonts.FontInfo f: Fonts.getLoadedFonts()) {
            if (f.name.equals(fontFamilyName)) {
                return f.path;
            }
        }
        return super.getCustomFontFilePath(fontFamilyName, fontStyle);
    }
}
