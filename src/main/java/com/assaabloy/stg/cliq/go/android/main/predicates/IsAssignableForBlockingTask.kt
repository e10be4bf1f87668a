package com.assaabloy.stg.cliq.go.android.main.predicates

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import org.apache.commons.lang3.Validate
import org.apache.commons.collections4.Predicate

/**
 * Predicate to decide which keys can be used for a blocking task.
 *
 * A key is accepted when all of the following hold:
 *
 * key object not null
 * key is not blocked
 * key is not the key to be blocked
 * key is not possibly blocked in the cylinder on the cylinder side
 *
 * @param cylinder cylinder the keys are checked against; a copy of it is kept
 * @param keyToBeBlocked key to be blocked; must not be blocked already
 */
class IsAssignableForBlockingTask(cylinder: CylinderDto, keyToBeBlocked: KeyDto) :
    Predicate<KeyDto> {

    private val keyToBeBlockedUuid: String
    private val cylinder: CylinderDto

    init {
        Validate.isTrue(!keyToBeBlocked.isBlocked)
        keyToBeBlockedUuid = keyToBeBlocked.getUuid()
        // Evaluation uses the createCopy() result rather than the caller's instance.
        this.cylinder = cylinder.createCopy()
    }

    override fun evaluate(key: KeyDto?): Boolean {
        // A null key is rejected instead of throwing.
        return key != null
                && !key.isBlocked
                && keyToBeBlockedUuid != key.getUuid()
                && !KeyUtil.isKeyPossiblyBlockedInCylinderOnCylinderSide(key, cylinder)
    }
}
