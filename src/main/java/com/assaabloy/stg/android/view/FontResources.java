/*
 * Holds the font resource used for the percentage text.
 */
package com.assaabloy.stg.android.view;

import com.assaabloy.stg.cliq.go.android.R;

public final class FontResources {

    public static final int fontResource = R.font.aa_progress_font;

}
