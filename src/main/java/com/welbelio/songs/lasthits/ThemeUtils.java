/*
 * Reads values from a context's theme: resource ids, colours and the disabled alpha, each with a
 * fallback when the theme lacks the attribute.
 */
package com.welbelio.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0 when the theme lacks it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference keeps TYPE_REFERENCE and data holds the resource
        // id; a literal value such as a colour gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.TRANSPARENT);
        // The TypedArray is recycled once read; a missing attribute gives Color.TRANSPARENT.
        a.recycle();
        return color;
    }

    static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The tint of an indicator that is off: the given tint at the theme's disabled alpha.
     */
    static int getIndicatorTint(Context context, int tint) {
        TypedValue value = new TypedValue();
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // Keeps the RGB and scales the alpha. Example: 0xFF336699 at 0.5 gives 255 × 0.5 = 127.5,
        // rounded to 128, so the result is 0x80336699.
        return (tint & 0x00ffffff) | (Math.round(Color.alpha(tint) * alpha) << 24);
    }
}
