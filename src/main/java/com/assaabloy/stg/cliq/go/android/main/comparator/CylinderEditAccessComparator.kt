package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import app.key.CliqIdentity
import org.apache.commons.collections4.comparators.ComparatorChain
import java.io.Serializable
import java.util.Comparator

/**
 * This comparator sorts the keys primarily by whether they are among the given key identities. And then by:
 * - *Key harmful*
 * - *Hardware pending*
 * - *Up to date key with started tasks*
 * - *Key state*
 * - *Key name*
 * - *Hardware marking*
 * The comparison power of the provided attributes are therefore decreasing in the order they are listed.
 *
 * @param keyIdentities identities of the keys that are sorted first
 * @property comparatorChain a `ComparatorChain` object that combines multiple `Comparator` objects to compare `KeyDto` objects
 */
class CylinderEditAccessComparator(keyIdentities: Collection<CliqIdentity> = listOf()) : Comparator<KeyDto>, Serializable {

    /** Serial version UID for object serialization. */
    companion object {
        private const val serialVersionUID = 7809716024892842459L
    }

    /**
     * ComparatorChain asks the next comparator only when all earlier ones return 0, so list order
     * sets priority.
     */
    private val comparatorChain = ComparatorChain(
        listOf(
            KeyInPdComparator(keyIdentities),
            KeyHarmfulComparator(),
            HardwarePendingFirstComparator(),
            UpToDateKeyWithStartedTasksComparator(),
            KeyStateComparator(),
            KeyNameComparator(),
            HardwareMarkingComparator()
        )
    )

    /**
     * With the default empty identity list, KeyInPdComparator always returns 0 and ordering starts
     * at the harmful check.
     */
    override fun compare(lhs: KeyDto, rhs: KeyDto): Int {
        return comparatorChain.compare(lhs, rhs)
    }
}
