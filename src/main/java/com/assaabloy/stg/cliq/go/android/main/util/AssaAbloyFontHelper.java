/*
 * Loads icon font typefaces from the app's assets and applies them to text views, creating each
 * typeface at most once per asset path. The two apply methods fetch the shared asset manager,
 * resolve their fixed font path through getTypeface, then set that one typeface on every view
 * passed.
 */
package com.assaabloy.stg.cliq.go.android.main.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess", "StaticMethodOnlyUsedInOneClass", "UtilityClass", "FinalClass"})
public final class AssaAbloyFontHelper {
    // Keyed by asset path and shared by all callers across threads, so reads of an already cached
    // font need no lock.
    private static final Map<String, Typeface> TYPEFACE_CACHE = new ConcurrentHashMap<String, Typeface>();

    private AssaAbloyFontHelper() {

    }

    public static void applyFontAwesome(TextView... allTextViews) {
        Typeface typeface = getTypeface(ContextProvider.getAssets(), "fonts/FontAwesome.otf");
        for (TextView currentTextView : allTextViews) {
            currentTextView.setTypeface(typeface);
        }
    }

    public static void applyCliqFont(TextView... allTextViews) {
        Typeface typeface = getTypeface(ContextProvider.getAssets(), "cliq-font/iconfont/fonts/CliqSMB.ttf");
        for (TextView currentTextView : allTextViews) {
            currentTextView.setTypeface(typeface);
        }
    }

    // Double-checked lookup: the lock-free get serves cached fonts, and the second get inside the
    // lock stops two threads that both missed from each creating and storing the same font.
    @SuppressWarnings("ObjectAllocationInLoop")
    public static Typeface getTypeface(AssetManager assetManager, String typefaceLocation) {
        Typeface result = TYPEFACE_CACHE.get(typefaceLocation);

        if (result == null) {
            synchronized (AssaAbloyFontHelper.class) {
                result = TYPEFACE_CACHE.get(typefaceLocation);
                if (result == null) {
                    result = getTypefaceFromAsset(assetManager, typefaceLocation);
                    TYPEFACE_CACHE.put(typefaceLocation, result);
                }
            }
        }

        return result;
    }

    private static Typeface getTypefaceFromAsset(AssetManager assetManager, String typefaceLocation) {
        return Typeface.createFromAsset(assetManager, typefaceLocation);
    }
}
