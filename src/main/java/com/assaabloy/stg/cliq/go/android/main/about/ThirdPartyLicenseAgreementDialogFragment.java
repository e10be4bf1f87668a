/*
 * License dialog that loads a bundled HTML page of third-party licenses into the WebView supplied
 * by WebInformationDialogFragment.
 */
package com.assaabloy.stg.cliq.go.android.main.about;

import android.webkit.WebView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.WebInformationDialogFragment;

public class ThirdPartyLicenseAgreementDialogFragment extends WebInformationDialogFragment {
    public static final String TAG = "ThirdPartyLicensesDialog";

    private static final String ASSET_DIRECTORY = "file:///android_asset/thirdPartyLicenses/";
    private static final String THIRD_PARTY_LICENSES_FILE = "dependency-license.html";

    @Override
    protected void addContent(WebView content) {
        final String url = ASSET_DIRECTORY + THIRD_PARTY_LICENSES_FILE;
        // The page is loaded from the assets, not fetched from the network.
        content.loadUrl(url);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.generic_third_party_licenses);
    }
}
