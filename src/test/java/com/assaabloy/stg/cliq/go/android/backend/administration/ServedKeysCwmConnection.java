package com.assaabloy.stg.cliq.go.android.backend.administration;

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
}
