package com.assaabloy.stg.android.view;

/**
 * Resource ID of the loader image that spins while indeterminate.
 */
public final class LoaderResources {

    public static final int loaderDrawable = 2131230923;

}
