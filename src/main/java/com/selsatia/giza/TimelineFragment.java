/*
 * Shows one stored timeline (home, mentions, a list, or retweets of the user's own tweets) from a
 * local SQLite table, and fetches pages from the Twitter API through twitter4j, saving them before
 * they are displayed. The visible window is the id range from mMaxId (oldest shown) up to mSinceId
 * (newest shown). That range is kept in a preference file for this table and login, so it survives
 * restarts. getStatusFromDb reads only that range, and loadDataSet swaps it into the adapter. Each
 * fetch goes through runTimelineTask, which tags a TimelineTask with a TaskAction that decides the
 * paging, how the range ends move and whether a divider row marks a gap. Local broadcasts are
 * registered in onResume and dropped in onPause. They reload the list and save and restore the
 * scroll position around each reload.
 */
package com.selsatia.giza;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selsatia.giza.adapters.RetweetAdapter;
import com.selsatia.giza.adapters.StatusAdapter;
import com.selsatia.giza.background.BackgroundSyncService;
import com.selsatia.giza.background.StreamService;
import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Fragment for one timeline table. It is built through newInstance so that the table name and list
 * id arrive as arguments and are read back in onAttach.
 */
public class TimelineFragment extends Fragment {

    public static final String LIST_ID = "list_id";
    public static final String MAX_ID = "max_id";
    public static final String SINCE_ID = "since_id";
    /**
     * Preference key read only for the retweet_of_me table. When it holds a larger id than
     * mSinceId, getSinceId uses it as the newest bound instead.
     */
    public static final String FAVORITE_SINCE_ID = "favorite_since_id";
    /**
     * Key where ClearOldTweets leaves a proposed new oldest bound, which checkSmallestId may adopt
     * on the next start. A value of 0 means no proposal is pending.
     */
    private static final String SMALLEST_ID = "smallest_id";
    public static final String LISTVIEW_POSITION = "listview_position";
    public static final String LISTVIEW_OFFSET = "listview_offset";
    public static final String TAB_NOTIFY = "tab_notify";
    public static final String LAST_UPDATE = "last_update";
    /**
     * Time of the last ClearOldTweets and ClearQuotedStatuses run. onStart repeats the cleanup
     * only when this is unset or more than a day old.
     */
    private static final String LAST_CLEANUP = "last_cleanup";
    private static final String RESET_ONCE = "reset_once";
    private static final String TABLE = "table";
    /**
     * Read as a count of rows stored but not yet shown. It shifts the saved scroll position so the
     * same tweet stays in view once those rows appear above it. It is reset to 0 after every use.
     */
    public static final String UNLOAD_COUNT = "new_count";
    public static final String UPDATED_TABLE = "updated_table";

    /**
     * Broadcast asking a timeline to fill the gap below a divider row. It carries the divider id
     * under MAX_ID, the table under UPDATED_TABLE and the list id under LIST_ID.
     */
    public static final String BROADCAST_LOAD_MIDDLE = "com.selsatia.giza.broadcast.load.middle";
    public static final String BROADCAST_BACKGROUND_UPDATE = "com.selsatia.giza.broadcast.background.update";

    /**
     * RetweetAdapter for retweet_of_me and StatusAdapter for every other table. The casts in
     * loadDataSet, setMarker and the hideLastMenu calls rely on this pairing.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView mRecyclerView;
    private String mTable;
    private long mListId;
    private SharedPreferences mSharedPref;
    private SharedPreferences mFilterShared;
    /**
     * Upper (newest) bound of the shown id range, also sent as since_id on Pull and Open fetches.
     * A value of 0 means nothing is stored yet.
     */
    private long mSinceId;
    /**
     * Lower (oldest) bound of the shown id range, also sent as max_id on Scroll fetches. A value
     * of 0 means nothing is stored yet.
     */
    private long mMaxId;
    /**
     * Id of the divider row whose gap a Middle fetch fills. It is taken from the load-middle
     * broadcast and is deleted once the fill succeeds.
     */
    private long mDividerId;
    /**
     * Set once a New or Scroll fetch returns fewer than min_count tweets. From then on, reaching
     * the list end no longer starts a Scroll fetch.
     */
    private boolean mIsLastTweet;
    private SwipeRefreshLayout mSwipeLayout;
    private LinearLayoutManager mLinearLayoutManager;
    private AsyncTask mTimelineTask;
    private BroadcastReceiver mTabClickedReceiver;
    private BroadcastReceiver mDeleteTweetReceiver;
    private BroadcastReceiver mTweetStatusChangeReceiver;
    private BroadcastReceiver mBackgroundUpdateReceiver;
    private BroadcastReceiver mLoadMiddleReceiver;
    /**
     * Guards runTimelineTask so that only one fetch runs at a time. It is set in onPreExecute and
     * cleared in onPostExecute or onCancelled.
     */
    private boolean mIsRefreshing;
    /**
     * Read by the running TimelineTask in every phase, so it must be set before the task starts
     * and must not change while the task runs.
     */
    private TaskAction mTaskAction;
    private SharedPreferences mSettings;
    private RecyclerView.OnScrollListener mRecyclerOnScroll;

