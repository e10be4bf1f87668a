/*
 * EditText that sets its typeface, from every constructor, to whatever
 * AssaAbloyFontHelper.getTypeface loads for a light-weight font path in the assets.
 */
package com.assaabloy.stg.cliq.go.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.assaabloy.stg.cliq.go.android.main.util.AssaAbloyFontHelper;

public class AssaAbloyEditText extends EditText {

    private static final String FONT_FILENAME = "OpenSans-Light.ttf";
    private static final String FONT_PATH = "fonts/OpenSans-Light.ttf";

    public AssaAbloyEditText(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public AssaAbloyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public AssaAbloyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    /**
     * Called last in each constructor, after super has applied attributes and style, so this font
     * replaces any typeface chosen there.
     */
    private void applyCustomFont(Context context) {
        Typeface typeface = AssaAbloyFontHelper.getTypeface(context.getAssets(), FONT_PATH);
        setTypeface(typeface);
    }
}
