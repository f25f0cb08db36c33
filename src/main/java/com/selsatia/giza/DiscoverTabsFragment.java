/*
 * Shows a two-page pager, trend at index 0 and user at 1, under a tab strip whose tabs use custom
 * views that the nested adapter inflates once and caches. Selecting a tab moves the pager and
 * repaints tab text so only the chosen tab is white, while reselecting the tab of the page already
 * shown sends a local broadcast for that page. While resumed it listens for trend-change
 * broadcasts and appends the stored trend name to the trend tab's label. The location menu action
 * is passed on as a local broadcast rather than handled here.
 */
package com.selsatia.giza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

public class DiscoverTabsFragment extends Fragment {
    /**
     * Actions broadcast when the user taps the tab of the page that is already showing.
     */
    public static final String BROADCAST_TREND_TAB_CLICKED = "com.selsatia.giza.broadcast.trend.tab.clicked";
    public static final String BROADCAST_USER_TAB_CLICKED = "com.selsatia.giza.broadcast.user.tab.clicked";

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ActionBar mActionBar;
    /**
     * Index of the page the pager last reported as selected; onTabReselected compares against it.
     */
    private int mSelectedTab;
    /**
     * Label painted white by the last changeTabTextColor call, so the next call can reset it to
     * the normal tab color.
     */
    private TextView mLastSelectedTab;
    private TabLayout.TabLayoutOnPageChangeListener mTabPageChangeListener;
    private DiscoverPagerAdapter mPagerAdapter;
    private BroadcastReceiver mTrendChangedReceiver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires an AppCompatActivity host; the bar itself may still be null, which
        // onResume checks.
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per retained instance and kept in a field, so onResume and onPause register
        // and unregister the same receiver object.
        mTrendChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mPagerAdapter != null) {
                    // getCustomTabView hands back the cached view that is installed in the tab, so
                    // setting its text changes the visible label.
                    TextView trendTab = (TextView) mPagerAdapter.getCustomTabView(DiscoverFragment.TAB_TREND).findViewById(R.id.tab_text);
                    if (trendTab != null) {
                        // The file name ends with the login user's token, so each account keeps
                        // its own trend name.
                        SharedPreferences sp = getActivity().getSharedPreferences("discover_fragment"
                                + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
                        String trendName = sp.getString("trend_name", "");
                        // The empty default means no trend is stored and the label is left alone;
                        // a stored "Cairo" makes the label the trend title followed by " / Cairo".
                        if (!"".equals(trendName)) {
                            trendTab.setText(getString(R.string.layout_trend) + " / " + trendName);
                        }
                    }
                }
            }
        };
        // Fields survive configuration changes, but onActivityCreated and onCreateView still run
        // again and replace the action bar, views and adapter.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_discover_tabs, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        // The child fragment manager ties the page fragments to this fragment; a new adapter per
        // view also means its tab views are inflated afresh with the current activity.
        mPagerAdapter = new DiscoverPagerAdapter(getChildFragmentManager(), getActivity());
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
        // Tabs are first made from the adapter's titles and then swapped for the cached custom
        // views in the loop below.
        mTabLayout.setTabsFromPagerAdapter(mPagerAdapter);
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int selected = tab.getPosition();
                // Moving the pager fires its page listener, which updates mSelectedTab.
                mViewPager.setCurrentItem(selected);
                changeTabTextColor(selected);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Equal only when the tapped tab belongs to the page on screen; tapping the trend
                // tab again while on the trend page sends BROADCAST_TREND_TAB_CLICKED.
                if (mSelectedTab == position) {
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(position == DiscoverFragment.TAB_TREND ? new Intent
                            (BROADCAST_TREND_TAB_CLICKED) : new Intent(BROADCAST_USER_TAB_CLICKED));
                }
            }
        });
        // The super call keeps the tab strip in step with swipes; the override also records the
        // page index.
        mTabPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(mTabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                mSelectedTab = position;
            }
        };
        mViewPager.addOnPageChangeListener(mTabPageChangeListener);

        // Every tab gets the adapter's cached view, the same instance that the trend receiver and
        // changeTabTextColor later edit.
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(mPagerAdapter.getCustomTabView(i));
            }
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActionBar != null) {
            mActionBar.setTitle(getString(R.string.title_discover));
            mActionBar.setSubtitle("");
            mActionBar.setDisplayShowCustomEnabled(false);
        }
        // Highlights the tab of the page the pager is showing on every resume.
        changeTabTextColor(mViewPager.getCurrentItem());
        if (getActivity() != null) {
            // Registration lasts from resume to pause, so a trend change broadcast while paused is
            // not received.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTrendChangedReceiver,
                    new IntentFilter(DiscoverFragment.BROADCAST_TREND_CHANGED));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTrendChangedReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listeners, which hold references back to this fragment, when it is destroyed.
        mTabLayout.setOnTabSelectedListener(null);
        mViewPager.removeOnPageChangeListener(mTabPageChangeListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.trends, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = false;
        switch (item.getItemId()) {
            // The location change is not handled here; whoever listens for
            // DiscoverFragment.BROADCAST_CHANGE_LOCATION reacts to it.
            case R.id.action_change_location:
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                        new Intent(DiscoverFragment.BROADCAST_CHANGE_LOCATION));
                val = true;
                break;
            default:
                val = super.onOptionsItemSelected(item);
        }
        return val;
    }

    /**
     * Resets the previously highlighted label first, then paints the label at position white and
     * remembers it; when position is out of range or a view is missing, no tab ends up
     * highlighted.
     */
    private void changeTabTextColor(int position) {
        if (mLastSelectedTab != null) {
            // GizaHelper.isM chooses between the getColor form that takes a theme and the
            // single-argument form.
            if (GizaHelper.isM()) {
                mLastSelectedTab.setTextColor(getResources().getColor(R.color.text_tab, null));
            } else {
                mLastSelectedTab.setTextColor(getResources().getColor(R.color.text_tab));
            }
        }
        // getCustomTabView indexes a two-slot array, so positions at or beyond getCount must stop
        // here.
        if (mPagerAdapter == null || position >= mPagerAdapter.getCount()) return;
        View v = mPagerAdapter.getCustomTabView(position);
        if (v == null) return;
        TextView tv = (TextView) v.findViewById(R.id.tab_text);
        if (tv == null) return;
        if (GizaHelper.isM()) {
            tv.setTextColor(getResources().getColor(android.R.color.white, null));
        } else {
            tv.setTextColor(getResources().getColor(android.R.color.white));
        }
        mLastSelectedTab = tv;
    }

    /**
     * Two fixed pages, each a DiscoverFragment for its index, plus one cached tab view per page.
     */
    private static class DiscoverPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Slot index equals page position; slots fill lazily in getCustomTabView.
         */
        private View[] tabs = new View[2];
        private Context context;

        public DiscoverPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        /**
         * Inflates row_tab once per position with getPageTitle as its text and returns the same
         * instance afterwards, so text and color changes made by callers persist.
         */
        public View getCustomTabView(int position) {
            if (tabs[position] == null) {
                View v = LayoutInflater.from(context).inflate(R.layout.row_tab, null);
                TextView tv = (TextView) v.findViewById(R.id.tab_text);
                tv.setText(getPageTitle(position));
                tabs[position] = v;
            }
            return tabs[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = context.getString(R.string.layout_trend);
                    break;
                case 1:
                    title = context.getString(R.string.layout_user);
                    break;
                // Positions other than 0 and 1 fall back to the trend title.
                default:
                    title = context.getString(R.string.layout_trend);
            }
            return title;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter may call this again for a page whose fragment it has
            // dropped, so a new instance is made each time.
            return DiscoverFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
