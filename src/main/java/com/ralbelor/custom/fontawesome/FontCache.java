/*
 * Typefaces are kept by asset name in a static map. get loads a font on the first request and
 * returns the same object after that.
 */
package com.ralbelor.custom.fontawesome;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from the app's assets, each loaded once and then shared.
 */
public class FontCache {

    private static final Map<String, Typeface> fonts = new HashMap<>();

    /**
     * synchronized keeps two threads from loading the same asset at once and from changing the
     * HashMap together.
     */
    public static synchronized Typeface get(Context context, String assetName) {
        Typeface typeface = fonts.get(assetName);
        if (typeface == null) {
            // The application context keeps this static cache from holding on to an activity.
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetName);
            fonts.put(assetName, typeface);
        }
        return typeface;
    }
}
