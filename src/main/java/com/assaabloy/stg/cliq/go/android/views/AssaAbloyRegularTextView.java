package com.assaabloy.stg.cliq.go.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.main.util.AssaAbloyFontHelper;

/**
 * TextView that, in every constructor, replaces its typeface with what
 * AssaAbloyFontHelper.getTypeface returns for a regular-weight font path under the assets.
 */
public class AssaAbloyRegularTextView extends TextView {

    private static final String FONT_FILENAME = "OpenSans-Regular.ttf";
    /**
     * Resolved by the helper against the context's AssetManager, so it is relative to the assets
     * root, not a file-system path.
     */
    private static final String FONT_PATH = "fonts/OpenSans-Regular.ttf";

    public AssaAbloyRegularTextView(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public AssaAbloyRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public AssaAbloyRegularTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    /**
     * Comes after super in each constructor, so XML-set typefaces are overridden here.
     */
    private void applyCustomFont(Context context) {
        Typeface typeface = AssaAbloyFontHelper.getTypeface(context.getAssets(), FONT_PATH);
        setTypeface(typeface);
    }
}
