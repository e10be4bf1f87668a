/*
 * Hosts the developer options screen by inflating its layout and placing one
 * DeveloperOptionsFragment into the frame on first creation. All the option handling lives in that
 * fragment.
 */
package com.assaabloy.stg.cliq.go.android.main.dev;

import android.app.Activity;
import android.os.Bundle;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;

/**
 * Developer options activity.
 */
public class DeveloperOptionsActivity extends Activity {

    /**
     * The Constant TAG.
     */
    public static final String TAG = "DeveloperOptionsActivity";
    private final Logger logger = new Logger(this, "DeveloperOptionsActivity");

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));
        setContentView(R.layout.activity_developer_options);

        // On recreation the FragmentManager restores the fragment it already holds, so adding
        // another here would stack a duplicate in the same frame.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(
                            R.id.activity_developer_options_frame,
                            new DeveloperOptionsFragment(),
                            DeveloperOptionsFragment.TAG
                    )
                    .commit();
        }
    }

}
