/*
 * TextView that, from each of its constructors, applies the typeface
 * AssaAbloyFontHelper.getTypeface loads for a regular-weight asset font. It exposes the bare file
 * name publicly and keeps the asset path private.
 */
package com.assaabloy.stg.cliq.go.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.main.util.AssaAbloyFontHelper;

public class AssaAbloyRegularFontTextView extends TextView {

    public static final String VESTA_REGULAR_FONT_FILENAME = "AAVESREG.otf";
    /**
     * Full asset path built from the public file name plus the fonts/ folder; both constants must
     * stay in step.
     */
    private static final String VESTA_REGULAR_FONT = "fonts/AAVESREG.otf";

    public AssaAbloyRegularFontTextView(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public AssaAbloyRegularFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public AssaAbloyRegularFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    /**
     * Called after the superclass constructor, so it overrides any typeface from layout attributes
     * or style.
     */
    private void applyCustomFont(Context context) {
        Typeface typeface = AssaAbloyFontHelper.getTypeface(context.getAssets(), VESTA_REGULAR_FONT);
        setTypeface(typeface);
    }
}
