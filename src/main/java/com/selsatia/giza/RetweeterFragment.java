/*
 * Lists the users who retweeted one status and loads them a page at a time with Twitter's cursor
 * paging. onCreateView empties the user_cache table and starts the first GetRetweeterTask.
 * Scrolling near the end of the list starts the next page while mCursor is not 0, no task is
 * running and the rate limit has calls left. Each task fetches up to 20 IDs, looks up those users
 * and their friendships, and writes them to user_cache in one transaction. It then advances
 * mCursor and, back on the UI thread, requeries the whole table into UserAdapter. While resumed, a
 * follow-status broadcast also requeries the table, and tapping a row broadcasts that user's ID.
 */
package com.selsatia.giza;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selsatia.giza.adapters.UserAdapter;
import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import twitter4j.Friendship;
import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class RetweeterFragment extends Fragment {

    public static final String BROADCAST_OPEN_RETWEETER = "com.selsatia.giza.broadcast.open.retweeter";
    public static final String STATUS_ID = "status_id";

    /**
     * Holds the last task started, so onStop can cancel it if it is still running.
     */
    private AsyncTask mGetRetweeterTask;
    private UserAdapter mUserAdapter;

    private View mFooter;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeLayout;
    private ActionBar mActionbar;

    private BroadcastReceiver mFollowChangeReceiver;

    /**
     * Taken from the fragment arguments in onCreate; it stays 0 when the fragment was built
     * without arguments.
     */
    private long mStatusId;
    /**
     * Twitter paging cursor: -1 asks for the first page and makes the task show the swipe spinner
     * instead of the footer. 0 is what the API returns after the last page, and the scroll
     * listener then stops loading.
     */
    private long mCursor = -1;

    /**
     * Starts at 15 and is replaced by the remaining count reported with each ID page; when it
     * reaches 0, scrolling no longer starts a task.
     */
    private int mRateLimit = 15;
    /**
     * Set in onPreExecute and cleared in onPostExecute or onCancelled, but only while the fragment
     * is still added.
     */
    private boolean mIsTaskRunning;

    /**
     * The status ID goes into the arguments Bundle rather than a field, so it survives the
     * fragment being recreated; onCreate reads it back.
     */
    public static RetweeterFragment newInstance(long statusId) {
        RetweeterFragment fragment = new RetweeterFragment();
        Bundle args = new Bundle();
        args.putLong(STATUS_ID, statusId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // The cast requires an AppCompatActivity host; the action bar is cached here and retitled
        // in each onResume.
        mActionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mStatusId = getArguments().getLong(STATUS_ID);
        }

        setHasOptionsMenu(true);

        // Rebuilds the list from the table when a follow state changes, so follow markers shown in
        // the rows can update. The receiver is registered only between onResume and onPause.
        mFollowChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                getUsersFromDb();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The compact layout is chosen from the same setting that SettingFragment stores under
        // KEY_COMPACT.
        boolean compactView = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(SettingFragment.KEY_COMPACT, false);

        View rootView = inflater.inflate(
                compactView ? R.layout.fragment_retweeter_compact : R.layout.fragment_retweeter,
                container, false);

        initSwipeLayout(rootView);

        initListView(rootView);

        // The table is emptied before the first page loads, so the list holds only this status's
        // retweeters and not rows left from an earlier screen. A view made anew, on the way back
        // to this screen, starts again from the first page.
        GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                .delete("user_cache", null, null);
        mCursor = -1;

        // mCursor is -1 here, so this first task shows the swipe spinner.
        mGetRetweeterTask = new GetRetweeterTask().execute();

        return rootView;
    }

    private void initSwipeLayout(View rootView) {

        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        // Pulling is disabled; the layout serves only as a spinner for the first page.
        mSwipeLayout.setEnabled(false);
        mSwipeLayout.setColorSchemeResources(android.R.color.white);
        mSwipeLayout.setProgressBackgroundColorSchemeResource(R.color.bg_blue);

        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
        int actionBarHeight = getResources().getDimensionPixelSize(typedValue.resourceId);
        // The spinner's end position is pushed down by the theme's action bar height in pixels, so
        // it appears below the bar instead of behind it.
        mSwipeLayout.setProgressViewOffset(false, 0, actionBarHeight);
    }

    @Override
    public void onResume() {

        super.onResume();

        // The title is reset on every resume because the activity's action bar is shared with
        // other screens.
        if (mActionbar != null) {
            mActionbar.setTitle(getString(R.string.title_retweeter));
            mActionbar.setSubtitle("");
            mActionbar.setDisplayShowCustomEnabled(false);
        }

        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mFollowChangeReceiver, new IntentFilter(
                                    "com.selsatia.giza.broadcast.follow.status.change"));
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(mFollowChangeReceiver);
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        if (mGetRetweeterTask != null &&
                mGetRetweeterTask.getStatus() == AsyncTask.Status.RUNNING) {
            // After cancel(true), onCancelled runs in place of onPostExecute, and it hides the
            // spinner and footer and clears mIsTaskRunning.
            mGetRetweeterTask.cancel(true);
        }
        mGetRetweeterTask = null;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        mListView.setOnScrollListener(null);
        // changeCursor closes the cursor last shown.
        mUserAdapter.changeCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        GizaHelper.hideMenuItem(menu, R.id.action_search);

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void initListView(View rootView) {

        mListView = (ListView) rootView.findViewById(R.id.retweeter_list);

        //add list header
        View header = LayoutInflater.from(getActivity())
                .inflate(R.layout.list_header, mListView, false);
        // The header and footer are added before setAdapter. They shift adapter positions by one,
        // so list positions are mapped through getItemAtPosition below.
        mListView.addHeaderView(header);

        //add footer loading view
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.list_footer, mListView, false);
        mFooter = view.findViewById(R.id.list_footer);
        mListView.addFooterView(view);

        //set adapter
        mUserAdapter = new UserAdapter(getActivity(), null);
        mListView.setAdapter(mUserAdapter);

        //a tapped row opens the user; the header and footer rows hold no user
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // For the header and footer rows this returns null, since they were added without
                // data, so no broadcast is sent.
                Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
                if (cursor != null) {
                    Intent intent = new Intent("com.selsatia.giza.broadcast.show.user");
                    intent.putExtra("show_user_id", cursor.getLong(cursor.getColumnIndex("cache_user_id")));
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }
        });

        //set listener
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                final Picasso picasso = Picasso.with(getActivity());

                // Picasso loads tagged with the tag are paused while the list moves and resumed
                // once it is idle.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
                    picasso.pauseTag("picasso_tag");

                    if (mCursor != 0 && !mIsTaskRunning && mRateLimit > 0) {
                        int threshold = getResources().getInteger(R.integer.min_user_refresh);
                        // getCount includes the header and footer. For example, with 20 users the
                        // count is 22; if the last visible position is 18, the gap is 4, and with
                        // a threshold of 5 the next page is requested.
                        if (view.getCount() - view.getLastVisiblePosition() < threshold) {
                            mGetRetweeterTask = new GetRetweeterTask().execute();
                        }
                    }
                } else {
                    picasso.resumeTag("picasso_tag");
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) { }
        });
    }

    private class GetRetweeterTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Kept as a field so the friendship list fetched in one step can be handed to mapUserCache
         * for every user.
         */
        private ResponseList<Friendship> friendships;

        @Override
        protected void onPreExecute() {

            mIsTaskRunning = true;

            if (mCursor == -1) {
                mSwipeLayout.setRefreshing(true);
            } else {
                mFooter.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // The screen can be left while the page is written, so the activity is taken once, first.
            Context context = getActivity();
            Twitter twitter = TwitterRest.getInstance(context);

            try {
                // Asks for at most 20 IDs, starting at mCursor.
                IDs ids = twitter.getRetweeterIds(mStatusId, 20, mCursor);

                // Cancellation is checked between the network calls, so a task cancelled in onStop
                // skips the remaining lookups and the write.
                if (ids == null || isCancelled()) {
                    return false;
                }

                if (ids.getRateLimitStatus() != null) {
                    // Only the ID call updates the rate limit; the user and friendship lookups do
                    // not change it.
                    mRateLimit = ids.getRateLimitStatus().getRemaining();
                }

                ResponseList<User> users = twitter.lookupUsers(ids.getIDs());

                if (!isCancelled()) {
                    // The friendships are looked up for the same user IDs, in the order
                    // lookupUsers returned them.
                    friendships = twitter.lookupFriendships(getUserIds(users));
                } else {
                    return false;
                }

                if (!isCancelled()) {

                    // All rows of the page are written inside one transaction on the per-account
                    // database for the logged-in token.
                    GizaHelper.getUserDbInstance(context,
                            TwitterRest.getLoginUserToken(context)).beginTransaction();

                    //replace users
                    for (User user : users) {
                        // Each row combines the user's profile with that user's entry from the
                        // friendship list.
                        ContentValues values = TwitterDbHelper.mapUserCache(user, friendships);
                        GizaHelper.getUserDbInstance(context,
                                TwitterRest.getLoginUserToken(context))
                                .replaceOrThrow("user_cache", null, values);
                    }

                    // Marking the transaction successful before endTransaction commits it; without
                    // this step, endTransaction would roll the page back.
                    GizaHelper.getUserDbInstance(context,
                            TwitterRest.getLoginUserToken(context)).setTransactionSuccessful();
                    GizaHelper.getUserDbInstance(context,
                            TwitterRest.getLoginUserToken(context)).endTransaction();
                    // The cursor advances only once the page is stored, so a page cut short is
                    // asked for again. It is written on the background thread but read on the UI
                    // thread; mIsTaskRunning keeps a second task from starting meanwhile.
                    mCursor = ids.getNextCursor();
                } else {
                    return false;
                }

            } catch (TwitterException e) {
                // Cancelling here routes the end of the task to onCancelled, which clears the
                // spinner, footer and running flag. mCursor is left as it was, so the same page is
                // asked for again.
                cancel(true);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // When the fragment is no longer added, its views and activity may be gone, so nothing
            // is touched.
            if (isAdded()) {
                if (success) {
                    // A requery is needed because the adapter's cursor does not see rows written
                    // after it was opened.
                    getUsersFromDb();
                }
                mSwipeLayout.setRefreshing(false);
                mFooter.setVisibility(View.GONE);
                mIsTaskRunning = false;
            }
        }

        @Override
        protected void onCancelled() {

            if (isAdded()) {
                mSwipeLayout.setRefreshing(false);
                mFooter.setVisibility(View.GONE);
                mIsTaskRunning = false;
            }
        }

        private long[] getUserIds(ResponseList<User> users) {

            // IDs are copied in the order of the users list, one per user.
            long[] userIds = new long[users.size()];

            for (int i = 0; i < users.size(); i++) {
                User user = users.get(i);
                userIds[i] = user.getId();
            }

            return userIds;
        }
    }

    /**
     * Every row of user_cache is read with no selection or ordering. changeCursor closes the
     * cursor shown before and hands the new one to the adapter.
     */
    private void getUsersFromDb() {

        mUserAdapter.changeCursor(
                GizaHelper.getUserDbInstance(getActivity(),
                        TwitterRest.getLoginUserToken(getActivity()))
                        .query("user_cache",
                                null, null, null, null, null, null));
        mUserAdapter.notifyDataSetChanged();
    }
}
