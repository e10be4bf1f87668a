/*
 * TextView that, in each constructor, swaps its typeface for the one
 * AssaAbloyFontHelper.getTypeface loads from an asset path. The bare file name is public while the
 * full asset path stays private.
 */
package com.assaabloy.stg.cliq.go.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.main.util.AssaAbloyFontHelper;

public class AssaAbloyLightFontTextView extends TextView {

    public static final String VESTA_LIGHT_FONT_FILENAME = "AAVESLGT.otf";
    /**
     * Same file as the public name constant with the fonts/ folder prefixed; renaming the file
     * means changing both constants together.
     */
    private static final String VESTA_LIGHT_FONT = "fonts/AAVESLGT.otf";

    public AssaAbloyLightFontTextView(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public AssaAbloyLightFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public AssaAbloyLightFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    /**
     * Runs after super so that this typeface wins over any from XML attributes or style.
     */
    private void applyCustomFont(Context context) {
        Typeface typeface = AssaAbloyFontHelper.getTypeface(context.getAssets(), VESTA_LIGHT_FONT);
        setTypeface(typeface);
    }
}
