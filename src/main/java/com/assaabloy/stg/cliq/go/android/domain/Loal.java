package com.assaabloy.stg.cliq.go.android.domain;

import com.assaabloy.stg.cliq.go.android.domain.predicates.IsPendingAuthorizationEntry;
import com.assaabloy.stg.cliq.go.android.domain.predicates.LoalEntryWithCylinderUuid;

import app.platform.CollectionUtils;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List of cylinder authorization entries (LOAL). The pending flag is derived from the entries and
 * is recalculated after deserialization.
 */
class Loal implements Serializable
{
	/**
	 * Only the entries are serialized. The pending flag is rebuilt from them when the object is
	 * read back.
	 */
	private static final long serialVersionUID = 4733866677034730141L;
	
	private final List<LoalEntryDto> entries;
	/**
	 * This flag is transient, so after default deserialization it is false until readObject
	 * recalculates it.
	 */
	private transient boolean pending;
	
	Loal(final List<LoalEntryDto> entries)
	{
		// The list is copied so the caller's list never sees the adds and removes made here.
		this.entries = new ArrayList<>(entries);
		recalculatePending();
	}
	
	private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		// Must run after defaultReadObject, because the transient pending flag would otherwise
		// always read as false.
		recalculatePending();
	}
	
	private void recalculatePending()
	{
		pending = IterableUtils.matchesAny(entries, new IsPendingAuthorizationEntry());
	}
	
	/**
	 * Returns true only when the list changed. An entry already present in any non-removed state
	 * leaves everything untouched.
	 */
	boolean addDesiredAuthorizedCylinderUuid(final String cylinderUuid)
	{
		LoalEntryDto entry = IterableUtils.find(entries, new LoalEntryWithCylinderUuid(cylinderUuid));
		
		if (entry == null)
		{
			// Cylinder was not previously authorized (or removed from the list), so add it.
			// This is a change ==> set as pending.
			entries.add(new LoalEntryDto(cylinderUuid));
			// A newly added entry is a change, so pending is set without rescanning the list.
			pending = true;
		}
		else if (entry.isRemovedState())
		{
			// Cylinder was previously authorized but removed, so un-remove it.
			entry.setState("CURRENT");
			// Reviving this entry clears its own change, but other entries may still be pending,
			// so the flag is recomputed.
			recalculatePending();
		}
		else
		{
			// Cylinder was already authorized (and that authorization is current or
			// being added).
			return false;
		}
		
		return true;
	}
	
	Loal createCopy()
	{
		// Each entry is copied, so changing a state in the copy leaves this LOAL's entries
		// unchanged.
		List<LoalEntryDto> copies = IterableUtils.toList(IterableUtils.transformedIterable(entries, LoalEntryDto::createCopy));
		return new Loal(copies);
	}
	
	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if ((obj == null) || (getClass() != obj.getClass()))
		{
			return false;
		}
		
		Loal other = (Loal) obj;
		// Order is ignored. Pending is not compared because it is derived from the entries.
		return CollectionUtils.equalsUnordered(entries, other.entries);
	}
	
	/**
	 * Entries in the removed state are left out. Entries in the added or current state are both
	 * reported as desired.
	 */
	List<String> getDesiredAuthorizedCylinderUuids()
	{
		List<String> result = new ArrayList<>();
		
		for (LoalEntryDto entry : entries)
		{
			if (entry.isAddedState() || entry.isCurrentState())
			{
				result.add(entry.getCylinderUuid());
			}
		}
		
		return result;
	}
	
	List<LoalEntryDto> getEntries()
	{
		// Changes must go through this class's methods so the pending flag stays in step with the
		// entries.
		return Collections.unmodifiableList(entries);
	}
	
	@Override
	public int hashCode()
	{
		// This hash ignores order, matching equals.
		return CollectionUtils.unorderedHashCode(entries);
	}
	
	boolean isPending()
	{
		return pending;
	}
	
	/**
	 * A current entry is kept and marked REMOVED. Any other non-removed entry is dropped outright.
	 * Returns false if the UUID is absent or already removed.
	 */
	boolean removeDesiredAuthorizedCylinderUuid(final String cylinderUuid)
	{
		LoalEntryDto currentCylinderEntry = IterableUtils.find(entries, new LoalEntryWithCylinderUuid(cylinderUuid));
		
		if ((currentCylinderEntry == null) || currentCylinderEntry.isRemovedState())
		{
			// Removes a cylinder that is not authorized or that has already been
			// removed.
			return false;
		}
		
		if (currentCylinderEntry.isCurrentState())
		{
			currentCylinderEntry.setState("REMOVED");
			pending = true;
		}
		else
		{
			// The cylinder hasn't been programmed, so just remove the stored item.
			entries.remove(currentCylinderEntry);
			// Dropping the entry may remove the last pending one, so the flag is recomputed.
			recalculatePending();
		}
		
		return true;
	}
	
	/**
	 * Reconciles the list with the wanted UUIDs, and duplicates collapse. For example, with A
	 * current, B added and C removed, the set [C, D] gives A removed, B dropped, C current and D
	 * new, with pending true.
	 */
	void setDesiredAuthorizedCylinderUuids(List<String> cylinderUuids)
	{
		Set<String> remainingCylinders = new HashSet<>(cylinderUuids);
		List<LoalEntryDto> newEntries = new ArrayList<>(entries.size());
		boolean newPendingState = false;
		
		for (LoalEntryDto entry : entries)
		{
			// remove() both tests and consumes the UUID, so afterwards the set holds only UUIDs
			// with no entry.
			if (remainingCylinders.remove(entry.getCylinderUuid()))
			{
				if (entry.isRemovedState())
				{
					entry.setState("CURRENT");
				}
			}
			else if (entry.isCurrentState())
			{
				entry.setState("REMOVED");
			}
			else if (entry.isAddedState())
			{
				// Not yet programmed and no longer desired, so drop it.
				continue;
			}
			
			newEntries.add(entry);
			// The list is pending if any kept entry is not in the current state.
			newPendingState |= !entry.isCurrentState();
		}
		
		if (!remainingCylinders.isEmpty())
		{
			for (String remainingCylinder : remainingCylinders)
			{
				newEntries.add(new LoalEntryDto(remainingCylinder));
			}
			newPendingState = true;
		}
		
		// The list is refilled in place because the field is final.
		entries.clear();
		entries.addAll(newEntries);
		pending = newPendingState;
	}
	
	@Override
	public String toString()
	{
		ToStringBuilder createToStringBuilderStyle = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);

		createToStringBuilderStyle.append("entries", "[" + StringUtils.join(entries, ", ") + "]");
		createToStringBuilderStyle.append("pending", pending);
		
		return createToStringBuilderStyle.toString();
	}
}
