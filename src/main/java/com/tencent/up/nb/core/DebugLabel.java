package com.tencent.up.nb.core;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Label over the page with its startup info, shown when debugEnv is set.
 */
public class DebugLabel extends TextView {
    public DebugLabel(Context context, NBStartupInfo startupInfo) {
        super(context);
        setText(startupInfo.getReadableString());
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setTextColor(Color.WHITE);
        setBackgroundColor(0x80000000);
        setPadding(10, 10, 10, 10);
    }
}
