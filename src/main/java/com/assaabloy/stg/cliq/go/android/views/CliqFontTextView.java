package com.assaabloy.stg.cliq.go.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.main.util.AssaAbloyFontHelper;

/**
 * TextView that draws its text in a font loaded by AssaAbloyFontHelper.getTypeface from an
 * icon-font asset path, applied in each of its constructors.
 */
public class CliqFontTextView extends TextView {

    /**
     * Unlike the other views in these files, this path lies outside the fonts/ asset folder, so
     * moving that icon-font folder means changing this constant.
     */
    private static final String CLIQ_FONT = "cliq-font/iconfont/fonts/CliqSMB.ttf";

    public CliqFontTextView(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public CliqFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public CliqFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    /**
     * Applied after super, so this font replaces any typeface from XML.
     */
    private void applyCustomFont(Context context) {
        Typeface typeface = AssaAbloyFontHelper.getTypeface(context.getAssets(), CLIQ_FONT);
        setTypeface(typeface);
    }
}
