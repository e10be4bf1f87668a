/*
 * Button that, in each of its constructors, replaces its typeface with the one
 * AssaAbloyFontHelper.getTypeface returns for a font path in the app's assets. Because the helper
 * is handed the context's AssetManager, the path is resolved from the assets root.
 */
package com.assaabloy.stg.cliq.go.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.assaabloy.stg.cliq.go.android.main.util.AssaAbloyFontHelper;

public class AssaAbloyButton extends Button {

    private static final String FONT_FILENAME = "OpenSans-Semibold.ttf";
    /**
     * Path relative to the assets root; it must name a file that really exists under the fonts
     * folder of the assets.
     */
    private static final String FONT_PATH = "fonts/OpenSans-Semibold.ttf";

    public AssaAbloyButton(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public AssaAbloyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layout inflation uses this two-argument form, so buttons declared in XML get the font
        // too.
        applyCustomFont(context);
    }

    public AssaAbloyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    /**
     * Runs after the superclass constructor, so this typeface overrides any set by XML attributes
     * or style; later setTypeface calls from code can still change it.
     */
    private void applyCustomFont(Context context) {
        Typeface typeface = AssaAbloyFontHelper.getTypeface(context.getAssets(), FONT_PATH);
        setTypeface(typeface);
    }
}
