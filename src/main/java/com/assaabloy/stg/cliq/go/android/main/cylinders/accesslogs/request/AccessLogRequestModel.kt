package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.request

import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.predicates.HasAccessLogRequestTask
import com.assaabloy.stg.cliq.go.android.domain.predicates.HasTaskOnKey
import com.assaabloy.stg.cliq.go.android.main.comparator.CylinderListComparator
import com.assaabloy.stg.cliq.go.android.main.comparator.KeyStateNameMarkingComparator
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil

import i.a.a.a.d_2
import i.a.a.a.o.a
import i.a.a.a.o.b_2

class AccessLogRequestModel {

    fun getPossibleCylindersToRequestAccessLogFrom(): List<CylinderDto> {
        val cylinders = ArrayList<CylinderDto>()
        i.a.a.a.b_2.a(
            cylinders,
            d_2.g(
                CylinderRepository.list(),
                a(b_2(HasAccessLogRequestTask()),
                    b_2(HasTaskOnKey()))
            )
        )
        return cylinders
    }

    fun getSortedSelectableCylinders(): List<CylinderDto> {
        // sortedWith returns a new list, so the list built above stays in its original order.
        return getPossibleCylindersToRequestAccessLogFrom().sortedWith(CylinderListComparator())
    }

    fun getSortedSelectableUpdaterKeys(cylinder: CylinderDto): List<KeyDto> {
        // Keys are ordered by KeyStateNameMarkingComparator, and the list from KeyUtil is left
        // unchanged.
        return KeyUtil.getAssignableUpdaterKeysForCylinder(cylinder).sortedWith(KeyStateNameMarkingComparator())
    }
}
