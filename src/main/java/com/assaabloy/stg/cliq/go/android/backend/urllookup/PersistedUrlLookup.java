/*
 * Keeps URL entries in a SharedPreferences store, with one string preference per URL named
 * "<aaCode>:<mksName>:<suffix>". Subclasses choose the store either by a file name, opened through
 * AppContext in private mode, or by passing a SharedPreferences directly. getEntry reads the three
 * strings and treats absent and empty alike as missing. getAll rebuilds the set of MksIds from the
 * preference names and gathers the complete entries. Each write goes through one editor and ends
 * with apply.
 */
package com.assaabloy.stg.cliq.go.android.backend.urllookup;

import android.content.Context;
import android.content.SharedPreferences;

import com.assaabloy.stg.cliq.go.android.domain.log.Logger;

import app.platform.AppContext;
import client.backend.HttpResponseCode;
import client.backend.lookup.UrlLookupException;
import app.key.MksId;
import app.key.MksName;

import org.apache.commons.lang3.Validate;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

abstract class PersistedUrlLookup implements UrlLookup {
    private static final String SUFFIX_CWM_URL = "cwmUrl";
    private static final String SUFFIX_ENROLLMENT_URL = "enrollmentUrl";
    private static final String SUFFIX_REMOTE_URL = "remoteUrl";

    private final Logger logger;
    private final SharedPreferences sharedPreferences;

    PersistedUrlLookup(String tag, SharedPreferences sharedPreferences) {
        logger = new Logger(this, tag);
        this.sharedPreferences = sharedPreferences;
    }

    PersistedUrlLookup(String tag, String preferencesFilename) {
        this(tag, AppContext.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE));
    }

    private Collection<MksId> getAllMksIds() {
        Set<MksId> set = new HashSet<>();
        // Each entry spans three preferences, so the same MksId is parsed three times; the Set
        // collapses these into one.
        for (String s : sharedPreferences.getAll().keySet()) {
            set.add(getMksId(s));
        }
        return set;
    }

    // Preference names have the form "<aaCode>:<mksName>:<suffix>"
    private static MksId getMksId(String preferenceName) {
        // Limit 3 splits at the first two colons only, so "12:abc:cwmUrl" gives aaCode 12 and name
        // "abc"; every name in the file must begin with an integer and a colon or parsing throws.
        String[] splits = preferenceName.split(":", 3);
        return new MksId(Integer.parseInt(splits[0]), MksName.of(splits[1]));
    }

    private static String getPreferenceName(MksId mksId, String key) {
        // This layout must match what getMksId splits back apart.
        return String.format(Locale.ROOT, "%d:%s:%s", mksId.getAaCode(), mksId.getMksName(), key);
    }

    void clearAll() {
        logger.info("clearAll()");
        // Clears the whole preferences file, including any names that putEntry did not write.
        sharedPreferences.edit().clear().apply();
    }

    Map<MksId, UrlEntry> getAll() {
        logger.debug("getAll()");
        Map<MksId, UrlEntry> all = new HashMap<>();
        Collection<MksId> filteredMksIds = getAllMksIds();
        for (MksId mksId : filteredMksIds) {
            // An MksId that has only some of its three values is skipped with a warning, so one
            // broken entry does not fail the whole map.
            try {
                all.put(mksId, getEntry(mksId));
            } catch (EntryNotFoundException e) {
                logger.warning(String.format("Incomplete entry for %s", mksId), e);
            }
        }
        return all;
    }

    @Override
    public UrlEntry getEntry(MksId mksId) throws EntryNotFoundException {
        logger.debug(String.format("getEntry(mksId=[%s])", mksId));
        Validate.notNull(mksId);
        // The "" default lets a missing preference and an empty one fail the same isEmpty check
        // below.
        String cwmUrl = sharedPreferences.getString(getPreferenceName(mksId, SUFFIX_CWM_URL), "");
        String enrollmentUrl = sharedPreferences.getString(getPreferenceName(mksId, SUFFIX_ENROLLMENT_URL), "");
        String remoteUrl = sharedPreferences.getString(getPreferenceName(mksId, SUFFIX_REMOTE_URL), "");
        if (cwmUrl.isEmpty() || enrollmentUrl.isEmpty() || remoteUrl.isEmpty()) {
            throw new EntryNotFoundException(String.format(Locale.ROOT, "Entry for %s was not found.", mksId));
        }
        return new UrlEntry(cwmUrl, enrollmentUrl, remoteUrl);
    }

    void putEntry(MksId mksId, UrlEntry urlEntry) {
        logger.info(String.format("putEntry(mksId=[%s], entry=[%s])", mksId, urlEntry));
        Validate.notNull(mksId);
        Validate.notNull(urlEntry);
        // One editor, so the three URLs are applied together rather than as three separate writes.
        sharedPreferences.edit()
                .putString(getPreferenceName(mksId, SUFFIX_CWM_URL), urlEntry.getCwmUrl())
                .putString(getPreferenceName(mksId, SUFFIX_ENROLLMENT_URL), urlEntry.getEnrollmentUrl())
                .putString(getPreferenceName(mksId, SUFFIX_REMOTE_URL), urlEntry.getRemoteUrl())
                .apply();
    }

    void removeEntry(MksId mksId) {
        logger.info(String.format("removeEntry(mksId=[%s])", mksId));
        sharedPreferences.edit()
                .remove(getPreferenceName(mksId, SUFFIX_CWM_URL))
                .remove(getPreferenceName(mksId, SUFFIX_ENROLLMENT_URL))
                .remove(getPreferenceName(mksId, SUFFIX_REMOTE_URL))
                .apply();
    }

    /**
     * Carries NOT_FOUND, which getAll catches to skip incomplete entries.
     */
    static class EntryNotFoundException extends UrlLookupException {
        private static final long serialVersionUID = 1437804072926125029L;

        EntryNotFoundException(String message) {
            super(message, HttpResponseCode.NOT_FOUND);
        }
    }
}
