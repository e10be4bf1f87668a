package com.assaabloy.stg.cliq.go.android.backend.administration;

import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlLookupService;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Test double: an administration connection whose server answers getKeys with the given keys, so
 * KeyRepository.refreshAll fills the key cache the way it does after a login.
 */
public class ServedKeysCwmConnection extends CwmConnection {
    private final List<KeyDto> keys;

    public ServedKeysCwmConnection(List<KeyDto> keys) {
        this.keys = new ArrayList<>(keys);
    }

    @Override
    public List<KeyDto> getKeys() {
        return new ArrayList<>(keys);
    }

    /**
     * The shared connection and URL lookup build their HTTP clients once, with the trust settings
     * of that moment: forgetting them lets a later test in the same sandbox build its own.
     */
    public static void forgetSharedConnection() {
        CwmConnectionFactory.CallFromTestsOnly.resetInstance();
        UrlLookupService.CallFromTestsOnly.resetInstance();
    }
}
