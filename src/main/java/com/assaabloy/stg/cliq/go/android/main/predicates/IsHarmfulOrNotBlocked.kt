package com.assaabloy.stg.cliq.go.android.main.predicates

import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import org.apache.commons.collections4.Predicate

/**
 * Accepts every key that is not blocked (always true).
 * For a blocked key, it is accepted only if the key is harmful.
 */
class IsHarmfulOrNotBlocked : Predicate<KeyDto> {

    private val innerPredicate: Predicate<KeyDto> = IsHarmful()

    override fun evaluate(key: KeyDto?): Boolean {
        // Null is rejected. Because of short-circuiting, the harmful check runs only for blocked
        // keys.
        return (key != null
                && (!key.isBlocked || innerPredicate.evaluate(key)))
    }

    /**
     * This also rejects null by itself, so it does not depend on the outer check.
     */
    private class IsHarmful : Predicate<KeyDto> {

        override fun evaluate(key: KeyDto?): Boolean {
            return key != null && KeyUtil.isKeyHarmful(key)
        }
    }
}
