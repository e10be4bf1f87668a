package com.assaabloy.stg.cliq.go.android.main.predicates

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import org.apache.commons.lang3.Validate
import org.apache.commons.collections4.Predicate

/**
 * Predicate to decide which keys can be used for an unblocking task.
 *
 * A key is accepted when all of the following hold:
 *
 * key object not null
 * key is not blocked
 * key is not the key to be unblocked
 * key is not possibly blocked in the cylinder on the cylinder side
 *
 * @param cylinder cylinder the keys are checked against; a copy of it is kept
 * @param keyToBeUnblocked key to be unblocked; must be blocked
 */
class IsAssignableForUnblockingTask(cylinder: CylinderDto, keyToBeUnblocked: KeyDto) :
    Predicate<KeyDto> {

    private val keyToBeUnblockedUuid: String
    private val cylinder: CylinderDto

    init {
        Validate.isTrue(keyToBeUnblocked.isBlocked)
        keyToBeUnblockedUuid = keyToBeUnblocked.getUuid()
        // Evaluation uses the createCopy() result rather than the caller's instance.
        this.cylinder = cylinder.createCopy()
    }

    override fun evaluate(key: KeyDto?): Boolean {
        // Only keyToBeUnblocked has to be blocked. Candidate keys must themselves be unblocked,
        // and a null key is rejected.
        return key != null
                && !key.isBlocked
                && keyToBeUnblockedUuid != key.getUuid()
                && !KeyUtil.isKeyPossiblyBlockedInCylinderOnCylinderSide(key, cylinder)
    }
}
