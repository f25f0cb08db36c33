/*
 * Shows the signed-in account's timeline as a pager of tabs: a home tab at position 0, then one
 * tab per saved Twitter list, read from the account's database in list_order. mListName and
 * mListIds are parallel lists, and the pager adapter holds them directly, so an index in either
 * list is also a tab position. onCreate loads the lists and onCreateView builds the pager, the tab
 * strip and the custom tab views. onResume restores the last tab, registers the unread-dot
 * receiver and may start background tasks that resync lists and notifications; onPause unregisters
 * the receiver and onStop cancels running tasks. Other screens are reached only through local
 * broadcasts such as compose, list edit, reorder, back-to-top and reload.
 */
package com.selsatia.giza;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.design.widget.FloatingActionButton;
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

import com.selsatia.giza.background.BackgroundSyncService;
import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * setRetainInstance keeps this instance across configuration changes, so the loaded lists and task
 * fields survive while the views are rebuilt in onCreateView.
 */
public class TimelineTabsFragment extends Fragment {
    /**
     * Position 0 is home in both parallel lists, and its id slot holds 0L instead of a list id.
     */
    public static final int TAB_HOME = 0;
    public static final String SHARED_PREF = "timeline_tab_shared";
    /**
     * Sent as the int LIST_ID extra to ask for a new list, where editing sends a long list id.
     */
    public static final int CREATE_LIST = 0;
    public static final String LIST_ID = "list_id";
    public static final String LAST_TAB = "last_tab";
    /**
     * Its senders put a list id under UPDATED_TAB and a flag under PagerAdapter.TAB_NOTIFY.
     */
    public static final String BROADCAST_TAB_UPDATE = "com.selsatia.giza.broadcast.timeline.tab.update";
    /**
     * Receivers listen on this prefix plus a suffix: the position 0 for home, or the list id for
     * other tabs, so each timeline hears only its own requests.
     */
    public static final String BROADCAST_BACK_TO_TOP = " com.selsatia.giza.broadcast.back.to.top";
    public static final String UPDATED_TAB = "tab_updated";
    public static final String BROADCAST_LIST_EDIT = "com.selsatia.giza.broadcast.list.edit";
    /**
     * Holds the time, in milliseconds, at which the last list sync started; isLastUpdateTooLong
     * reads it.
     */
    private static final String LAST_LIST_UPDATED_TIME = "last_list_updated_time";
    private FloatingActionButton mCompose;
    private View mHomeTitle;
    private ArrayList<String> mListName = new ArrayList<>();
    private ArrayList<Long> mListIds = new ArrayList<>();
    /**
     * Last page reported by the pager; onTabReselected compares against it to tell a real reselect
     * from a first selection.
     */
    private int mSelectedTab;
    /**
     * Task fields exist so onStop can cancel whatever is still running.
     */
    private AsyncTask mSyncListsTask;
    private AsyncTask mRemoveListsStatusTask;
    private AsyncTask mNotifyConversationTask;
    private AsyncTask mNotifyMentionTask;
    private AsyncTask mNotifyMessageTask;
    private AsyncTask mNotifyRetweetTask;
    private TabLayout mTabLayout;
    private SharedPreferences mSharedPref;
    private PagerAdapter mPagerAdapter;
    /**
     * The tab label currently painted white, reset to the normal tab color when another tab is
     * chosen.
     */
    private TextView mLastSelectedTab;
    private ActionBar mActionBar;
    private BroadcastReceiver mTabNotificationReceiver;
    private SharedPreferences mSettings;
    /**
     * When set and at least one list exists, the tab strip is moved into the action bar instead of
     * the layout.
     */
    private boolean mHideTabs;
    private ViewPager mViewPager;
    private TabLayout.TabLayoutOnPageChangeListener mTabPageChangeListener;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Maps the broadcast list id to a tab index; home's id 0 maps to index 0, and an id with
        // no tab gives -1 and is ignored.
        mTabNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent){
                long updatedTab = intent.getLongExtra(UPDATED_TAB, -1);
                int index = mListIds.indexOf(updatedTab);
                boolean notify = intent.getBooleanExtra(PagerAdapter.TAB_NOTIFY, false);
                if (index > -1) {
                    showWhitePoint(index, notify);
                }
            }
        };
        mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mHideTabs = mSettings.getBoolean("hide_tab", false);
        // The file name ends with the login token, so the last tab and the list sync time are kept
        // per account.
        mSharedPref = getActivity().getSharedPreferences(SHARED_PREF
                + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
        // Home is inserted before getListsFromDb appends rows, which keeps it at position 0.
        mListName.add(TAB_HOME, getString(R.string.title_home));
        mListIds.add(TAB_HOME, 0L);
        getListsFromDb();
    }

    /**
     * Appends every row of the per-user list table in ascending list_order, so tab order follows
     * the stored order; the lists are not cleared first, so a second call would add duplicates.
     */
    private void getListsFromDb() {
        Cursor c = GizaHelper.getUserDbInstance(getActivity(),
                TwitterRest.getLoginUserToken(getActivity())).query("list",
                new String[]{BaseColumns._ID, "name"},
                null, null, null, null, "list_order ASC");
        // The finally block closes the cursor even if reading a row throws.
        try {
            if (c.moveToFirst()){
                while(!c.isAfterLast()){
                    mListName.add(c.getString(c.getColumnIndex("name")));
                    mListIds.add(c.getLong(c.getColumnIndex(BaseColumns._ID)));
                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Only tasks in RUNNING state are cancelled, with interruption; pending or finished tasks are
     * left alone.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopRunningTask(mSyncListsTask);
        stopRunningTask(mRemoveListsStatusTask);
        stopRunningTask(mNotifyConversationTask);
        stopRunningTask(mNotifyMentionTask);
        stopRunningTask(mNotifyMessageTask);
        stopRunningTask(mNotifyRetweetTask);
    }

    /**
     * Detaches the listeners and drops the task and adapter references; it expects onCreateView to
     * have set the tab layout, pager and button.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        mTabLayout.setOnTabSelectedListener(null);
        mViewPager.removeOnPageChangeListener(mTabPageChangeListener);
        mPagerAdapter = null;
        mCompose.setOnClickListener(null);
        mSyncListsTask = null;
        mRemoveListsStatusTask = null;
        mNotifyConversationTask = null;
        mNotifyMentionTask = null;
        mNotifyMessageTask = null;
        mNotifyRetweetTask = null;
    }

    private void stopRunningTask(AsyncTask task) {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    /**
     * Shows or hides the unread dot on one tab; the bounds check guards the adapter's fixed-size
     * view cache, and the tab view is inflated on first request.
     */
    private void showWhitePoint(int tabIndex, boolean isShow){
        if (mPagerAdapter != null && tabIndex < mPagerAdapter.getCount() ) {
            View tab = mPagerAdapter.getCustomTabView(tabIndex);
            if (tab != null) {
                View point = tab.findViewById(R.id.white_point);
                if (point != null) {
                    point.setVisibility(isShow ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_timeline_tabs, container, false);
        mHomeTitle = inflater.inflate(R.layout.home_title, container, false);
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // The adapter receives the fragment's own lists, and sizes its tab view cache from their
        // size at this moment.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager(),
                mListName, mListIds, getActivity());
        mViewPager.setAdapter(mPagerAdapter);
        // With tabs hidden and lists present, a separate TabLayout is inflated for the action bar
        // and onResume installs it; the one in the layout is hidden. With only home, the layout's
        // strip is used and onResume hides it.
        if (mHideTabs && mListIds.size() > 1) {
            mTabLayout = (TabLayout) inflater.inflate(R.layout.tabs, container, false);
            rootView.findViewById(R.id.tab_layout).setVisibility(View.GONE);
        } else {
            mTabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        }
        // Creates one tab per adapter page, titled by getPageTitle.
        mTabLayout.setTabsFromPagerAdapter(mPagerAdapter); /*Setting mPagerAdapter.getPageTitle as the tab title*/
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab moves the pager and repaints the labels.
                int position = tab.getPosition();
                mViewPager.setCurrentItem(position);
                changeTabTextColor(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Scrolls to top only when the pager already showed this tab. For example, a list
                // with id 123 at position 2 sends BROADCAST_BACK_TO_TOP followed by 123.
                int newPosition = tab.getPosition();
                if (mSelectedTab == newPosition) {
                    /* Tab is re selected, scroll to top*/
                    final Context ctx = getActivity();
                    if (newPosition == TAB_HOME) {
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(BROADCAST_BACK_TO_TOP + newPosition));
                    } else {
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                                new Intent(BROADCAST_BACK_TO_TOP + mListIds.get(newPosition)));
                    }
                }
            }
        });
        // Extending TabLayoutOnPageChangeListener keeps the tab indicator following swipes, while
        // the override also saves the new position.
        mTabPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(mTabLayout) {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                saveLastTab(position);
            }
        };
        mViewPager.addOnPageChangeListener(mTabPageChangeListener);
        // Replaces each tab's default view with the adapter's cached custom view; the count check
        // keeps the index inside the cache.
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            if (i < mPagerAdapter.getCount()) {
                TabLayout.Tab tab = mTabLayout.getTabAt(i);
                if (tab != null)
                    tab.setCustomView(mPagerAdapter.getCustomTabView(i));
            }
        }

        // The compose broadcast carries reply id 0 and empty reply and origin texts.
        mCompose = (FloatingActionButton) rootView.findViewById(R.id.fab_compose);
        mCompose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent compose = new Intent("com.selsatia.giza.broadcast.compose");
                compose.putExtra("reply_to_status_id", 0L);
                compose.putExtra("reply_text", "");
                compose.putExtra("origin_text", "");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(compose);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The action bar is read here, once the activity is attached; the host must be an
        // AppCompatActivity or the cast fails.
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Resets the previous label to R.color.text_tab, paints the label at position white and
     * remembers it. The isM branch picks between the getColor overload that takes a theme and the
     * one that does not.
     */
    private void changeTabTextColor(int position) {
        if (mLastSelectedTab != null) {
            if (GizaHelper.isM()) {
                mLastSelectedTab.setTextColor(getResources().getColor(R.color.text_tab,null));
            } else {
                mLastSelectedTab.setTextColor(getResources().getColor(R.color.text_tab));
            }
        }
        if (mPagerAdapter != null && position < mPagerAdapter.getCount()) {
            View tab = mPagerAdapter.getCustomTabView(position);
            if  (tab != null) {
                TextView tabText = (TextView)tab.findViewById(R.id.tab_text);
                if (tabText != null) {
                    if (GizaHelper.isM()) {
                        tabText.setTextColor(getResources().getColor(android.R.color.white,null));
                    } else {
                        tabText.setTextColor(getResources().getColor(android.R.color.white));
                    }
                    mLastSelectedTab = tabText;
                }
            }
        }
    }

    /**
     * Saves in memory for reselect checks and in the per-account preferences; apply writes in the
     * background.
     */
    private void saveLastTab(int position) {
        mSelectedTab = position;
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(LAST_TAB, position);
        editor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActionBar != null) {
            // With only the home tab, the action bar shows the home title view and the tab strip
            // is hidden. Tapping the title sends back-to-top with suffix 0.
            if (mListIds.size() == 1) {
                mActionBar.setTitle("");
                mActionBar.setSubtitle("");
                mActionBar.setDisplayShowCustomEnabled(true);
                mActionBar.setCustomView(mHomeTitle);
                mTabLayout.setVisibility(View.GONE);
                View titleWrapper = mActionBar.getCustomView().findViewById(R.id.home_title);
                if (titleWrapper != null)
                    titleWrapper.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast
                                    (new Intent(BROADCAST_BACK_TO_TOP + TAB_HOME));
                        }
                    });
            } else if (mHideTabs) {
                // The TabLayout inflated in onCreateView becomes the action bar's custom view.
                mActionBar.setTitle("");
                mActionBar.setSubtitle("");
                mActionBar.setDisplayShowCustomEnabled(true);
                mActionBar.setCustomView(mTabLayout);
            } else {
                // Tabs stay in the layout and the action bar shows the plain timeline title.
                mActionBar.setTitle(getString(R.string.title_timeline));
                mActionBar.setSubtitle("");
                mActionBar.setDisplayShowCustomEnabled(false);
            }
        }
        // A saved index past the last tab falls back to home; for example, 3 saved but only 2 tabs
        // after a list was removed opens tab 0.
        int tab = mSharedPref.getInt(LAST_TAB, TAB_HOME);
        mViewPager.setCurrentItem(tab >= mListIds.size() ? TAB_HOME : tab);
        //panggil ini agar tabs berubah warna pas app dibuka
        changeTabTextColor(mViewPager.getCurrentItem());
        //register tabs notif
        if (getActivity() != null) {
            // Registered here and unregistered in onPause, so unread dots update only while the
            // fragment is resumed.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTabNotificationReceiver,
                    new IntentFilter(BROADCAST_TAB_UPDATE));
        }
        // Both tasks start only when the last list sync is more than 15 minutes old or was never
        // recorded.
        if (isLastUpdateTooLong()) {
            //get list from twitter and sync with local db
            mSyncListsTask = new SyncListsTask().execute((Void[])null);
            // This task reads the ids in memory, not the ones SyncListsTask may write to the
            // database.
            mRemoveListsStatusTask = new RemoveListsStatusTask().execute((Void[])null);
        }
        //execute sync
        boolean isSyncInBackground = mSettings.getBoolean("sync_in_background", false);
        // The interval is stored as a string; a value that is not a number makes Integer.valueOf
        // throw.
        int interval = Integer.valueOf(mSettings.getString("sync_interval", "4"));
        boolean isSyncOnlyWifi = mSettings.getBoolean("sync_only_wifi", true);

        // Notifications sync here only with background sync on and interval 9, and when wifi-only
        // is set, only while on wifi.
        if (isSyncInBackground && interval == 9) {
            if (!isSyncOnlyWifi || GizaHelper.isNetworkConnected(getActivity(), ConnectivityManager.TYPE_WIFI)) {
                syncNotifications();
            }
        }
    }

    /**
     * Runs each enabled sync kind, all enabled by default, when its last sync is over five minutes
     * old. The follower sync task is not kept in a field, so onStop does not cancel it.
     */
    private void syncNotifications() {
        if (mSettings.getBoolean("sync_mention", true)) {
            // Each block reads the last sync time of its own per-account file.
            SharedPreferences syncPref = getActivity().getSharedPreferences("mention" +
                    TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
            long lastUpdateTime = syncPref.getLong("last_update", 0);
            boolean tooLong = isLastNotificationUpdateTooLong(lastUpdateTime);
            if (tooLong) {
                mNotifyMentionTask = new BackgroundSyncService.MentionSyncTask(getActivity(), null).execute();
            }
        }
        if (mSettings.getBoolean("sync_dm", true)) {
            SharedPreferences syncPref = getActivity().getSharedPreferences("message_fragment" +
                    TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
            long lastUpdateTime = syncPref.getLong("last_update", 0);
            boolean tooLong = isLastNotificationUpdateTooLong(lastUpdateTime);
            if (tooLong) {
                mNotifyMessageTask = new BackgroundSyncService.MessageSyncTask(getActivity(), null).execute();
            }
        }
        if (mSettings.getBoolean("sync_conversation", true)) {
            SharedPreferences syncPref = getActivity().getSharedPreferences("shared_pref"
                    + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
            long lastUpdateTime = syncPref.getLong("last_update_time", 0);
            boolean tooLong = isLastNotificationUpdateTooLong(lastUpdateTime);
            if (tooLong) {
                mNotifyConversationTask = new BackgroundSyncService.ConversationTask(getActivity(), null).execute();
            }
        }
        if (mSettings.getBoolean("sync_retweeter", true)) {
            SharedPreferences syncPref = getActivity().getSharedPreferences("retweet_of_me" +
                    TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
            long lastUpdateTime = syncPref.getLong("last_update", 0);
            boolean tooLong = isLastNotificationUpdateTooLong(lastUpdateTime);
            if (tooLong) {
                mNotifyRetweetTask = new BackgroundSyncService.RetweetSyncTask(getActivity(), null).execute();
            }
        }
        if (mSettings.getBoolean("sync_follower", true)) {
            SharedPreferences syncPref = getActivity().getSharedPreferences("main_activity" +
                    TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
            long lastUpdateTime = syncPref.getLong("last_user_sync_time", 0);
            boolean tooLong = isLastNotificationUpdateTooLong(lastUpdateTime);
            if (tooLong) {
                new BackgroundSyncService.UserSyncTask(getActivity(), null).execute();
            }
        }
    }

    /**
     * A stored 0 means never synced and counts as too long. For example, 4 minutes ago gives diff
     * 240000, not above 300000, so false.
     */
    private boolean isLastNotificationUpdateTooLong(long lastUpdateTime) {
        boolean tooLong = true;
        if (lastUpdateTime != 0) {
            long diff = GizaHelper.getTimeNow() - lastUpdateTime;
            long fiveMinutes = TimeUnit.MINUTES.toMillis(5);
            tooLong = diff > fiveMinutes;
        }
        return tooLong;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTabNotificationReceiver);
        }
    }

    /**
     * Deletes cached list_status rows whose list_id is not among the tab ids. For ids [0, 11, 42]
     * the clause becomes list_id NOT IN ('0','11','42').
     */
    class RemoveListsStatusTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            if (mListIds.isEmpty()) {
                //delete semua list_status
                GizaHelper.getUserDbInstance(getActivity(),
                        TwitterRest.getLoginUserToken(getActivity())).delete("list_status", null, null);
            } else {
                // The IN clause is built by joining the numeric ids, each quoted, with commas.
                String listIds = "(";
                boolean first = true;
                for (long id : mListIds) {
                    if (first) {
                        listIds = listIds + "'" + id + "'";
                        first = false;
                    } else {
                        listIds = listIds + "," + "'" + id + "'";
                    }
                }
                listIds = listIds + ")";
                GizaHelper.getUserDbInstance(getActivity(),
                        TwitterRest.getLoginUserToken(getActivity())).delete
                        ("list_status", "list_id NOT IN " + listIds , null);
            }
            return null;
        }
    }

    /**
     * Same rule with a 15 minute window. For example, a sync 20 minutes ago gives 1200000 above
     * 900000, so true.
     */
    private boolean isLastUpdateTooLong() {
        boolean tooLong = true; //set true biar pas baru login selalu sync list
        long lastUpdateTime = mSharedPref.getLong(LAST_LIST_UPDATED_TIME, 0);
        if (lastUpdateTime != 0) {
            long diff = GizaHelper.getTimeNow() - lastUpdateTime;
            long fifteenMinutes = TimeUnit.MINUTES.toMillis(15);
            tooLong = diff > fifteenMinutes;
        }
        return tooLong;
    }

    /**
     * Fetches the user's lists from Twitter and rewrites the local list table when they differ
     * from the tabs in memory.
     */
    private class SyncListsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // The time is stamped before the network call, so a failed attempt still holds off
            // retries for 15 minutes.
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putLong(LAST_LIST_UPDATED_TIME, GizaHelper.getTimeNow());
            editor.apply();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The user id comes from the account's main_activity preferences; 0 means unknown, and
            // the task returns false without any network call.
            long userId = getActivity().getSharedPreferences("main_activity"
                    + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE)
                    .getLong("id", 0L);
            if (userId == 0L) return false;
            try {
                Twitter twitter = TwitterRest.getInstance(getActivity());
                ResponseList<UserList> list = twitter.getUserLists(userId);
                // The whole table is cleared and refilled in API response order, each row getting
                // a running priority from 1 upward.
                if (listsUpdated(list)) {
                    //bandingkan datanya sudah beda atau belum dengan yang ada di memory.
                    //kalau beda baru lakukan update
                    GizaHelper.getUserDbInstance(getActivity(),
                            TwitterRest.getLoginUserToken(getActivity()))
                            .delete("list", null, null);
                    //biar saat ambil lagi datanya bisa sama posisinya
                    int priority = 0;
                    for (UserList userList : list) {
                        priority++;
                        ContentValues values = TwitterDbHelper.mapList(userList, priority);
                        GizaHelper.getUserDbInstance(getActivity(),
                                TwitterRest.getLoginUserToken(getActivity())).replaceOrThrow("list", null, values);
                    }
                    return true;
                }
                return false;
            } catch (TwitterException | SQLException e) {
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no
                // reload is sent.
                cancel(true);
                return false;
            }
        }

        /**
         * Compares by id only: the count minus the home slot, then membership. A rename alone
         * returns false. For example, local [0, 5, 9] and remote [5, 7] have equal counts, but 7
         * is missing, so true.
         */
        private boolean listsUpdated(ResponseList<UserList> responseList) {
            if (isCancelled()) return false;
            //remove home
            if (responseList.size() != mListIds.size() - 1) {
                return true;
            }
            for (int i = 0; i < responseList.size(); i++) {
                if (!mListIds.contains(responseList.get(i).getId())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isListUpdated) {
            // Reload is broadcast only when the table changed and the fragment is still attached.
            if (isAdded() && isListUpdated) {
                LocalBroadcastManager.getInstance(TimelineTabsFragment.this.getActivity()).
                        sendBroadcast(new Intent("com.selsatia.giza.broadcast.reload"));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // The shared list_tab menu is reused with its delete entries hidden.
        inflater.inflate(R.menu.list_tab, menu);
        GizaHelper.hideMenuItem(menu, R.id.action_list_delete);
        GizaHelper.hideMenuItem(menu, R.id.action_delete_account);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_list_create:
                Intent createList = new Intent(BROADCAST_LIST_EDIT);
                createList.putExtra(LIST_ID, CREATE_LIST);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(createList);
                return true;
            case R.id.action_list_edit:
                Intent editList = new Intent(BROADCAST_LIST_EDIT);
                // Sends the id of the tab on screen; on home this is 0L.
                editList.putExtra(LIST_ID, mListIds.get(mViewPager.getCurrentItem()));
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(editList);
                return true;
            case R.id.action_list_reorder:
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast
                        (new Intent("com.selsatia.giza.broadcast.reorder"));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds one TimelineFragment per tab from the shared lists and caches one custom tab view per
     * position.
     */
    private static class PagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<String> listName;
        private ArrayList<Long> listId;
        private Context context;
        /**
         * Its length is fixed at construction to the number of ids then.
         */
        private View[] tabs;
        public static final String TAB_NOTIFY = "tab_notify";

        public PagerAdapter(FragmentManager fm, ArrayList<String> listName,
                            ArrayList<Long> listId, Context context) {
            super(fm);
            this.listName = listName;
            this.listId = listId;
            this.context = context;
            this.tabs = new View[listId.size()];
        }
        /**
         * Inflates and titles the tab view on first request and reuses it afterward; position must
         * be below the cache length.
         */
        public View getCustomTabView(int position) {
            if (tabs[position] == null) {
                View tab = LayoutInflater.from(context).inflate(R.layout.row_tab, null);
                TextView tabText = (TextView) tab.findViewById(R.id.tab_text);
                tabText.setText(getPageTitle(position));
                tabs[position] = tab;
            }
            return tabs[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns an empty title when the position has no name.
            return listName.size() > position ? listName.get(position) : "";
        }

        @Override
        public Fragment getItem(int position) {
            TimelineFragment fragment;
            // Home loads the home timeline with id 0; other positions load list_status for their
            // list id, falling back to the list at index 1 when the position is past the ids.
            if (position == TAB_HOME) {
                fragment = TimelineFragment.newInstance("home", 0L);
            } else {
                long id = listId.size() > position ? listId.get(position) : listId.get(1);
                fragment = TimelineFragment.newInstance("list_status", id);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Page count follows the id list, home included.
            return listId.size();
        }
    }
}
