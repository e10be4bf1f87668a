package com.assaabloy.stg.android.view;

/**
 * Font for the percentage text; the default typeface is used if it is missing.
 */
public final class FontResources {

    public static final int fontResource = 2131296262;

}
