package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer;

import app.function.Predicate;
import app.platform.Clock;

/**
 * Calculate whether an observation has timed out based on its {@code lastObserved()} value.
 */
public class HasTimedOutPredicate implements Predicate<AbstractKeyContainer> {

    /**
     * Time in millis after which an observation has timed out.
     */
    public static final int OBSERVED_TIMEOUT_MILLIS = 10000;


    @Override
    public boolean test(final AbstractKeyContainer detectedKeyContainer) {
        // Strictly greater, so exactly 10000 ms since the last observation is not yet timed out.
        // Last observed at 1000 and now 11001 is timed out. A null container throws.
        return Clock.currentMillis() - detectedKeyContainer.getLastObserved()
            > OBSERVED_TIMEOUT_MILLIS;
    }
}
