/*
 * Orders key containers so that those in the selection repository's selected list come before the
 * rest. Any two containers on the same side compare as 0, so a stable sort keeps their order. The
 * selected list is copied into a set once, so a selection change needs a new comparator. The set
 * is transient, so readObject rebuilds it from BlePdRepositoryFactory after deserialization.
 */
package com.assaabloy.stg.cliq.go.android.main.devicefinder;

import app.cache.notify.MacAddress;
import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.Validate;

/**
 * {@link Comparator} that orders PDs in selected device repository before others PDs.
 */
public class PersistedFirstComparator implements Comparator<AbstractKeyContainer>, Serializable {
    private static final long serialVersionUID = -8991583088786097573L;

    /**
     * Membership is tested with HashSet.contains, so it relies on the equals and hashCode of the
     * containers.
     */
    private transient Set<? extends AbstractKeyContainer> persisted;

    public PersistedFirstComparator(UnmodifiableSelectionRepository<MacAddress, BlePd> selectionRepository) {
        Validate.notNull(selectionRepository);
        setSelectionRepository(selectionRepository);
    }

    @Override
    public int compare(AbstractKeyContainer lhs, AbstractKeyContainer rhs) {
        // For example, a selected lhs with an unselected rhs returns -1, the reverse returns 1,
        // and two selected or two unselected containers return 0.
        boolean lhsContainsAddress = persisted.contains(lhs);
        boolean rhsContainsAddress = persisted.contains(rhs);

        if (lhsContainsAddress && !rhsContainsAddress) {
            return -1;
        } else if (!lhsContainsAddress && rhsContainsAddress) {
            return 1;
        }

        return 0;
    }

    private void setSelectionRepository(UnmodifiableSelectionRepository<MacAddress, BlePd> selectionRepository) {
        persisted = new HashSet<>(selectionRepository.listSelected());
    }

    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        // The default fields are read first, and then the transient set, which serialization
        // leaves null, is filled from the current shared selection.
        inputStream.defaultReadObject();
        setSelectionRepository(BlePdRepositoryFactory.getSelectionRepository());
    }
}
