/*
 * Shows the signed-in account's activity list, read from a per-account SQLite database, in a
 * RecyclerView and keeps its scroll position across pauses and refreshes. onCreate trims the
 * activity table to the cursor size limit, opens two per-account preference files and builds three
 * local broadcast receivers. onResume registers those receivers and onPause saves the position and
 * unregisters them. onCreateView inflates the layout, builds the list, loads the joined activity
 * and user cursor and restores the saved position. When new activity arrives, the saved index is
 * shifted by the unread count so the same rows stay in view.
 */
package com.selsatia.giza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsatia.giza.adapters.ActivityAdapter;
import com.selsatia.giza.background.BackgroundSyncService;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

public class ActivityFragment extends Fragment {
    /**
     * The login token is appended to this prefix, so each account keeps its own saved list
     * position.
     */
    private static final String SHARED_ACTIVITY = "activity_shared_preference";
    public static final int TYPE_FAVORITE = 0;
    public static final int TYPE_FOLLOW = 1;
    public static final int TYPE_UNFOLLOW = 2;
    public static final int TYPE_QUOTE = 3;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private ActivityAdapter mAdapter;
    private SharedPreferences mSharedPref;
    /**
     * Holds "new_activity_count", which the receiver below reads and clearNotifications resets to
     * zero.
     */
    private SharedPreferences mSharedNotification;
    private BroadcastReceiver mStreamStatusReceiver;
    private BroadcastReceiver mBackToTopReceiver;
    private BroadcastReceiver mNewActivityReceiver;
    private RecyclerView.OnScrollListener mRecyclerOnScroll;
    private View mStreamNotification;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView loads the cursor, so the list is built from the already trimmed
        // table.
        clearOldActivities();
        mSharedPref = getActivity().
                getSharedPreferences(SHARED_ACTIVITY + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
        mSharedNotification = getActivity().
                getSharedPreferences("notification_shared_preference" + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);


        mStreamStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as false, which shows the stream notification view.
                boolean streamStatus = intent.getBooleanExtra("stream_status", false);

                if (mStreamNotification != null)
                    mStreamNotification.setVisibility(streamStatus ? View.GONE : View.VISIBLE);
            }
        };

        // Jumping to the first row puts the newest activity in view, so the unread count is
        // cleared as well.
        mBackToTopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                backToTop();
                clearNotifications();
            }
        };

        mNewActivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int notificationId = intent.getIntExtra("notification_id", -1);

                // mAdapter is null until onCreateView has run, and broadcasts for other
                // notification ids are ignored.
                if (notificationId == BackgroundSyncService.ACTIVITY_NOTIFICATION_ID && mAdapter != null) {
                    int unreadCount = 0;
                    if (mSharedNotification != null)
                        unreadCount = mSharedNotification.getInt("new_activity_count", 0);

                    // clearNotifications sends this same action with this id after zeroing the
                    // count, so the check stops that broadcast from reloading the list.
                    if (unreadCount > 0) {
                        // New rows appear at the top because the query sorts by _id descending. If
                        // index 3 was first visible and 5 new rows arrive, index 3 is saved and
                        // index 8 is restored, so the same row stays on screen.
                        saveListPosition(0);
                        mAdapter.changeCursor(getActivities());
                        restoreListViewPosition(unreadCount);
                    }
                }
            }
        };
    }

    private void backToTop() {
        mRecyclerView.requestFocus();
        mRecyclerView.requestFocusFromTouch();
        mRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with the unregistration in onPause.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mStreamStatusReceiver, new IntentFilter("com.selsatia.giza.broadcast.stream.status"));
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mBackToTopReceiver, new IntentFilter(" com.selsatia.giza.broadcast.back.to.top3"));
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mNewActivityReceiver, new IntentFilter("com.selsatia.giza.broadcast.notification.state"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the position in the per-account preferences, which onCreateView reads back when
        // the view is rebuilt.
        saveListPosition(0);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mStreamStatusReceiver);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mBackToTopReceiver);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mNewActivityReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The stream notification is hidden only when both "stream" and "stream_activity" are
        // enabled.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean streamEnabled = pref.getBoolean("stream", false);
        boolean streamActivity = pref.getBoolean("stream_activity", false);
        boolean isMinimal = pref.getBoolean("compact", false);

        View view;
        if (isMinimal)
            view = inflater.inflate(R.layout.fragment_activity_compact, container, false);
        else
            view = inflater.inflate(R.layout.fragment_activity, container, false);

        // Must come before the lines below: it creates mAdapter and mLinearLayoutManager, which
        // the cursor load and restoreListViewPosition use.
        initRecyclerView(view);

        mAdapter.changeCursor(getActivities());
        restoreListViewPosition(0);

        mStreamNotification = view.findViewById(R.id.stream_notification);
        mStreamNotification.setVisibility((streamEnabled && streamActivity) ? View.GONE : View.VISIBLE);
        return view;
    }

    private Cursor getActivities() {
        String TABLE_ACTIVITY = "activity";
        String TABLE_USER = "user";

        // Both tables have an _id column, so each is also selected under its own alias
        // (activity_id, user_id_alias). The inner join leaves out any activity without a matching
        // user row.
        String queryString = "SELECT " + TABLE_ACTIVITY + "._id AS activity_id , " + TABLE_ACTIVITY + ".* ," +
                TABLE_USER + "._id AS user_id_alias , " + TABLE_USER + ".* " +
                " FROM " + TABLE_ACTIVITY + " INNER JOIN " + TABLE_USER + " ON " +
                TABLE_ACTIVITY + ".user_id = " + TABLE_USER + "._id";

        queryString = queryString + " ORDER BY " + TABLE_ACTIVITY + "._id DESC";
        // Uses the same limit that clearOldActivities trims the table to.
        queryString = queryString + " LIMIT " + getResources().getInteger(R.integer.cursor_size_limit);

        SQLiteDatabase db = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()));
        return db.rawQuery(queryString, null);

    }

    private void initRecyclerView(View view) {

        mRecyclerView = (RecyclerView) view.findViewById(R.id.activity_list);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        mAdapter = new ActivityAdapter(null, getActivity());
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerOnScroll = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Sent on every scroll state change, including the change to idle.
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(new Intent("com.selsatia.giza.broadcast.hide.ad"));


                final Picasso picasso = Picasso.with(getActivity());
                // Image requests tagged "picasso_tag" are paused while the list is dragged or
                // settling and resumed once it is idle.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    picasso.pauseTag("picasso_tag");

                    //Remove notification when scrolling to newest status
                    int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                    // Index 0 being visible during a scroll means the newest activity is on
                    // screen.
                    if (firstVisibleItem == 0) {
                        clearNotifications();
                    }

                } else {
                    picasso.resumeTag("picasso_tag");
                }
            }
        };

        mRecyclerView.addOnScrollListener(mRecyclerOnScroll);
    }

    /**
     * Records the first visible index plus offset and that row's top edge in pixels. If no view
     * exists at that index, for example on an empty list, the top is stored as 0.
     */
    private void saveListPosition(int offset) {
        //Get the position
        int currentItemIndex = mLinearLayoutManager.findFirstVisibleItemPosition();
        currentItemIndex = currentItemIndex + offset;


        //Get the top
        View view = mLinearLayoutManager.findViewByPosition(currentItemIndex);
        int top = (view == null) ? 0 : (view.getTop());

        //Save everything to SharedPref
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt("listview_offset", top);
        editor.putInt("listview_position", currentItemIndex);
        editor.apply();
    }

    /**
     * A saved index at or past the item count falls back to the top. For example, a saved index of
     * 8 with only 5 loaded rows calls backToTop instead of scrolling.
     */
    private void restoreListViewPosition(int offset) {
        int savedPosition = mSharedPref.getInt("listview_position", 0) + offset;
        int itemsCount = mAdapter.getItemCount();
        int savedOffset = mSharedPref.getInt("listview_offset", 0);

        if (savedPosition >= itemsCount) {
            backToTop();
        } else {
            mLinearLayoutManager.scrollToPositionWithOffset(savedPosition, savedOffset);
        }
    }

    private void clearNotifications() {
        // Opens the same per-account file as mSharedNotification, so both see the same counter.
        SharedPreferences notificationSharedPref = getActivity().
                getSharedPreferences("notification_shared_preference" + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = notificationSharedPref.edit();
        editor.putInt("new_activity_count", 0);
        editor.apply();

        // Sends the notification state with the activity id so that listeners see the count is now
        // zero.
        Intent intent = new Intent("com.selsatia.giza.broadcast.notification.state");
        intent.putExtra("notification_id", BackgroundSyncService.ACTIVITY_NOTIFICATION_ID);
        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the scroll listener added in initRecyclerView.
        mRecyclerView.removeOnScrollListener(mRecyclerOnScroll);
        mRecyclerOnScroll = null;
    }


    /**
     * Keeps only the newest cursor_size_limit rows by _id. For example, with a limit of 3 and ids
     * 1 to 5, the query returns 5, 4 and 3. The last row gives 3, so rows with _id below 3 (ids 1
     * and 2) are deleted.
     */
    private void clearOldActivities() {
        final int CURSOR_LIMIT = getResources().getInteger(R.integer.cursor_size_limit);

        SQLiteDatabase db = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()));

        long rows = DatabaseUtils.queryNumEntries(db, "activity", null, null);

        if (rows > CURSOR_LIMIT) {

            Cursor cursor = db.query("activity", new String[]{"_id"},
                    null, null, null, null, "_id DESC", String.valueOf(CURSOR_LIMIT));

            // The query sorts descending, so the last row holds the smallest _id that is kept.
            if (cursor.moveToLast()) {
                long smallestKeptId = cursor.getLong(cursor.getColumnIndex("_id"));

                if (smallestKeptId > 0)
                    db.delete("activity", "_id < ?",
                            new String[]{String.valueOf(smallestKeptId)});
            }
            // Runs whether or not a row was found, so the cursor is released in both cases.
            cursor.close();
        }
    }
}
