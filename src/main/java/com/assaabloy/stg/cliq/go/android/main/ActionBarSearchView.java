/*
 * Restyles the platform SearchView when it is built, by finding its internal child views through
 * "android:id/..." identifiers and swapping their icons and backgrounds. The hint icon is set
 * through reflection, and a failure there is only logged. Two public helpers sit on top: one
 * reopens the view with an earlier query, and one forwards every query text to a SearchHandler.
 */
package com.assaabloy.stg.cliq.go.android.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ActionBarSearchView extends SearchView {
    public static final String TAG = "ActionBarSearchView";
    /**
     * Used only to warn when the reflective hint setup fails.
     */
    private final Logger logger = new Logger(this, TAG);

    public ActionBarSearchView(Context context) {
        super(context);
        init();
    }

    public ActionBarSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors call this after super, so the framework has already inflated the search
     * layout. Each lookup turns a platform id name into an id at run time.
     */
    private void init() {
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView v = (ImageView) findViewById(searchImgId);
        v.setImageResource(R.drawable.ic_menu_ab_search);

        replaceQueryHintInputIcon();
        replaceQueryHintIcon();
        replaceHintUnderline();
    }

    /**
     * Opens the search view and restores the last query if that query is non-empty.
     */
    public void keepSearchViewOpenIfQueryIsNonEmpty(CharSequence lastSearchQuery) {
        // TextUtils.isEmpty treats null and "" alike, so in either case the view is left as it is.
        if (!TextUtils.isEmpty(lastSearchQuery)) {
            // Expands the view first. An old query is restored only into an empty field, so text
            // the user has already typed is not overwritten. Passing false means the restored
            // query is not submitted.
            setIconified(false);
            if (this.getQuery().length() == 0) {
                this.setQuery(lastSearchQuery, false);
            }
            // Takes focus off the field, so the restored view does not hold focus.
            this.clearFocus();
        }
    }

    /**
     * Passes every submitted or changed query to the given handler.
     */
    public void setSearchHandler(final SearchHandler searchHandler) {
        // SearchView keeps one OnQueryTextListener, so this replaces any listener set before.
        this.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Both submit and each text change call the handler, so it sees partial and final
                // queries alike. On submit, focus is also dropped from the field.
                searchHandler.performSearch(s);
                clearFocus();
                // Returning false lets SearchView run its own default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                searchHandler.performSearch(s);
                return false;
            }
        });
    }

    private void replaceQueryHintInputIcon() {
        try {
            // Finds the query text field by its platform id.
            int queryTextViewId = getResources().getIdentifier("android:id/search_src_text", null, null);
            View autoComplete = findViewById(queryTextViewId);

            // The auto-complete text view class is not public, so its methods are reached
            // through reflection.
            Class<?> autoCompleteCls = Class.forName("android.widget.SearchView$SearchAutoComplete");

            // The hint is three spaces, with the search icon drawn over the middle one.
            SpannableStringBuilder builder = new SpannableStringBuilder("   ");
            Drawable searchIconDrawable = getDrawable(R.drawable.ic_menu_ab_search);
            Method getTextSize = autoCompleteCls.getMethod("getTextSize");
            final Float rawTextSize = (Float) getTextSize.invoke(autoComplete);
            // The icon is a square 1.25 times the text height, cut to an int. For example, text
            // 40.0 px tall gives 50.0, so a 50 x 50 icon.
            final int textSize = (int) (rawTextSize * 1.25);
            searchIconDrawable.setBounds(0, 0, textSize, textSize);
            // The span covers index 1 to 2, the middle space. The exclusive flags stop it from
            // growing when text is put at its edges.
            builder.setSpan(new ImageSpan(searchIconDrawable), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // setHint takes a CharSequence, so the image span in the builder is kept.
            Method setHintMethod = autoCompleteCls.getMethod("setHint", CharSequence.class);
            setHintMethod.invoke(autoComplete, builder);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            // If any reflective step fails, the default hint stays and construction goes on.
            logger.warning("Could not replace query hint input icon", e);
        }
    }

    private void replaceQueryHintIcon() {
        // Gives the platform close button the clear icon.
        int queryHintId = getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView queryHintIcon = (ImageView) findViewById(queryHintId);
        queryHintIcon.setImageDrawable(getDrawable(R.drawable.ic_clear_search_api_cliq_smb));
    }

    private void replaceHintUnderline() {
        // Replaces the background of the platform search plate.
        int searchPlateId = getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = findViewById(searchPlateId);
        searchPlate.setBackground(getDrawable(R.drawable.textfield_search_selected_cliq_smb));
    }

    private Drawable getDrawable(int resourceId) {
        // ContextCompat loads the drawable with the context's theme on every API level.
        return ContextCompat.getDrawable(getContext(), resourceId);
    }

    /**
     * Receives the queries to search for.
     */
    public interface SearchHandler {
        /**
         * Receives the current text, which is empty when the field has been cleared.
         */
        void performSearch(String query);
    }
}
