package com.assaabloy.stg.cliq.go.android.backend.urllookup;

import app.key.MksId;

public interface UrlLookup {
    /**
     * A missing or incomplete entry is signalled by throwing, not by returning null.
     */
    UrlEntry getEntry(MksId mksId) throws PersistedUrlLookup.EntryNotFoundException;
}
