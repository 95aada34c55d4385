package com.ralbelor.util;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;

/**
 * The app's primary colour: the organisation's menu colour while one is set, else colorPrimary.
 */
public class ResourceUtil {
    private static final String PREFS = "ralbelor.Preferences";
    private static final String PRIMARY_COLOR = "primary_color";

    /**
     * @throws IllegalArgumentException when the stored colour is not a colour
     */
    @ColorInt
    public static int getPrimaryColor() {
        String color = ContextUtil.getPrefsString(ClickApplication.getInstance(), PREFS, PRIMARY_COLOR, null);
        if (TextUtils.isEmpty(color)) {
            return ContextCompat.getColor(ClickApplication.getInstance(), R.color.colorPrimary);
        }
        return Color.parseColor(color);
    }

    /**
     * @param color a colour such as "#2a6f97"; null goes back to colorPrimary
     */
    public static void setPrimaryColor(String color) {
        if (color == null) {
            ContextUtil.deletePrefs(ClickApplication.getInstance(), PREFS, PRIMARY_COLOR);
        } else {
            ContextUtil.setPrefsString(ClickApplication.getInstance(), PREFS, PRIMARY_COLOR, color.trim());
        }
    }
}
