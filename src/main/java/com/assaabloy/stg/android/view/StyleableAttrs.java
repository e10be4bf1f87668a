/*
 * Holds the attribute array, and the index within it, from which the constructor reads the tint
 * colour.
 */
package com.assaabloy.stg.android.view;

public final class StyleableAttrs {

    public static final int[] styleableAttrs = new int[] { 2130969397 };

    public static final int tintAttrIndex = 0;

}
