/*
 * Stand-in for the MaterialTapTargetPrompt library (uk.co.samuelwall:material-tap-target-prompt),
 * which Maven Central does not serve. It holds only the members the app calls. The builder finds
 * its target view like the library does; the prompt itself draws nothing: showFor only records
 * that it was asked to show.
 */
package uk.co.samuelwall.materialtaptargetprompt;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class MaterialTapTargetPrompt {

    private final Builder builder;
    private long shownForMillis = -1;

    MaterialTapTargetPrompt(Builder builder) {
        this.builder = builder;
    }

    public void showFor(long timeout) {
        shownForMillis = timeout;
    }

    public static class Builder {
        private final Fragment fragment;
        @Nullable
        private View targetView;
        @Nullable
        private CharSequence primaryText;
        @Nullable
        private CharSequence secondaryText;
        private int backgroundColour;

        public Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public Builder setTarget(int target) {
            View view = fragment.getView();
            targetView = view == null ? null : view.findViewById(target);
            return this;
        }

        public boolean isTargetSet() {
            return targetView != null;
        }

        public Builder setPrimaryText(int resId) {
            primaryText = fragment.getString(resId);
            return this;
        }

        public Builder setSecondaryText(@Nullable CharSequence text) {
            secondaryText = text;
            return this;
        }

        public Builder setBackgroundColour(int colour) {
            backgroundColour = colour;
            return this;
        }

        /**
         * Like the library, returns null when no target has been set.
         */
        @Nullable
        public MaterialTapTargetPrompt create() {
            return isTargetSet() ? new MaterialTapTargetPrompt(this) : null;
        }
    }
}
