/*
 * Supplies the lists the access log wizard chooses from: the cylinders that are eligible for a new
 * request, and the updater keys that can serve a given cylinder. Cylinders come from
 * CylinderRepository and are filtered by two negated task predicates. Key eligibility is delegated
 * to KeyUtil, and both lists are sorted with the app's comparators.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.request

import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.predicates.HasAccessLogRequestTask
import com.assaabloy.stg.cliq.go.android.domain.predicates.HasTaskOnKey
import com.assaabloy.stg.cliq.go.android.main.comparator.CylinderListComparator
import com.assaabloy.stg.cliq.go.android.main.comparator.KeyStateNameMarkingComparator
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil

import org.apache.commons.collections4.CollectionUtils
import org.apache.commons.collections4.IterableUtils
import org.apache.commons.collections4.functors.AndPredicate
import org.apache.commons.collections4.functors.NotPredicate

class AccessLogRequestModel {

    /**
     * A cylinder is kept only when both predicates fail, so a cylinder with an access log request
     * task is dropped even if it has no task on a key. The lazy filtered view is copied into a new
     * ArrayList.
     */
    fun getPossibleCylindersToRequestAccessLogFrom(): List<CylinderDto> {
        val cylinders = ArrayList<CylinderDto>()
        CollectionUtils.addAll(
            cylinders,
            IterableUtils.filteredIterable(
                CylinderRepository.list(),
                AndPredicate(NotPredicate(HasAccessLogRequestTask()),
                    NotPredicate(HasTaskOnKey()))
            )
        )
        return cylinders
    }

    fun getSortedSelectableCylinders(): List<CylinderDto> {
        return getPossibleCylindersToRequestAccessLogFrom().sortedWith(CylinderListComparator())
    }

    /**
     * The cylinder only determines which keys are eligible; the order comes entirely from
     * KeyStateNameMarkingComparator.
     */
    fun getSortedSelectableUpdaterKeys(cylinder: CylinderDto): List<KeyDto> {
        return KeyUtil.getAssignableUpdaterKeysForCylinder(cylinder).sortedWith(KeyStateNameMarkingComparator())
    }
}
