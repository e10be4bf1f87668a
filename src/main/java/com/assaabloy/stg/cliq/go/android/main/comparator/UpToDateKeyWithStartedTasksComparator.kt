/*
 * Orders keys so that those assigned to a cylinder holding a started task come first. Both keys
 * must agree on hasPendingJob. The cylinder list is read from the repository on each compare, and
 * readObject sets the transient repository again after deserialization.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsStarted

import org.apache.commons.collections4.CollectionUtils
import org.apache.commons.collections4.comparators.BooleanComparator
import org.apache.commons.lang3.Validate

import java.io.IOException
import java.io.ObjectInputStream
import java.io.Serializable

class UpToDateKeyWithStartedTasksComparator : Comparator<KeyDto>, Serializable {

    @Transient private var cylinderRepository: Repository<CylinderDto> = CylinderRepository
    private val trueFirstComparator = BooleanComparator.getTrueFirstComparator()
    private val isStartedPredicate = IsStarted()

    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(inputStream: ObjectInputStream) {
        inputStream.defaultReadObject()
        cylinderRepository = CylinderRepository
    }

    override fun compare(lhs: KeyDto, rhs: KeyDto): Int {
        // Mixing keys with and without a pending job makes Validate.isTrue throw
        // IllegalArgumentException.
        Validate.isTrue(lhs.hasPendingJob() == rhs.hasPendingJob())
        // Keys with pending jobs are always equal, and so is a key compared with itself by uuid.
        if (lhs.hasPendingJob() || lhs.uuid == rhs.uuid) { return 0 }

        var lhsHasStartedTask = false
        var rhsHasStartedTask = false

        // Keys assigned to a cylinder with a started task are sorted first
        for(cylinder in cylinderRepository.list()) {
            if(!lhsHasStartedTask && cylinder.isAssignedToKey(lhs)) {
                lhsHasStartedTask = CollectionUtils.exists(cylinder.tasks, isStartedPredicate)
            } else if(!rhsHasStartedTask && cylinder.isAssignedToKey(rhs)) {
                rhsHasStartedTask = CollectionUtils.exists(cylinder.tasks, isStartedPredicate)
            }

            // Once both flags are true the result is 0, so the remaining cylinders are not
            // scanned.
            if(lhsHasStartedTask && rhsHasStartedTask) {
                return 0
            }
        }

        // True sorts first. lhs true and rhs false returns a negative value, the reverse returns a
        // positive one, and equal flags return 0.
        return trueFirstComparator.compare(lhsHasStartedTask, rhsHasStartedTask)
    }

    companion object {
        private const val serialVersionUID = 7876301491144985510L
    }
}
