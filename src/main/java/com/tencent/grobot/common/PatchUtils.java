package com.tencent.grobot.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.tencent.grobot.sdkfix.PatchManager;

/**
 * Classes and views of the SDK taken from the hot-fix patch when one is applied.
 */
public final class PatchUtils {
    private PatchUtils() {
    }

    /** The patch's class loader, or the context's when no patch is applied. */
    public static ClassLoader getSafePatchedClassLoader(Context context) {
        ClassLoader loader = PatchManager.getPatchedClassLoader();
        return loader != null ? loader : context.getClassLoader();
    }

    /** An inflater that builds the layout's own views (full class names) from the patched classes. */
    public static LayoutInflater getPatchClassLayoutInflater(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context ctx, AttributeSet attrs) {
                if (name.indexOf('.') < 0) {
                    return null;
                }
                try {
                    Class<?> clazz = getSafePatchedClassLoader(ctx).loadClass(name);
                    return (View) clazz.getConstructor(Context.class, AttributeSet.class).newInstance(ctx, attrs);
                } catch (ReflectiveOperationException ex) {
                    return null;
                }
            }

            @Override
            public View onCreateView(String name, Context ctx, AttributeSet attrs) {
                return onCreateView(null, name, ctx, attrs);
            }
        });
        return inflater;
    }
}
