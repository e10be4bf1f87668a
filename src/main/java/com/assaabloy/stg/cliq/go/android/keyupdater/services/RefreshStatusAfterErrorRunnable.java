package com.assaabloy.stg.cliq.go.android.keyupdater.services;

import com.assaabloy.stg.cliq.go.android.EventBusProvider;
import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.CliqKeyStatusUpdated;

/**
 * Posted with a delay after a failed update. If the key container is still in ERROR when it runs,
 * its status is set to the given state and the change is announced.
 */
public class RefreshStatusAfterErrorRunnable implements Runnable {

    private final AbstractKeyContainer keyContainer;

    private final AbstractKeyContainer.State state;

    public RefreshStatusAfterErrorRunnable(AbstractKeyContainer keyContainer, AbstractKeyContainer.State state) {
        this.keyContainer = keyContainer;
        this.state = state;
    }

    @Override
    public void run() {
        // A container that left ERROR in the meantime (disconnected, updated again) keeps its
        // newer status.
        if (keyContainer.getStatus() == AbstractKeyContainer.State.ERROR) {
            keyContainer.setStatus(state);
            EventBusProvider.post(new CliqKeyStatusUpdated(keyContainer));
        }
    }
}
