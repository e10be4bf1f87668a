/*
 * Builds one equal-width TextView tab for each page of a ViewPager's adapter inside a horizontally
 * scrolling LinearLayout, and draws an accent-coloured underline beneath the current tab.
 * setViewPager moves the internal page listener from the old pager to the new one and rebuilds the
 * tabs. That listener keeps selectedPosition and selectionOffset up to date, and onDraw reads them
 * to slide the underline between tabs during a swipe. Tapping a tab goes back to the pager through
 * setCurrentItem.
 */
package com.assaabloy.stg.cliq.go.android.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A strip of tabs for a ViewPager, one per page, titled with the adapter's page titles. Tapping
 * a tab shows its page; the selected tab is underlined and scrolled into view as pages change.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Sizes are in dp and the constructor turns them into pixels by multiplying with display
     * density: at density 2.0 the padding is 32 px and the underline is 6 px.
     */
    private static final int TAB_PADDING_DIPS = 16;
    private static final int INDICATOR_THICKNESS_DIPS = 3;

    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint();
    private final int tabPadding;
    private final int indicatorThickness;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
    /**
     * There is one listener instance for the life of the view, so setViewPager can remove exactly
     * the listener it added.
     */
    private final InternalViewPagerListener internalPageListener = new InternalViewPagerListener();
    /**
     * selectedPosition is the tab the underline starts from; selectionOffset, in [0, 1), is how
     * far a swipe has moved toward the next tab.
     */
    private int selectedPosition;
    private float selectionOffset;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The strip is stretched to at least the scroll view's width, so weighted tabs fill it
        // when their content is narrower.
        setFillViewport(true);
        // As a ViewGroup this view would skip onDraw by default; clearing the flag lets onDraw
        // paint the underline.
        setWillNotDraw(false);

        float density = getResources().getDisplayMetrics().density;
        tabPadding = (int) (TAB_PADDING_DIPS * density);
        indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * density);

        TypedValue accent = new TypedValue();
        // With resolveRefs true, a colour reference is followed to the colour itself, which
        // setColor then reads from accent.data.
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        indicatorPaint.setColor(accent.data);

        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * The listener is told of every page change, after this strip has followed it.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared even when the new pager is null, so detaching leaves an empty
        // strip.
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            // Removing the listener from the old pager stops that pager from driving this strip
            // after the swap.
            this.viewPager.removeOnPageChangeListener(internalPageListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(internalPageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // Tabs are built only here, so setViewPager must be called again once the pager has an
        // adapter.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
            tabView.setAllCaps(true);
            tabView.setText(adapter.getPageTitle(i));
            // The anonymous listener can only capture a final local, so each tab captures its own
            // index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // A width of 0 with weight 1 gives each tab an equal share of the strip: three tabs in
            // a 900 px strip get 300 px each.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Matching the pager's current page marks the right tab even before any page event
        // arrives.
        selectedPosition = viewPager.getCurrentItem();
        updateSelectedTab();
    }

    private void updateSelectedTab() {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // At most one tab is marked, and none when selectedPosition is past the last tab.
            tabStrip.getChildAt(i).setSelected(i == selectedPosition);
        }
    }

    private void scrollToTab(int position, float offset) {
        View selectedTab = tabStrip.getChildAt(position);
        if (selectedTab != null) {
            // The view scrolls to the tab's left edge plus the swipe fraction of its width: a 300
            // px wide tab starting at 300 with offset 0.5 scrolls to 450. HorizontalScrollView
            // clamps this to its scroll range.
            scrollTo(selectedTab.getLeft() + (int) (offset * selectedTab.getWidth()), 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getChildAt returns null for an index out of range, so with no tabs no underline is
        // drawn.
        View selectedTab = tabStrip.getChildAt(selectedPosition);
        if (selectedTab == null) {
            return;
        }
        float left = selectedTab.getLeft();
        float right = selectedTab.getRight();
        View nextTab = tabStrip.getChildAt(selectedPosition + 1);
        // During a swipe both edges move linearly toward the next tab's edges: with tabs at 0–300
        // and 300–600 and offset 0.25, the underline spans 75–375.
        if (selectionOffset > 0f && nextTab != null) {
            left += selectionOffset * (nextTab.getLeft() - left);
            right += selectionOffset * (nextTab.getRight() - right);
        }
        // The underline is indicatorThickness pixels tall and sits on the view's bottom edge.
        canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), indicatorPaint);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // During a drag the underline follows the page reported as position, while the
            // selected-state marking waits for onPageSelected.
            selectedPosition = position;
            selectionOffset = positionOffset;
            scrollToTab(position, positionOffset);
            // Invalidating makes onDraw repaint the underline at the new offset.
            invalidate();
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectedPosition = position;
            // Resetting the offset snaps the underline fully onto the selected tab.
            selectionOffset = 0f;
            updateSelectedTab();
            scrollToTab(position, 0f);
            invalidate();
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}
