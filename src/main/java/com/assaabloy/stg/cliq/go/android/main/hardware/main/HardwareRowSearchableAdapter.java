/*
 * Base adapter for hardware rows that splits the list into alphabetic sections for fast scrolling
 * and sticky headers. The sections are rebuilt in the constructor and after every
 * notifyDataSetChanged or notifyDataSetInvalidated, so they always follow the current items from
 * getItem and getCount. Subclasses build the row and header views and fill them; this class reuses
 * recycled views and maps positions to sections and back.
 */
package com.assaabloy.stg.cliq.go.android.main.hardware.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.HardwareEntity;
import com.assaabloy.stg.cliq.go.android.main.search.AbstractSearchableAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class HardwareRowSearchableAdapter<T extends HardwareEntity> extends AbstractSearchableAdapter<T>
        implements
            SectionIndexer,
            StickyListHeadersAdapter {
    /**
     * Sections in ascending start position, because createSections appends them in item order;
     * both index lookups rely on this order.
     */
    private final List<Section> mSectionsArray = new ArrayList<Section>();

    // Constructor
    public HardwareRowSearchableAdapter(Context context, List<T> mObjects) {
        super(context, mObjects);
        createSections();
    }

    protected abstract View setUpHeaderView(ViewGroup parent);

    protected abstract void updateFields(Object objectTag, T object);

    protected abstract String getHeaderText(int position);

    protected abstract View setUpView(ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null item makes the adapter throw rather than return a row with nothing in it.
        T object = (T) getItem(position);
        if (object == null) {
            throw new NoItemAtPositionException();
        }

        // A recycled row is reused as it is; updateFields gets whatever tag that row carries.
        View view = convertView;
        if (view == null) {
            view = setUpView(parent);
        }

        // pars the object data on the item row
        updateFields(view.getTag(), object);

        return view;
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        createSections();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        createSections();
    }

    private void createSections() {
        mSectionsArray.clear();

        if (getCount() == 0) {
            return;
        }

        String previousName = null;
        for (int i = 0; i < getCount(); i++) {
            // Rows with a pending job get one "pending" section at the first such row, and only if
            // no section exists yet, so pending rows that come after named rows get no section of
            // their own.
            if (((HardwareEntity) getItem(i)).hasPendingJob()) {
                if (mSectionsArray.isEmpty()) {
                    mSectionsArray.add(new Section(getString(R.string.generic_pending), i));
                }
                continue;
            }

            String name = ((HardwareEntity) getItem(i)).getName();
            // Rows with a null or empty name get no section and do not reset the letter run.
            if (name == null || name.length() <= 0) {
                continue;
            }

            // The first letter is compared in upper case, so "alpha", "Apple", "beta" give section
            // "A" at 0 and "B" at 2.
            String currentName = name.toUpperCase(Locale.ROOT);
            if (previousName == null || currentName.charAt(0) != previousName.charAt(0)) {
                previousName = currentName.substring(0, 1);
                mSectionsArray.add(new Section(previousName, i));
            }
        }
    }

    @Override
    public Object[] getSections() {
        return mSectionsArray.toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int position;
        // Out-of-range indices are clamped to the first or last section; with no sections every
        // index maps to row 0.
        if (mSectionsArray.isEmpty()) {
            position = 0;
        } else if (sectionIndex < 0) {
            position = mSectionsArray.get(0).mPosition;
        } else if (sectionIndex > mSectionsArray.size() - 1) {
            position = mSectionsArray.get(mSectionsArray.size() - 1).mPosition;
        } else {
            position = mSectionsArray.get(sectionIndex).mPosition;
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        // A row maps to the last section that starts at or before it, or to 0 if there is none.
        int sectionIndex = 0;
        // With sections at rows 0 and 2, row 1 maps to section 0 and row 5 to section 1.
        for (int i = 0; i < mSectionsArray.size(); i++) {
            Section section = mSectionsArray.get(i);
            if (section.mPosition > position) {
                break;
            }
            sectionIndex = i;
        }

        return sectionIndex;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = setUpHeaderView(parent);
        }

        // setUpHeaderView must set a HeaderViewHolder as the view's tag, or this cast fails.
        HeaderViewHolder listItemTagTag = (HeaderViewHolder) view.getTag();

        // show the header text for this position
        listItemTagTag.header.setText(getHeaderText(position));
        return view;
    }

    public static class HeaderViewHolder {
        private final TextView header;

        public HeaderViewHolder(TextView header) {
            this.header = header;
        }
    }

    public static class NoItemAtPositionException extends RuntimeException {
    }

    private static class Section {
        private final String mValue;
        private final int mPosition;

        public Section(String value, int position) {
            super();
            this.mValue = value;
            this.mPosition = position;
        }

        /**
         * The section indexer shows this text, the upper-case letter or the pending label.
         */
        @Override
        public String toString() {
            return mValue;
        }
    }
}
