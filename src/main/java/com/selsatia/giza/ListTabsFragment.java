/*
 * Shows the signed-in user's Twitter lists as swipeable tabs, one timeline page per list, backed
 * by a per-account "list" table in the local database. On start the table is counted: if it has
 * rows they are read into parallel name and id lists and given to a pager adapter; if it is empty,
 * a background task fetches the user's lists from Twitter, rewrites the table in one transaction
 * and then shows them. Local broadcasts drive the tab notification dots and the tab strip's
 * slide-in and slide-out. Menu actions send list create or edit requests, refetch the lists, or
 * save a shortcut to the current tab. The last selected tab and the time of the last cache cleanup
 * are kept in per-account preferences, and a cleanup task drops cached list statuses no more than
 * about once a day.
 */
package com.selsatia.giza;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.SlidingTabLayout;
import com.selsatia.giza.twitter.TwitterRest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

public class ListTabsFragment extends Fragment
        implements ViewPager.OnPageChangeListener{

    /**
     * Action of the local broadcast sent from the options menu to create or edit a list; the
     * LIST_ID extra carries the list's row id, or CREATE_LIST for a new one.
     */
    public static final String BROADCAST_LIST_EDIT = "com.selsatia.giza.broadcast.list.edit";

    /**
     * Prefix of this screen's preferences file; the login user token is appended, so each account
     * keeps its own last tab, shortcut and cleanup time.
     */
    public static final String SHARED_PREF = "lists_tab_fragment_shared";

    public static final String LIST_ID = "list_id";

    /**
     * Preference keys of the saved list shortcut: the list name and the pager position it was
     * taken from. Both are written together and removed together.
     */
    public static final String SHORTCUT_NAME = "shortcut_name";
    public static final String SHORTCUT_NUMBER = "shortcut_number";

    /**
     * Action this fragment listens for to show or hide a tab's dot; the "tab_updated" extra gives
     * the list id and "tab_notify" says whether the dot is shown.
     */
    public static final String BROADCAST_TAB_UPDATE = "com.selsatia.giza.broadcast.list.tab.update";

    /**
     * Preference key for the time of the last ClearOldListStatus run, which isLastUpdateTooLong
     * reads.
     */
    private static final String LAST_CLEAN_TIME = "last_clean_time";

    /**
     * Sent as LIST_ID to ask for a new list; it goes out as an int extra, unlike the long row id
     * sent for an edit.
     */
    public static final int CREATE_LIST = 0;

    private View mProgress;

    private SlidingTabLayout mSlidingTab;
    private ViewPager mViewPager;

    /**
     * Kept so that onStop and the refresh action can cancel a fetch that is still running.
     */
    private AsyncTask mGetUserListTask;

    /**
     * Pager page count, set from a row count in onStart and getLists; the adapter's getCount
     * returns it, and it bounds the restored tab.
     */
    private int mTabNumbers = 0;

    /**
     * Names and row ids of the lists in cursor order; index i in both lists is pager position i.
     */
    private ArrayList<String> mListName = new ArrayList<>();
    private ArrayList<Long> mListIds = new ArrayList<>();

    private SharedPreferences mSharedPref;
    /**
     * Per-account "main_activity" preferences, read here only for the stored user id under "id".
     */
    private SharedPreferences mMainShared;

    /**
     * True while a slide animation runs, so a second slide is not started over it; both animation
     * listeners set and clear it.
     */
    private boolean mAnimating;
    private Animation mSlideUp;
    private Animation mSlideDown;

    private ActionBar mActionBar;
    private BroadcastReceiver mTabNotificationReceiver;
    private BroadcastReceiver mTabHideReceiver;
    /**
     * Read once in onCreate from the "hide_tab" setting. When true, the tab strip sits in the
     * action bar as a custom view and the hide receiver is never created.
     */
    private boolean mHideTabs;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();

        mSharedPref = getActivity().getSharedPreferences(
                ListTabsFragment.SHARED_PREF + TwitterRest.getLoginUserToken(getActivity()),
                Context.MODE_PRIVATE);

        mMainShared = getActivity().getSharedPreferences(
                "main_activity" + TwitterRest.getLoginUserToken(getActivity()),
                Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retained across configuration changes, so the list arrays, the task and the receivers
        // survive a rotation while the views are rebuilt in onCreateView.
        setRetainInstance(true);

        mTabNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the id extra yields 0, which indexOf finds only if a list has
                // row id 0; otherwise position is -1 and nothing changes.
                long listId = intent.getLongExtra("tab_updated", 0);
                int position = mListIds.indexOf(listId);

                boolean notify = intent.getBooleanExtra("tab_notify", false);

                if (mSlidingTab != null && position > -1) {
                    View view = mSlidingTab.getTabView(position);
                    if (view != null) {
                        View viewPoint = view.findViewById(R.id.white_point);
                        if (viewPoint != null) {
                            viewPoint.setVisibility(notify? View.VISIBLE:View.GONE);
                        }
                    }
                }
            }
        };

        mHideTabs = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("hide_tab", false);

        if (!mHideTabs) {
            mTabHideReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (isAdded()) {
                        // A missing extra counts as a request to hide.
                        boolean hide = intent.getBooleanExtra("tab_hide", true);

                        if (hide) {
                            // The slide-up starts only while the strip is still shown and no slide
                            // is running; the listener makes it INVISIBLE when the animation ends.
                            if (mSlidingTab.getVisibility() != View.INVISIBLE) {
                                if (!mAnimating) {
                                    mSlidingTab.startAnimation(mSlideUp);
                                }
                            }

                            int position = mViewPager.getCurrentItem();
                            // While the strip is hidden, the action bar title also names the
                            // current list: the list title, then "  >  ", then the name at the
                            // pager's position.
                            mActionBar.setTitle(getString(R.string.title_list)+ "  >  "+ mListName.get(position));

                        } else {
                            if (mSlidingTab.getVisibility() != View.VISIBLE) {
                                if (!mAnimating) {
                                    mSlidingTab.startAnimation(mSlideDown);
                                }
                            }

                            mActionBar.setTitle(getString(R.string.title_list));
                        }
                    }
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_list_tabs, container, false);

        mProgress = rootView.findViewById(R.id.progress);
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);

        if (mHideTabs) {
            // With hidden tabs the strip is inflated on its own, not attached to the layout,
            // because onResume sets it as the action bar's custom view.
            mSlidingTab = (SlidingTabLayout) inflater.inflate(R.layout.tabs, container, false);
            mSlidingTab.setCustomTabView(R.layout.row_tab_toolbar, R.id.tab_text);
        } else {
            mSlidingTab = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
            mSlidingTab.setCustomTabView(R.layout.row_tab, R.id.tab_text);
        }

        mSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        mSlideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only when the animation ends, so during a slide the strip
                // keeps its old visibility.
                mSlidingTab.setVisibility(View.VISIBLE);
                mAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        mSlideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSlidingTab.setVisibility(View.INVISIBLE);
                mAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean darkTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("dark_theme", false);

        mSlidingTab.setViewName(1);
        mSlidingTab.setSelectedIndicatorColors(darkTheme? getResources().getColor(R.color.bg_card_dark):
                getResources().getColor(android.R.color.white));
        mSlidingTab.setOnPageChangeListener(this);

        // Counts the rows of the per-account "list" table. A cache with rows is shown at once;
        // only an empty one triggers a fetch from Twitter.
        mTabNumbers = (int) DatabaseUtils.queryNumEntries(GizaHelper.getUserDbInstance(getActivity(),
                        TwitterRest.getLoginUserToken(getActivity())),
                "list", null, null);

        if (mTabNumbers > 0) {
            showLists();
        } else {
            mGetUserListTask = new GetUserListTask().execute();
        }
    }

    private void showLists() {
        getLists();

        // The adapter is created once. Later calls reuse it and tell it that its count, which
        // comes from mTabNumbers, may have changed.
        if (mViewPager.getAdapter() == null) {
            mViewPager.setAdapter(new ListPagerAdapter(getChildFragmentManager()));
        } else {
            mViewPager.getAdapter().notifyDataSetChanged();
        }

        // Binding the pager again lets the tab strip rebuild its tabs from the current names.
        mSlidingTab.setViewPager(mViewPager);

        // The saved tab can be out of range after lists were removed; for example, a saved 5 with
        // 3 lists falls back to 0.
        int position = mSharedPref.getInt("last_tab", 0);

        if (position >= mTabNumbers) {
            position = 0;
        }

        mViewPager.setCurrentItem(position);

        // Cleanup is scheduled after the tabs are shown, so it works from the ids getLists has
        // just read.
        if (isLastUpdateTooLong()) {
            new ClearOldListStatus().execute();
        }
    }

    /**
     * Returns true when no cleanup time is stored yet (stored 0) or more than one day has passed.
     * For example, a cleanup 25 hours ago gives pass = 90,000,000 ms, which is above 86,400,000,
     * so the result is true.
     */
    private boolean isLastUpdateTooLong() {
        long last = mSharedPref.getLong(LAST_CLEAN_TIME, 0);
        if (last != 0) {
            long now = GizaHelper.getTimeNow();
            long pass = now - last;

            long oneDay = TimeUnit.DAYS.toMillis(1);
            return pass > oneDay;
        }

        return true;
    }

    /**
     * Called on each page selection; apply writes in the background, so swiping does not wait on
     * disk.
     */
    private void saveLastTab(int last) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt("last_tab", last);
        editor.apply();
    }

    /**
     * Reads every row of the "list" table with no ORDER BY, so tab order is the order the database
     * returns; mTabNumbers becomes the row count.
     */
    private void getLists() {
        Cursor cursor = GizaHelper.getUserDbInstance(getActivity(),
                TwitterRest.getLoginUserToken(getActivity()))
                .query("list",
                new String[]{"_id", "name"},
                null, null, null, null, null);

        mTabNumbers = cursor.getCount();

        // Names and ids are filled anew in step, so index i in both lists is the same list and
        // the same pager position.
        mListName.clear();
        mListIds.clear();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                mListName.add(cursor.getString(cursor.getColumnIndex("name")));
                mListIds.add (cursor.getLong(cursor.getColumnIndex("_id")));
                cursor.moveToNext();
            }

            // The tab strip gets the id list only when there is at least one row.
            mSlidingTab.setListIds(mListIds);
        }
        cursor.close();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mActionBar != null) {
            if (mHideTabs) {
                // In hidden-tabs mode the title and subtitle are cleared so that the custom view,
                // the tab strip, has the bar to itself.
                mActionBar.setTitle(null);
                mActionBar.setSubtitle(null);
                mActionBar.setDisplayShowCustomEnabled(true);
                mActionBar.setCustomView(mSlidingTab);
            } else {
                mActionBar.setTitle(getString(R.string.title_list));
                mActionBar.setSubtitle(null);
                mActionBar.setDisplayShowCustomEnabled(false);
            }
        }

        if (getActivity() != null) {

            if (!mHideTabs) {
                // Registered here and unregistered in onPause, so the receivers act only while the
                // screen is in front. The mHideTabs check must match in both places, because
                // mTabHideReceiver is null when tabs are hidden.
                LocalBroadcastManager.getInstance(getActivity())
                        .registerReceiver(mTabHideReceiver,
                                new IntentFilter("com.selsatia.giza.broadcast.hide.timeline.tab"));
            }
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mTabNotificationReceiver,
                            new IntentFilter(BROADCAST_TAB_UPDATE));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            if (!mHideTabs) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTabHideReceiver);
            }
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTabNotificationReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The fetch is interrupted when the screen stops; onCancelled then hides the progress view
        // if the fragment is still added.
        if (mGetUserListTask != null && mGetUserListTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetUserListTask.cancel(true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        saveLastTab(position);
        // Selecting a page brings the strip back if it was slid away.
        if (mSlidingTab.getVisibility() != View.VISIBLE) {
            if (!mAnimating) {
                mSlidingTab.startAnimation(mSlideDown);
            }
        }

        if (!mHideTabs) {
            mActionBar.setTitle(getString(R.string.title_list));
        }
        // Tells other components that a tab was selected; it is sent on every selection.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.selsatia.giza.broadcast.tab.selected"));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_tab, menu);
        // The menu resource also holds delete actions, which this screen hides.
        hideMenuItem(menu, R.id.action_list_delete);
        hideMenuItem(menu, R.id.action_delete_account);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.action_list_create:
                Intent create = new Intent(BROADCAST_LIST_EDIT);
                create.putExtra(LIST_ID, CREATE_LIST);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(create);
                handled = true;
                break;
            case R.id.action_list_edit:
                // The current pager position indexes mListIds; with no lists there is none to edit.
                if (!mListIds.isEmpty()) {
                    Intent edit = new Intent(BROADCAST_LIST_EDIT);
                    // The extra here is a long row id from mListIds, while the create case sends
                    // the int CREATE_LIST.
                    edit.putExtra(LIST_ID, mListIds.get(mViewPager.getCurrentItem()));
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(edit);
                }
                handled = true;
                break;
            case R.id.action_list_refresh:
                // Refresh fetches from Twitter even when the cache has rows, and the table
                // contents are replaced.
                if (mGetUserListTask != null && mGetUserListTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mGetUserListTask.cancel(true);
                }
                mGetUserListTask = new GetUserListTask().execute();
                handled = true;
                break;
            case R.id.action_list_shortcut:
                if (!mListName.isEmpty()) {
                    SharedPreferences.Editor save = mSharedPref.edit();
                    // The current pager position is saved with the name; MainActivity.listShortcut
                    // is then called so it can act on the new values.
                    save.putString(SHORTCUT_NAME, mListName.get(mViewPager.getCurrentItem()));
                    save.putInt(SHORTCUT_NUMBER, mViewPager.getCurrentItem());
                    save.apply();
                    ((MainActivity) getActivity()).listShortcut();
                }
                handled = true;
                break;
            case R.id.action_list_shortcut_remove:
                SharedPreferences.Editor remove = mSharedPref.edit();
                remove.remove(SHORTCUT_NAME);
                remove.remove(SHORTCUT_NUMBER);
                remove.apply();
                ((MainActivity) getActivity()).listShortcut();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Null-checked because the menu may not contain the item.
     */
    private void hideMenuItem(Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(false);
        }
    }

    /**
     * Downloads the user's lists from Twitter and replaces the local "list" table. It returns null
     * when no user id is stored, the list count on success, and 0 on the other paths.
     */
    private class GetUserListTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // The user id comes from the main activity preferences; 0 means none is stored, and
            // the task returns null without making a request.
            long myId = mMainShared.getLong("id", 0);

            if (myId == 0) {
                return null;
            }

            try {
                // The screen can be left during the request, so the activity is taken once, before it.
                Context context = getActivity();
                Twitter twitter = TwitterRest.getInstance(context);
                ResponseList<UserList> list = twitter.getUserLists(myId);
                if (list != null) {

                    // Each call gets the database through GizaHelper with the same token. The
                    // transaction covers the delete and all inserts, so the old rows are kept if
                    // an insert fails.
                    GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                            .beginTransaction();

                    // endTransaction always runs. Without setTransactionSuccessful, the delete and
                    // the inserts made inside the transaction are rolled back.
                    try {
                        GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                                .delete("list", null, null);

                        // 1-based list_order in Twitter's order, as the timeline tabs' list sync
                        // writes it.
                        int order = 0;
                        for (UserList userList : list) {
                            // Create table values
                            ContentValues cv = TwitterDbHelper.mapList(userList, ++order);
                            // replaceOrThrow overwrites a row with a conflicting key and throws
                            // SQLException on failure, which the outer catch turns into a cancel.
                            GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                                    .replaceOrThrow("list", null, cv);
                        }
                        GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                                .setTransactionSuccessful();
                    } finally {
                        GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                                .endTransaction();
                    }
                    // Returns the fetched count; for example, 4 lists give 4. A null response
                    // skips this and falls through to return 0.
                    return list.size();
                }
            } catch (TwitterException e) {
                Log.d("MainActivity:TwitterException", "ListTask ERROR : " + e.toString());
                // Once the task is cancelled, AsyncTask calls onCancelled instead of
                // onPostExecute, so showLists is skipped.
                cancel(true);
            } catch (SQLException e) {
                Log.d("ListTask:SQLException", e.toString());
                cancel(true);
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer num) {
            // Guards against the fragment having been detached by the time the result arrives.
            if (isAdded()) {
                // null means no logged-in user id was stored
                if (num != null && num >= 0) {
                    showLists();
                }
                mProgress.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {
            if (isAdded()) {
                mProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Deletes the rows of "list_status" whose list_id is not among the current list ids, or all
     * rows when there are no lists.
     */
    class ClearOldListStatus extends AsyncTask<Void, Void, Void> {

        // Taken on the UI thread when the task is made: the screen can be gone, and mListIds
        // refilled, before the cleanup runs.
        private final Context mContext = getActivity();
        private final ArrayList<Long> mIds = new ArrayList<>(mListIds);

        @Override
        protected void onPreExecute() {
            // The time is saved before the delete starts, so another showLists within a day does
            // not schedule a second cleanup while this one runs.
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putLong(LAST_CLEAN_TIME, GizaHelper.getTimeNow());
            editor.apply();
        }

        // Removes cached statuses of lists that are no longer known
        @Override
        protected Void doInBackground(Void... voids) {

            if (mIds.isEmpty()) {
                GizaHelper.getUserDbInstance(mContext, TwitterRest.getLoginUserToken(mContext))
                        .delete("list_status", null, null);
            } else {
                // Builds a quoted, comma-separated SQL set; for example, ids 12 and 34 give
                // ('12','34'). The first id is detected by the builder still holding only "(".
                StringBuilder builder = new StringBuilder("(");

                for (long id : mIds) {
                    if ("(".equals(builder.toString())) {
                        builder.append("'").append(id).append("'");
                    } else {
                        builder.append(",'").append(id).append("'");
                    }
                }
                builder.append(")");

                // The ids are long values from the database and are placed as literals in the
                // where clause, with no bind arguments.
                GizaHelper.getUserDbInstance(mContext, TwitterRest.getLoginUserToken(mContext))
                        .delete("list_status",
                                "list_id NOT IN " + builder.toString(),
                                null);
            }
            return null;
        }

    }

    /**
     * The count comes from mTabNumbers and the titles and pages come from the parallel lists, so
     * showLists refreshes all three before calling notifyDataSetChanged.
     */
    class ListPagerAdapter extends FragmentStatePagerAdapter {

        public ListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mTabNumbers;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mListName.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            long listId = mListIds.get(position);
            // Each page is a timeline over "list_status" for that list id.
            // FragmentStatePagerAdapter creates pages when needed and can destroy off-screen ones
            // while keeping their saved state.
            return TimelineFragment.newInstance("list_status", listId);
        }
    }
}
