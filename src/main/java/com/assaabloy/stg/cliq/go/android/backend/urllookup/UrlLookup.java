/*
 * Gives the URL entry of an MksId, or throws UrlLookupException when it cannot.
 */
package com.assaabloy.stg.cliq.go.android.backend.urllookup;

import app.key.MksId;
import client.backend.lookup.UrlLookupException;

public interface UrlLookup {
    UrlEntry getEntry(MksId mksId) throws UrlLookupException;
}
