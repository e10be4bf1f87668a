/*
 * Information dialog whose body is a WebView. It inflates the web layout, finds the WebView by
 * android.R.id.content, and hands it to the subclass's addContent.
 */
package com.assaabloy.stg.cliq.go.android.main;

import android.view.View;
import android.webkit.WebView;

import com.assaabloy.stg.cliq.go.android.R;

public abstract class WebInformationDialogFragment extends InformationDialogFragment {
    @Override
    protected View getRootView() {
        return View.inflate(getActivity(), R.layout.dialog_web_information, null);
    }

    @Override
    protected void setUpContent(View view) {
        final WebView content = (WebView) view.findViewById(android.R.id.content);
        addContent(content);
    }

    protected abstract void addContent(WebView content);
}
