/*
 * Static helpers that resolve colours and resource ids from a context's theme, and that derive a
 * faded icon colour from the theme's disabledAlpha.
 */
package com.talvibex.aghani.annasr;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute gives in the context's theme, 0 when it gives none. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A reference to a colour resource, a selector included, is read through its
        // ColorStateList's default colour; a literal colour comes straight from data.
        return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId).getDefaultColor() : value.data;
    }

    /** The resource id a reference attribute points to, 0 when it points nowhere. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the theme overlay applied. */
    public static Context resolveTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** Icons take the theme's primary text colour. */
    public static int getIconColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour faded by the theme's disabledAlpha. */
    public static int getInactiveIconColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        // 0.5 is used when the theme does not define disabledAlpha.
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // Only the alpha byte changes. For example, 0xFF336699 with an alpha of 0.5 keeps 0x336699
        // and gets round(255 × 0.5) = 128 as its alpha, giving 0x80336699.
        return (activeColor & 0x00FFFFFF) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
    }
}