    /**
     * New is the first load when no range is stored. Pull is the swipe refresh and Open is the
     * refresh on start. Scroll fetches the next older page, and Middle fills the gap below a
     * divider.
     */
    private enum TaskAction {New, Pull, Scroll, Open, Middle}

    public static TimelineFragment newInstance(String table, long listId) {
        Bundle args = new Bundle();
        args.putString(TABLE, table);
        args.putLong(LIST_ID, listId);
        TimelineFragment fragment = new TimelineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null) {
            mTable = getArguments().getString(TABLE);
            mListId = getArguments().getLong(LIST_ID);
        }
        // Each list has its own preference file keyed by list id, other tables by the table name,
        // both plus the login token.
        if ("list_status".equals(mTable)) {
            mSharedPref = getActivity().getSharedPreferences(mListId + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
        } else {
            mSharedPref = getActivity().getSharedPreferences(mTable + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
        }
        // Holds the filter_words set that saveStatusesToDb checks each fetched tweet against.
        mFilterShared = getActivity().getSharedPreferences("filterfragment", Context.MODE_PRIVATE);
        mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Acts only for this table and list, and only when the divider id is positive. Broadcasts
        // meant for other timelines are ignored.
        mLoadMiddleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mDividerId = intent.getLongExtra(MAX_ID, 0);
                String table = intent.getStringExtra(UPDATED_TABLE);
                long listId = intent.getLongExtra(LIST_ID, 0);
                if (mTable.equals(table) && mDividerId > 0 && listId == mListId) {
                    runTimelineTask(TaskAction.Middle);
                }
            }
        };

