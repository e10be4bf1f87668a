/*
 * Holds the drawable resource that is rasterized as the spinning loader.
 */
package com.assaabloy.stg.android.view;

import com.assaabloy.stg.cliq.go.android.R;

public final class LoaderResources {

    public static final int loaderDrawable = R.drawable.aa_progress_loader;

}
