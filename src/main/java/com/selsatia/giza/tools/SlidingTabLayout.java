package com.selsatia.giza.tools;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The tab strip of the lists screen. It is a TabLayout, so R.layout.tabs can also be cast to
 * TabLayout by the timeline tabs, and it adds the calls the lists screen makes: tabs built from a
 * ViewPager with a custom view each, page changes handed on to one listener, and access to a tab's
 * view for its new-items point.
 */
public class SlidingTabLayout extends TabLayout {

    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private int mViewName;
    private ArrayList<Long> mListIds;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private PageListener mPageListener;
    private OnTabSelectedListener mTabSelectedListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each tab is inflated from layoutResId, and its title goes into the TextView textViewId. Set
     * before setViewPager; without it the tabs show plain text.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Which screen the strip serves; the lists screen passes 1. It is only kept, the strip looks
     * the same for every value.
     */
    public void setViewName(int viewName) {
        mViewName = viewName;
    }

    /**
     * TabLayout draws one indicator colour, so only the first colour is used.
     */
    public void setSelectedIndicatorColors(int... colors) {
        if (colors.length > 0) {
            setSelectedTabIndicatorColor(colors[0]);
        }
    }

    /**
     * The strip listens to the pager itself and hands every page change on to this listener. It
     * may be set before or after setViewPager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * List ids in tab order. Each tab made by the next setViewPager carries its id as its tag.
     */
    public void setListIds(ArrayList<Long> listIds) {
        mListIds = listIds;
    }

    /**
     * Rebuilds the tabs from the pager's adapter, one per page titled with getPageTitle, and keeps
     * tabs and pages in step both ways. It may be called again; the previous pager is released.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null && mPageListener != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        // The old listener goes first, so removing and adding tabs does not move any pager.
        if (mTabSelectedListener != null) {
            removeOnTabSelectedListener(mTabSelectedListener);
            mTabSelectedListener = null;
        }
        removeAllTabs();

        mViewPager = viewPager;
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }

        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Tab tab = newTab();
            if (mTabViewLayoutId != 0) {
                tab.setCustomView(mTabViewLayoutId);
                TextView title = (TextView) tab.getCustomView().findViewById(mTabViewTextViewId);
                if (title != null) {
                    title.setText(adapter.getPageTitle(i));
                }
            } else {
                tab.setText(adapter.getPageTitle(i));
            }
            if (mListIds != null && i < mListIds.size()) {
                tab.setTag(mListIds.get(i));
            }
            addTab(tab, i == viewPager.getCurrentItem());
        }

        mPageListener = new PageListener();
        viewPager.addOnPageChangeListener(mPageListener);
        mTabSelectedListener = new ViewPagerOnTabSelectedListener(viewPager);
        addOnTabSelectedListener(mTabSelectedListener);
    }

    /**
     * The custom view of the tab at position, which holds R.id.white_point, or null when there is
     * no such tab or it has no custom view.
     */
    public View getTabView(int position) {
        Tab tab = getTabAt(position);
        return tab != null ? tab.getCustomView() : null;
    }

    /**
     * Moves the indicator and selects the tab as the pager moves, then tells the caller's
     * listener.
     */
    private class PageListener extends TabLayoutOnPageChangeListener {

        PageListener() {
            super(SlidingTabLayout.this);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}
