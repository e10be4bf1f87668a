package com.assaabloy.stg.cliq.go.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.main.util.AssaAbloyFontHelper;

/**
 * TextView that, in each constructor, swaps its typeface for the one
 * AssaAbloyFontHelper.getTypeface loads from a semibold asset path; AssaAbloyButton points at the
 * same file.
 */
public class AssaAbloySemiBoldTextView extends TextView {

    private static final String FONT_FILENAME = "OpenSans-Semibold.ttf";
    /**
     * Relative to the assets root; it must match an existing asset or the helper has nothing to
     * load.
     */
    private static final String FONT_PATH = "fonts/OpenSans-Semibold.ttf";

    public AssaAbloySemiBoldTextView(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public AssaAbloySemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public AssaAbloySemiBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    /**
     * Runs after the superclass constructor so this typeface overrides any from layout attributes
     * or style.
     */
    private void applyCustomFont(Context context) {
        Typeface typeface = AssaAbloyFontHelper.getTypeface(context.getAssets(), FONT_PATH);
        setTypeface(typeface);
    }
}