        // For a matching table, it adopts the stored since id when there are unloaded rows and
        // that id is newer, so the range grows to include them. The retweet_of_me table keeps
        // unloadCount at 0 and never moves its since id here.
        mBackgroundUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String updatedTable = intent.getStringExtra(UPDATED_TABLE);
                boolean process = updatedTable.equals(mTable);
                if (process) {
                    process = !"retweet_of_me".equals(mTable);
                    int unloadCount = 0;

                    if (process) {
                        unloadCount = mSharedPref.getInt(UNLOAD_COUNT, 0);
                        long storedSinceId = mSharedPref.getLong(SINCE_ID, mSinceId);
                        if (unloadCount > 0 && storedSinceId > mSinceId) {
                            mSinceId = storedSinceId;
                        }
                    }
                    // The position is saved shifted by the unloaded rows before reloading. For
                    // example, first visible 3 with unloadCount 5 saves position 8, and after 5
                    // rows appear above, the same tweet sits at index 8.
                    saveListPosition(unloadCount);
                    loadDataSet();
                    restoreListViewPosition(0);
                    if (process) {
                        // Reset so the same rows are not counted again by onStart.
                        clearUnloadCount();
                    }
                }
            }
        };

        // A tab click scrolls to the top and clears the tab badge, the stream preferences and this
        // table's notification count.
        mTabClickedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                backToTop();
                broadcastTabNotification(false);
                clearStreamShared();
                clearNotifications();
            }
        };

        // Reloads after a delete, keeping the current scroll position.
        mDeleteTweetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saveListPosition(0);
                loadDataSet();
                restoreListViewPosition(0);
            }
        };

        mTweetStatusChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Closes any open item menu before the rows are rebound with the changed status.
                if (mAdapter != null && !"retweet_of_me".equals(mTable)) {
                    ((StatusAdapter) mAdapter).hideLastMenu();
                }
                saveListPosition(0);
                loadDataSet();
                restoreListViewPosition(0);
            }
        };

        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Requests focus on the swipe layout and then the list, then jumps to the first row without
     * animation.
     */
    private void backToTop() {
        mSwipeLayout.requestFocus();
        mSwipeLayout.requestFocusFromTouch();
        mRecyclerView.requestFocus();
        mRecyclerView.requestFocusFromTouch();
        mRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the delete-account item while this screen is shown. hideMenuItem does nothing when
        // the menu lacks that id.
        hideMenuItem(menu, R.id.action_delete_account);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void hideMenuItem(Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The compact setting picks the layout. Both layouts must contain the swipe and timeline
        // views that initSwipeLayout and initRecyclerView look up.
        boolean compact = mSettings.getBoolean("compact", false);
        View rootView = inflater.inflate(compact ? R.layout.fragment_timeline_compact : R.layout.fragment_timeline, container, false);
        initSwipeLayout(rootView);
        initRecyclerView(rootView);
        return rootView;
    }

    private void initSwipeLayout(View rootView) {
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        mSwipeLayout.setColorSchemeResources(android.R.color.white);
        mSwipeLayout.setProgressBackgroundColorSchemeResource(R.color.bg_blue);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // On home while the stream is running, no fetch is made: the spinner is stopped
                // and a toast is shown instead.
                if (!StreamService.isStreamOff() && "home".equals(mTable)) {
                    mSwipeLayout.setRefreshing(false);
                    GizaHelper.makeToast(R.string.toast_stream_on, getActivity(), android.R.color.holo_green_dark);
                } else {
                    runTimelineTask(TaskAction.Pull);
                }
            }
        });
        // Resolves the action bar height attribute to a dimension resource, so the refresh circle
        // is drawn that far down, below the bar.
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
        mSwipeLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(typedValue.resourceId));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs first, so a one-time reset wipes the stored ids before they are read below.
        updateCleanup();
        mSinceId = mSharedPref.getLong(SINCE_ID, 0);
        mMaxId = mSharedPref.getLong(MAX_ID, 0);

        // The stored range is used only when both ends are set and the table has rows. Otherwise a
        // New fetch starts from scratch.
        if (mSinceId > 0 && mMaxId > 0 && !isDbEmpty()) {
            int unloadCount = mSharedPref.getInt(UNLOAD_COUNT, 0);
            int cursorLimit = getResources().getInteger(R.integer.cursor_size_limit);
            // Too many unloaded rows narrows the range to the newest cursor_size_limit rows. For
            // example, with limit 200 and 250 unloaded, mMaxId becomes the id of the 200th newest
            // row at or below mSinceId.
            if (unloadCount >= cursorLimit) {
                long limitId = getCursorLimitId(cursorLimit);
                if (limitId > 0) {
                    mMaxId = limitId;
                    saveMaxId();
                    // Any pending proposal from ClearOldTweets is dropped because the range was
                    // just reset.
                    saveSmallestId(0);
                    // Marks this case, so the list jumps to the top instead of restoring an offset
                    // past the narrowed rows.
                    unloadCount = -1;
                }
            }
            // Applied before loadDataSet so that a narrowed range already shapes the first query.
            checkSmallestId();
            loadDataSet();
            if (unloadCount != -1) {
                restoreListViewPosition(unloadCount);
            } else {
                backToTop();
            }
            clearUnloadCount();
            if (isLastCleanUpTooLong()) {
                // Both cleanups run on the thread pool, so they run in parallel rather than queued
                // behind TimelineTask on the serial executor.
                new ClearOldTweets().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new ClearQuotedStatuses().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putLong(LAST_CLEANUP, GizaHelper.getTimeNow());
                editor.apply();
            }
            refreshWhenStart();
        } else {
            runTimelineTask(TaskAction.New);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listeners that were attached to views built in onCreateView.
        mSwipeLayout.setOnRefreshListener(null);
        mRecyclerView.removeOnScrollListener(mRecyclerOnScroll);
        mRecyclerOnScroll = null;
    }

    /**
     * Returns the id of the limit-th newest row at or below mSinceId, or the oldest such row if
     * fewer exist, or 0 if there is none. For example, with limit 3 and ids 10, 9, 7 and 5 under
     * since 10, the query yields 10, 9 and 7, and moveToLast gives 7.
     */
    private long getCursorLimitId(int limit) {
        String sql = "_id <= ?";
        ArrayList<String> argList = new ArrayList<>();
        argList.add(String.valueOf(mSinceId));
        if ("list_status".equals(mTable)) {
            sql = sql + " AND list_id = ?";
            argList.add(String.valueOf(mListId));
        }

        Cursor cursor =
                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                        .query(mTable, new String[]{"_id"}, sql, argList.toArray(new String[argList.size()]), null, null, "_id DESC", String.valueOf(limit));
        try {
            if (cursor.moveToLast()) {
                return cursor.getLong(cursor.getColumnIndex("_id"));
            }
        } finally {
            cursor.close();
        }
        return 0;
    }

    /**
     * Runs once per preference file. It wipes the preferences and the table's rows (a list's own
     * rows only, as each list has its own file), and writes RESET_ONCE back after clear() so it
     * survives.
     */
    private void updateCleanup() {
        if (!mSharedPref.getBoolean(RESET_ONCE, false)) {
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.clear();
            editor.putBoolean(RESET_ONCE, true);
            editor.apply();
            boolean isList = "list_status".equals(mTable);
            // A null where clause removes every row of a non-list table.
            GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).delete(mTable,
                    isList ? "list_id = ?" : null, isList ? new String[]{String.valueOf(mListId)} : null);
        }
    }

    /**
     * On home with the stream off, a stream enabled in settings is started instead of fetching.
     * Otherwise, and on other tables, an Open fetch runs only when the last update is stale, a
     * range exists and no fetch is running.
     */
    private void refreshWhenStart() {
        boolean refresh = false;

        if ("home".equals(mTable)) {
            if (StreamService.isStreamOff()) {
                if (mSettings.getBoolean("stream", false)) {
                    boolean wifiOnly = mSettings.getBoolean("stream_only_wifi", true);
                    SettingFragment.streamSetting(true, wifiOnly, getActivity());
                } else if (isLastUpdateTooLong()) {
                    refresh = true;
                }
            }
        } else {
            if (isLastUpdateTooLong()) {
                refresh = true;
            }
        }

        if (refresh && mSinceId > 0 && mMaxId > 0 && !mIsRefreshing) {
            runTimelineTask(TaskAction.Open);
        }
    }

    private void clearUnloadCount() {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(UNLOAD_COUNT, 0);
        editor.apply();
    }

    /**
     * Only the mention and retweet_of_me tables zero a count and name a notification id. Other
     * tables still send the broadcast, with no id.
     */
    private void clearNotifications() {
        SharedPreferences notification = getActivity().getSharedPreferences("notification_shared_preference"
                + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = notification.edit();
        Intent intent = new Intent("com.selsatia.giza.broadcast.notification.state");

        if ("mention".equals(mTable)) {
            editor.putInt("new_mention_count", 0);
            intent.putExtra("notification_id", BackgroundSyncService.MENTION_NOTIFICATION_ID);
        } else if ("retweet_of_me".equals(mTable)) {
            editor.putInt("new_retweet_count", 0);
            intent.putExtra("notification_id", BackgroundSyncService.RETWEETER_NOTIFICATION_ID);
        }

        editor.apply();
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Saves the adapter index of the first visible row plus count, along with the top pixel offset
     * of the view at that index. If that index is not laid out, the offset is 0. For example,
     * first visible 4 at top -30 with count 0 saves 4 and -30.
     */
    private void saveListPosition(int count) {
        int index = mLinearLayoutManager.findFirstVisibleItemPosition() + count;
        View v = mLinearLayoutManager.findViewByPosition(index);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(LISTVIEW_OFFSET, top);
        editor.putInt(LISTVIEW_POSITION, index);
        editor.apply();
    }

    private void restoreListViewPosition(int count) {
        // count is added on top of the saved index. A result at or past the end of the new data
        // falls back to the top.
        int position = mSharedPref.getInt(LISTVIEW_POSITION, 0) + count;
        int itemCount = mAdapter.getItemCount();
        int offset = mSharedPref.getInt(LISTVIEW_OFFSET, 0);
        if (position >= itemCount) {
            backToTop();
        } else {
            mLinearLayoutManager.scrollToPositionWithOffset(position, offset);
        }
    }

    /**
     * Adopts the proposed oldest bound only when it lies strictly inside the current range, which
     * narrows the range, and always clears the proposal. For example, with a range of 100 to 900,
     * a proposal of 400 sets mMaxId to 400, and 50 is ignored.
     */
    private void checkSmallestId() {
        long id = mSharedPref.getLong(SMALLEST_ID, 0);
        if (id > 0) {
            if (id > mMaxId && id < mSinceId) {
                mMaxId = id;
                saveMaxId();
            }
            saveSmallestId(0);
        }
    }

    private void saveMaxId() {
        // Non-positive values are never written, so a stored range never loses its lower bound.
        if (mMaxId > 0) {
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putLong(MAX_ID, mMaxId);
            editor.apply();
        }
    }

    private boolean isLastCleanUpTooLong() {
        // True when no cleanup was ever recorded, or when more than 24 hours have passed.
        long lastCleanup = mSharedPref.getLong(LAST_CLEANUP, 0);
        if (lastCleanup == 0) {
            return true;
        } else {
            long diff = GizaHelper.getTimeNow() - lastCleanup;
            long oneDayDiff = TimeUnit.DAYS.toMillis(1);
            return diff > oneDayDiff;
        }
    }

    private boolean isLastUpdateTooLong() {
        // False whenever start_refresh is off. Otherwise true if no update was ever recorded, or
        // if more than ten minutes have passed since LAST_UPDATE, which non-middle fetches set in
        // onPreExecute.
        boolean startRefresh = mSettings.getBoolean("start_refresh", false);
        if (!startRefresh) {
            return false;
        }
        long lastUpdate = mSharedPref.getLong(LAST_UPDATE, 0);
        if (lastUpdate == 0) {
            return true;
        } else {
            long diff = GizaHelper.getTimeNow() - lastUpdate;
            long tenMinDiff = TimeUnit.MINUTES.toMillis(10);
            return diff > tenMinDiff;
        }
    }

    private boolean isDbEmpty() {
        boolean isEmpty = true;
        // A list table counts only its own list's rows. Other tables count the whole table.
        if ("list_status".equals(mTable)) {
            long count = DatabaseUtils.queryNumEntries(GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())), mTable, "list_id =?", new String[]{String.valueOf(mListId)});
            isEmpty = (count == 0);
        } else {
            long count = DatabaseUtils.queryNumEntries(GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())), mTable, null, null);
            isEmpty = (count == 0);
        }
        return isEmpty;
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(true) interrupts the worker, and the task ends in onCancelled rather than
        // onPostExecute.
        if (mTimelineTask != null && mTimelineTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTimelineTask.cancel(true);
        }
        mTimelineTask = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // The tab-click action is this base name plus a suffix per table, and a list uses its
            // list id. Only the receiver registered with the matching action reacts to a tab
            // click.
            String action = " com.selsatia.giza.broadcast.back.to.top";
            switch (mTable) {
                case "home":
                    action = action + 0;
                    break;
                case "mention":
                    action = action + 0;
                    break;
                case "retweet_of_me":
                    action = action + 2;
                    break;
                case "list_status":
                    action = action + mListId;
                    break;
                default:
                    break;
            }

            // Five receivers are registered here and the same five are unregistered in onPause, so
            // they only act while the fragment is resumed.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTabClickedReceiver, new IntentFilter(action));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTweetStatusChangeReceiver, new IntentFilter("com.selsatia.giza.broadcast.tweet.change"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeleteTweetReceiver, new IntentFilter("com.selsatia.giza.broadcast.delete.success"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBackgroundUpdateReceiver, new IntentFilter(BROADCAST_BACKGROUND_UPDATE));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLoadMiddleReceiver, new IntentFilter(BROADCAST_LOAD_MIDDLE));
        }
        // Re-sends the stored badge state so the tab shows it again after returning.
        broadcastTabNotification(mSharedPref.getBoolean(TAB_NOTIFY, false));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSharedPref != null) {
            // The position saved here is what onStart restores, shifted by any unloaded rows.
            saveListPosition(0);
        }
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLoadMiddleReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBackgroundUpdateReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTabClickedReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTweetStatusChangeReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeleteTweetReceiver);
        }
    }

    private void initRecyclerView(View rootView) {
        // The adapter and scroll listener are built only once. A view made anew, when a screen
        // opened above this one is closed, gets them again.
        if (mRecyclerView == null) {
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.timeline);
            mLinearLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLinearLayoutManager);
            if ("retweet_of_me".equals(mTable)) {
                mAdapter = new RetweetAdapter(null, getActivity());
            } else {
                mAdapter = new StatusAdapter(null, mTable, getActivity(), 0);
            }
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerOnScroll = new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // Every scroll state change sends the hide-ad broadcast.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.selsatia.giza.broadcast.hide.ad"));

                    Picasso picasso = Picasso.with(getActivity());
                    // Image loads tagged picasso_tag are paused while the list moves and resumed
                    // once it is idle.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        picasso.pauseTag("picasso_tag");
                        if (mAdapter != null && !"retweet_of_me".equals(mTable)) {
                            ((StatusAdapter) mAdapter).hideLastMenu();
                        }

                        if (!"retweet_of_me".equals(mTable)) {
                            //check if the end has been reached
                            if (mAdapter.getItemCount() - mLinearLayoutManager.findLastVisibleItemPosition() < getResources().getInteger(R.integer.min_tweet_refresh)) {
                                if (!mIsLastTweet && mMaxId > 0) {
                                    //load more!
                                    runTimelineTask(TaskAction.Scroll);
                                }
                            }
                        }

                        int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
                        // Reaching the first row clears the badge, stream preferences and
                        // notifications, as a tab click does.
                        if (firstVisibleItem == 0) {
                            broadcastTabNotification(false);
                            clearStreamShared();
                            clearNotifications();
                        }
                    } else {
                        picasso.resumeTag("picasso_tag");
                    }
                }
            };
            mRecyclerView.addOnScrollListener(mRecyclerOnScroll);
        } else {
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.timeline);
            // A new view gets a new layout manager. The kept adapter and scroll listener are
            // attached again, so the loaded cursor is reused.
            mLinearLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLinearLayoutManager);
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.addOnScrollListener(mRecyclerOnScroll);
        }
    }

    private void broadcastTabNotification(boolean notify) {
        // Only home and list timelines have a tab badge. tab_updated carries the list id, or 0 for
        // home, and the flag is stored so onResume can send it again.
        if ("list_status".equals(mTable) || "home".equals(mTable)) {
            Intent intent = new Intent("com.selsatia.giza.broadcast.timeline.tab.update");
            intent.putExtra("tab_notify", notify);
            intent.putExtra("tab_updated", "list_status".equals(mTable) ? mListId : 0L);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putBoolean(TAB_NOTIFY, notify);
            editor.apply();
        }
    }

    /**
     * changeCursor swaps in a fresh query over the current id range. The cast matches the adapter
     * chosen in initRecyclerView.
     */
    private void loadDataSet() {
        if ("retweet_of_me".equals(mTable)) {
            ((RetweetAdapter) mAdapter).changeCursor(getStatusFromDb());
        } else {
            ((StatusAdapter) mAdapter).changeCursor(getStatusFromDb());
        }
    }

    private Cursor getStatusFromDb() {
        String userTable = "user";
        ArrayList<String> argList = new ArrayList<>();
        // Joins the table with user on user_id. Both _id columns get aliases because the two star
        // selections would otherwise give two columns with the same name.
        String sql = "SELECT " + mTable + "._id AS status_id_alias , " + mTable + ".* ,"
                + userTable + "._id AS user_id_alias , " + userTable + ".* "
                + " FROM " + mTable
                + " INNER JOIN " + userTable
                + " ON " + mTable + ".user_id = " + userTable + "._id";
        // Rows from mMaxId up to the since id, both inclusive, are returned newest first. For a
        // list, only that list's rows are returned.
        String whereSql = " WHERE " + mTable + "._id >= ? AND " + mTable + "._id <= ?";
        argList.add(String.valueOf(mMaxId));
        argList.add(String.valueOf(getSinceId()));
        if ("list_status".equals(mTable)) {
            whereSql = whereSql + " AND " + mTable + ".list_id = ?";
            argList.add(String.valueOf(mListId));
        }
        String orderSql = " ORDER BY " + mTable + "._id DESC";
        return GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).rawQuery(sql + whereSql + orderSql, argList.toArray(new String[argList.size()]));
    }

    private long getSinceId() {
        // For retweet_of_me, the larger of the stored favorite since id and mSinceId is used as
        // the upper bound.
        if ("retweet_of_me".equals(mTable)) {
            long favoriteSinceId = mSharedPref.getLong(FAVORITE_SINCE_ID, 0);
            if (favoriteSinceId > mSinceId) {
                return favoriteSinceId;
            }
        }
        return mSinceId;
    }

    private void runTimelineTask(TaskAction taskAction) {
        // A request made while a fetch is running is dropped, not queued. The action is set before
        // execute because the task reads it in every phase.
        if (!mIsRefreshing) {
            mTaskAction = taskAction;
            mTimelineTask = new TimelineTask().execute();
        }
    }

    private void clearStreamShared() {
        // Clears the whole stream preference file for this login, not just keys for this table.
        SharedPreferences preferences = getActivity().getSharedPreferences("shared_stream"
                + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Runs one fetch. onPreExecute prepares on the main thread, doInBackground calls the API and
     * stores the rows, and onPostExecute reloads and positions the list.
     */
    private class TimelineTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Newest stored id below the divider, or 0 if there is none. Fetched tweets at or below it
         * are already stored, so storing stops there.
         */
        private long middleSinceId;

        @Override
        protected void onPreExecute() {
            // For a Middle fetch, it finds the stored row just below the divider. For example,
            // divider 500 with 480 stored below sets middleSinceId to 480. No spinner is shown and
            // LAST_UPDATE is untouched.
            if (mTaskAction == TaskAction.Middle) {
                ArrayList<String> argList = new ArrayList<>();
                String sql = "_id < ?";
                argList.add(String.valueOf(mDividerId));
                if ("list_status".equals(mTable)) {
                    sql = sql + " AND list_id = ?";
                    argList.add(String.valueOf(mListId));
                }

                Cursor cursor =
                        GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                                .query(mTable, new String[]{"_id"}, sql, argList.toArray(new String[argList.size()]), null, null, "_id DESC", "1");
                try {
                    if (cursor.moveToFirst()) {
                        middleSinceId = cursor.getLong(cursor.getColumnIndex("_id"));
                    }
                } finally {
                    cursor.close();
                }
                // Saved here because onPostExecute restores the position after a Middle fetch.
                saveListPosition(0);
            } else {
                mSwipeLayout.setRefreshing(true);
                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putLong(LAST_UPDATE, GizaHelper.getTimeNow());
                editor.apply();
            }

            // Set on the main thread before the worker starts, so runTimelineTask refuses
            // overlapping requests.
            mIsRefreshing = true;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Twitter twitter = TwitterRest.getInstance(getActivity());
            try {
                ResponseList<twitter4j.Status> statuses = null;
                // An unknown table leaves statuses null, and the task then returns 0 without
                // storing anything.
                switch (mTable) {
                    case "home":
                        statuses = twitter.getHomeTimeline(getPaging());
                        break;
                    case "mention":
                        statuses = twitter.getMentionsTimeline(getPaging());
                        break;
                    case "list_status":
                        statuses = twitter.getUserListStatuses(mListId, getPaging());
                        break;
                    case "retweet_of_me":
                        statuses = twitter.getRetweetsOfMe(getPaging());
                        break;
                    default:
                        break;
                }

                if (!isCancelled() && statuses != null) {
                    int size = statuses.size();
                    if (size > 0) {
                        // A page shorter than min_count on New or Scroll means there are no older
                        // tweets to fetch.
                        if (size < getResources().getInteger(R.integer.min_count)) {
                            if (mTaskAction == TaskAction.New || mTaskAction == TaskAction.Scroll) {
                                mIsLastTweet = true;
                            }
                        }
                        saveStatusesToDb(statuses);
                        // A Middle fetch fills a gap inside the range, so the range ends stay as
                        // they are.
                        if (mTaskAction != TaskAction.Middle) {
                            saveId(statuses);
                        }
                        return size;
                    }
                }
            } catch (TwitterException | SQLException e) {
                // On an API or database error the task is cancelled and 0 is returned, so
                // onCancelled shows the failure toast.
                cancel(true);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // If the fragment is no longer attached, the views and flags are not touched.
            if (TimelineFragment.this.isAdded()) {
                if (result > 0) {
                    if (mTaskAction == TaskAction.New) {
                        loadDataSet();
                    } else {
                        boolean restore = false;
                        // After a gap fill, the old divider is deleted and the position saved in
                        // onPreExecute is restored. Any new, lower divider comes from
                        // saveStatusesToDb.
                        if (mTaskAction == TaskAction.Middle) {
                            restore = true;
                            deleteDivider();
                        } else if ((mTaskAction == TaskAction.Open || mTaskAction == TaskAction.Pull)
                                && !mSettings.getBoolean("back_to_top", true)) {
                            // With back_to_top off, a refresh marks the tab and shifts the saved
                            // position by the number of fetched rows so the same tweet stays in
                            // view. For example, first visible 0 with result 20 saves 20.
                            broadcastTabNotification(true);
                            saveListPosition(mTaskAction == TaskAction.Scroll ? 0 : result);
                            restore = true;
                        }

                        loadDataSet();

                        if (restore) {
                            restoreListViewPosition(0);
                        } else if (mTaskAction != TaskAction.Scroll) {
                            backToTop();
                        }
                    }
                }
                mSwipeLayout.setRefreshing(false);
                mIsRefreshing = false;
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the spinner and the guard flag, then reports the failure.
            if (TimelineFragment.this.isAdded()) {
                mSwipeLayout.setRefreshing(false);
                mIsRefreshing = false;
                GizaHelper.makeToast(R.string.toast_timeline_failed, getActivity(), android.R.color.holo_red_light);
            }
        }

        /**
         * Removes the divider row whose gap was just filled, scoped to the list when the table is
         * list_status.
         */
        private void deleteDivider() {
            ArrayList<String> argList = new ArrayList<>();
            String sql = "_id = ?";
            argList.add(String.valueOf(mDividerId));
            if ("list_status".equals(mTable)) {
                sql = sql + " AND list_id = ?";
                argList.add(String.valueOf(mListId));
            }

            GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).delete(mTable, sql, argList.toArray(new String[argList.size()]));
        }

        private Paging getPaging() {
            // Asks for page 1 with max_per_page tweets. New adds no ids and gets the latest page,
            // while Pull and Open ask only for tweets newer than mSinceId.
            Paging paging = new Paging(1, getResources().getInteger(R.integer.max_per_page));
            if (mTaskAction == TaskAction.Pull || mTaskAction == TaskAction.Open) {
                if (mSinceId > 0) {
                    paging.setSinceId(mSinceId);
                }
            } else if (mTaskAction == TaskAction.Scroll) {
                if (mMaxId > 0) {
                    paging.setMaxId(mMaxId);
                } else {
                    // Without an id to page from, the task is cancelled. The request is still
                    // made, but the isCancelled check keeps its result from being stored.
                    cancel(true);
                }
            } else if (mTaskAction == TaskAction.Middle) {
                if (mDividerId > 0) {
                    paging.setMaxId(mDividerId);
                } else {
                    cancel(true);
                }
            }
            return paging;
        }

        private void saveId(ResponseList<twitter4j.Status> statuses) {
            // Twitter returns tweets newest first, so firstId is the newest and lastId the oldest
            // of the page. For example, New with ids 900 down to 801 sets since 900 and max 801.
            long firstId = statuses.get(0).getId();
            long lastId = statuses.get(statuses.size() - 1).getId();
            if (mTaskAction == TaskAction.New) {
                if (firstId > 0 && lastId > 0) {
                    mSinceId = firstId;
                    mMaxId = lastId;
                }
            } else if (mTaskAction == TaskAction.Pull || mTaskAction == TaskAction.Open) {
                // Before raising mSinceId, the adapter is told the previous newest id so it can
                // mark where the new tweets begin.
                setMarker(mSinceId);
                if (firstId > 0) {
                    mSinceId = firstId;
                }
            } else if (mTaskAction == TaskAction.Scroll) {
                if (lastId > 0) {
                    mMaxId = lastId;
                }
            }

            SharedPreferences.Editor editor = mSharedPref.edit();
            // The range is persisted only when both ends are positive.
            if (mSinceId > 0 && mMaxId > 0) {
                editor.putLong(SINCE_ID, mSinceId);
                editor.putLong(MAX_ID, mMaxId);
            }
            editor.apply();
        }

        private void saveStatusesToDb(ResponseList<twitter4j.Status> statuses) {
            boolean createDivider = false;
            long firstId = statuses.get(0).getId();
            twitter4j.Status lastStatus = statuses.get(statuses.size() - 1);
            // A Middle fetch plans a divider below its rows and marks its first id. The loop below
            // drops the divider once stored rows are reached.
            if (mTaskAction == TaskAction.Middle) {
                createDivider = true;
                setMarker(firstId);
            } else if (mTaskAction == TaskAction.Pull || mTaskAction == TaskAction.Open) {
                // A refresh longer than min_per_page may leave a gap to older stored rows. With
                // back_to_top on, the oldest bound jumps to the oldest fetched tweet; for example,
                // since 1000 and a pull of 1200 down to 1101 set mMaxId to 1101. Otherwise a
                // divider marks the gap.
                if (statuses.size() > getResources().getInteger(R.integer.min_per_page)) {
                    if (mSettings.getBoolean("back_to_top", true)) {
                        mMaxId = lastStatus.getId();
                        saveMaxId();
                    } else {
                        createDivider = true;
                    }
                }
            }

            Set<String> filterSet = mFilterShared.getStringSet("filter_words", new HashSet<String>());
            // The transaction is ended on the database it began on, even when the screen has gone
            // meanwhile; else its connection stays taken and every later query waits.
            SQLiteDatabase database = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()));
            database.beginTransaction();
            try {
                boolean checkRetweet = "home".equals(mTable) || "list_status".equals(mTable);

                for (twitter4j.Status status : statuses) {
                    // Stops at the first fetched tweet not above the stored row below the divider.
                    // The gap is closed there, so no new divider is added.
                    if (mTaskAction == TaskAction.Middle && status.getId() <= middleSinceId) {
                        createDivider = false;
                        break;
                    }

                    // Only tweets for which checkFilter returns true for the filter words are
                    // stored.
                    if (GizaHelper.checkFilter(status, filterSet)) {
                        // Retweets get retweet handling only in the home and list tables. The last
                        // mapStatus argument is the quoted id when there is one, and otherwise the
                        // reply id.
                        boolean isTimelineRetweet = (status.isRetweet() && checkRetweet);
                        long quotedId = isTimelineRetweet ? status.getRetweetedStatus().getQuotedStatusId() : status.getQuotedStatusId();
                        long inReplyToStatusId = status.getInReplyToStatusId();
                        String retweeter = getActivity().getString(R.string.layout_retweeter);

                        ContentValues values = TwitterDbHelper.mapStatus(status, isTimelineRetweet, retweeter, quotedId > 0 ? quotedId : inReplyToStatusId);
                        if ("list_status".equals(mTable)) {
                            values.put("list_id", mListId);
                        }
                        GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).replaceOrThrow(mTable, null, values);

                        // For a timeline retweet, the stored user is the original author rather
                        // than the retweeter.
                        values = TwitterDbHelper.mapUser(status.isRetweet() && checkRetweet ? status.getRetweetedStatus().getUser() : status.getUser());
                        GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).replaceOrThrow("user", null, values);

                        // Quoted tweets and their authors go into the separate quoted and user
                        // tables. ClearQuotedStatuses prunes the quoted table after seven days.
                        if (quotedId > 0) {
                            twitter4j.Status quotedStatus = isTimelineRetweet ? status.getRetweetedStatus().getQuotedStatus() : status.getQuotedStatus();
                            if (quotedStatus != null) {
                                values = TwitterDbHelper.mapStatus(quotedStatus, false, "", quotedStatus.getInReplyToStatusId());
                                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).replaceOrThrow("quoted", null, values);

                                values = TwitterDbHelper.mapUser(quotedStatus.getUser());
                                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).replaceOrThrow("user", null, values);
                            }
                        }
                    }
                }

                if (createDivider) {
                    // The divider's id is one below the oldest fetched tweet, so it sorts directly
                    // under the new rows. For example, an oldest id of 1101 gives a divider of
                    // 1100.
                    ContentValues values = TwitterDbHelper.mapStatusDivider(lastStatus.getId() - 1, lastStatus.getUser().getId(), getString(R.string.layout_divider));
                    if ("list_status".equals(mTable)) {
                        values.put("list_id", mListId);
                    }
                    GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).replaceOrThrow(mTable, null, values);
                }
                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        private void setMarker(long sinceId) {
            // Only StatusAdapter shows a marker. The retweet_of_me table uses RetweetAdapter and
            // is skipped.
            if (!"retweet_of_me".equals(mTable)) {
                ((StatusAdapter) mAdapter).setMarkerId(sinceId);
            }
        }
    }


    /**
     * Deletes rows older than mMaxId. When there are none but the range holds more than
     * cursor_size_limit rows, it proposes the limit-th newest id as a new oldest bound. For
     * example, with limit 200 and 350 rows in range, it proposes the 200th newest id, which
     * checkSmallestId adopts on the next start.
     */
    private class ClearOldTweets extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            ArrayList<String> argList = new ArrayList<>();
            int limit = getResources().getInteger(R.integer.cursor_size_limit);
            if (mMaxId > 0) {
                String sql = "_id < ?";
                argList.add(String.valueOf(mMaxId));
                if ("list_status".equals(mTable)) {
                    sql = sql + " AND list_id = ?";
                    argList.add(String.valueOf(mListId));
                }

                int result = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                        .delete(mTable, sql, argList.toArray(new String[argList.size()]));

                if (result == 0 && mSinceId > 0 && mMaxId > 0) {
                    argList.clear();
                    sql = "_id <= ? AND _id >= ?";
                    argList.add(String.valueOf(mSinceId));
                    argList.add(String.valueOf(mMaxId));

                    if ("list_status".equals(mTable)) {
                        sql = sql + " AND list_id = ?";
                        argList.add(String.valueOf(mListId));
                    }

                    long count =
                            DatabaseUtils.queryNumEntries(GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())), mTable, sql, argList.toArray(new String[argList.size()]));

                    if (limit > 0 && count > limit) {
                        Cursor cursor =
                                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).query(mTable, new String[]{"_id"}, sql, argList.toArray(new String[argList.size()]), null, null, "_id DESC", String.valueOf(limit));
                        // Since the count exceeds the limit, the query returns limit rows and
                        // moveToLast gives the limit-th newest id.
                        if (cursor != null && cursor.getCount() > limit - 10) {
                            try {
                                cursor.moveToLast();
                                long smallestId = cursor.getLong(cursor.getColumnIndex("_id"));
                                // Only an id strictly inside the range is proposed, the same test
                                // checkSmallestId repeats later.
                                if (smallestId > mMaxId && smallestId < mSinceId) {
                                    saveSmallestId(smallestId);
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Saving 0 clears any pending proposal.
     */
    private void saveSmallestId(long id) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putLong(SMALLEST_ID, id);
        editor.apply();
    }

    private class ClearQuotedStatuses extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Deletes quoted rows whose created_at is less than getTimeNow minus seven days' worth
            // of milliseconds, whatever timeline they came from.
            long oldestTime = GizaHelper.getTimeNow() - TimeUnit.DAYS.toMillis(7);
            GizaHelper.getUserDbInstance(getActivity(),
                    TwitterRest.getLoginUserToken(getActivity())).delete("quoted", "created_at < ? ", new String[]{String.valueOf(oldestTime)});
            return null;
        }
    }
}
