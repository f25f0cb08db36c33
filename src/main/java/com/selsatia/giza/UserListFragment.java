/*
 * Shows one user's tweets, favorites, followed accounts or followers as a scrolling list, picked
 * by a tab code. Each page is fetched from Twitter through twitter4j on an AsyncTask and written
 * into a cache table in the logged-in user's database. The list is then redrawn by requerying that
 * table into the adapter's cursor. onCreate picks the table and empties it, onCreateView builds
 * the list and starts the first fetch, and scrolling near the end starts the next one. Local
 * broadcasts requery the cache while the fragment is resumed. Running flags and remaining
 * rate-limit counts, shared by the tasks and the scroll listener, stop a fetch from starting while
 * another of its kind runs or once the quota reaches zero.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsatia.giza.adapters.AccountAdapter;
import com.selsatia.giza.adapters.StatusAdapter;
import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import twitter4j.Friendship;
import twitter4j.PagableResponseList;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class UserListFragment extends Fragment {
    /**
     * Tab codes for newInstance: tweet and favorite use StatusAdapter and UserTweetTask, following
     * and follower use AccountAdapter and UserFriendTask.
     */
    public static final int TAB_TWEET = 0;

    public static final int TAB_FOLLOWING = 1;

    public static final int TAB_FOLLOWER = 2;

    public static final int TAB_FAVORITE = 3;

    private static final String TAB = "tab";

    private static final String USER_ID = "user_id";

    private View mProgress;

    /**
     * Any value other than the named codes maps to follower_cache in clearDb, gets an
     * AccountAdapter and a UserFriendTask, whose doInBackground then fetches nothing and returns
     * false.
     */
    private int mTab;

    private long mUserId;

    private RecyclerView mRecyclerView;

    private RecyclerView.OnScrollListener mScrollListener;

    private LinearLayoutManager mLayoutManager;

    private StatusAdapter mStatusAdapter;

    private AccountAdapter mAccountAdapter;

    private TaskAction mAction;

    /**
     * Set in onPreExecute and cleared in onPostExecute or onCancelled, but only while the fragment
     * is still added.
     */
    private boolean mIsTweetTaskRunning;

    /**
     * Set by clearDb and shared by the tasks, which write rows into it, and by getTweetCache and
     * getUserCache, which read them back.
     */
    private String mTable;

    /**
     * Starts at 15 and is replaced by the remaining count each response reports; at 0,
     * getListContent starts no more tweet fetches for this fragment.
     */
    private int mTweetRateLimit = 15;

    /**
     * Set once a page comes back shorter than min_count and never cleared, so scroll-triggered
     * tweet loads stop for good.
     */
    private boolean mIsLastTweet;

    private AsyncTask<Void, Void, Boolean> mTweetTask;

    private BroadcastReceiver mFollowChangeReceiver;

    private BroadcastReceiver mTweetChangeReceiver;

    private BroadcastReceiver mDeleteTweetReceiver;

    private AsyncTask<Void, Void, Boolean> mFriendTask;
    private boolean mIsFriendTaskRunning;
    /**
     * -1 requests the first page of users; each successful friend fetch replaces it with the
     * response's next cursor, which the scroll listener checks before asking again.
     */
    private long mCursor = -1;
    private int mUserRateLimit = 15;

    /**
     * Tab and user id go into the arguments Bundle so they survive recreation; onCreate reads them
     * back.
     */
    public static UserListFragment newInstance(int tab, long id) {
        UserListFragment fragment = new UserListFragment();
        Bundle args = new Bundle();
        args.putInt(TAB, tab);
        args.putLong(USER_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mTab stays 0 (the tweet tab) and mUserId stays 0.
        if (getArguments() != null) {
            mTab = getArguments().getInt(TAB);
            mUserId = getArguments().getLong(USER_ID);
        }


        // These receivers only requery the local cache; none of them fetches anything from the
        // network.
        mFollowChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getUserCache();
            }
        };

        mTweetChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getTweetCache();
            }
        };

        mDeleteTweetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getTweetCache();
            }
        };
        // Must run before onCreateView, because initListView hands mTable to StatusAdapter and the
        // first fetch writes into it; emptying it first means rows left by an earlier fragment
        // never show.
        clearDb(mTab);
    }

    /**
     * Maps the tab to its cache table, e.g. TAB_FAVORITE (3) gives favorite_cache, then empties
     * that table.
     */
    private void clearDb(int tab) {
        if (tab == TAB_TWEET) {
            mTable = "tweet_cache";
        } else if (tab == TAB_FAVORITE) {
            mTable = "favorite_cache";
        } else if (tab == TAB_FOLLOWING) {
            mTable = "user_cache";
        } else {
            mTable = "follower_cache";
        }
        // A null where clause deletes every row of the table in the database opened for the
        // logged-in user's token.
        GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).delete(mTable, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts must provide R.id.progress and R.id.list, which are looked up below.
        boolean compact = PreferenceManager.getDefaultSharedPreferences(
                getActivity())
                .getBoolean("compact", false);

        View root;
        if (compact) {
            root = inflater.inflate(R.layout.fragment_user_list_compact, container, false);
        } else {
            root = inflater.inflate(R.layout.fragment_user_list, container, false);
        }

        mProgress = root.findViewById(R.id.progress);
        initListView(root);
        // The first fetch runs as New, so createPaging sets no max id and the newest page is
        // loaded.
        getListContent(TaskAction.New);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Registered here and removed in onPause, so broadcasts sent while the fragment is
            // paused trigger no requery.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFollowChangeReceiver,
                    new IntentFilter("com.selsatia.giza.broadcast.follow.status.change"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTweetChangeReceiver,
                    new IntentFilter("com.selsatia.giza.broadcast.tweet.change"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeleteTweetReceiver,
                    new IntentFilter("com.selsatia.giza.broadcast.delete.success"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFollowChangeReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTweetChangeReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeleteTweetReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(true) makes the task's isCancelled checks skip the database writes, and
        // onCancelled then clears its running flag in place of onPostExecute.
        if (mTweetTask != null && mTweetTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTweetTask.cancel(true);
        }
        mTweetTask = null;

        if (mFriendTask != null && mFriendTask.getStatus() == AsyncTask.Status.RUNNING) {
            mFriendTask.cancel(true);
        }
        mFriendTask = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRecyclerView.removeOnScrollListener(mScrollListener);
    }

    private void initListView(View root) {
        mRecyclerView = (RecyclerView) root.findViewById(R.id.list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Image requests tagged picasso_tag are paused while the list moves and resumed
                // once it is idle.
                final Picasso picasso = Picasso.with(getActivity());
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    picasso.pauseTag("picasso_tag");

                    if (mStatusAdapter != null) {
                        mStatusAdapter.hideLastMenu();
                    }

                    // Rows left below the last visible one: with 40 rows and the last visible at
                    // position 35, 5 remain, and the next page loads when the min refresh value is
                    // above 5.
                    int count;
                    if (mRecyclerView.getAdapter() == null) {
                        count = 0;
                    } else {
                        count = mRecyclerView.getAdapter().getItemCount();
                    }
                    if (mTab == TAB_TWEET || mTab == TAB_FAVORITE) {
                        if ((count - mLayoutManager.findLastVisibleItemPosition()
                                < getResources().getInteger(R.integer.min_tweet_refresh))
                                && !mIsLastTweet) {
                            getListContent(TaskAction.Scroll);
                        }
                    } else {
                        // a next cursor of 0 means there are no more users to load
                        if ((count - mLayoutManager.findLastVisibleItemPosition()
                                < getResources().getInteger(R.integer.min_user_refresh))
                                && mCursor != 0) {
                            getListContent(TaskAction.Scroll);
                        }
                    }
                } else {
                    picasso.resumeTag("picasso_tag");
                }
            }
        };
        mRecyclerView.addOnScrollListener(mScrollListener);

        // Both adapters start with a null cursor and show rows only after getTweetCache or
        // getUserCache swaps in a query.
        if (mTab == TAB_TWEET || mTab == TAB_FAVORITE) {
            mStatusAdapter = new StatusAdapter(null, mTable, getActivity(), 0);
            mRecyclerView.setAdapter(mStatusAdapter);
        } else {
            mAccountAdapter = new AccountAdapter(getActivity(), null);
            mRecyclerView.setAdapter(mAccountAdapter);
        }

    }

    /**
     * mAction is stored even when no task starts, and createPaging reads it later in onPreExecute.
     */
    private void getListContent(TaskAction action) {
        mAction = action;
        if (mTab == TAB_TWEET || mTab == TAB_FAVORITE) {
            if (mTweetRateLimit > 0 && !mIsTweetTaskRunning) {
                // The reference is kept so onStop can cancel the task.
                mTweetTask = new UserTweetTask().execute();
            }
        } else {
            if (mUserRateLimit >0 && !mIsFriendTaskRunning) {
                mFriendTask = new UserFriendTask().execute();
            }
        }
    }

    private void getTweetCache() {
        if (mStatusAdapter != null) {
            // Ordered newest id first, so createPaging's moveToLast lands on the oldest status
            // loaded so far.
            final Cursor cursor = GizaHelper
                    .getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                    .query(mTable, null, null, null, null, null, "_id DESC");
            mStatusAdapter.changeCursor(cursor);
        }
    }

    private void getUserCache() {
        if (mAccountAdapter != null) {
            final Cursor cursor = GizaHelper
                    .getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                    .query(mTable, null, null, null, null, null, null);
            mAccountAdapter.changeCursor(cursor);
        }
    }

    private class UserTweetTask extends AsyncTask<Void, Void, Boolean> {
        private Paging mPaging;

        @Override
        protected void onPreExecute() {
            mIsTweetTaskRunning = true;
            mProgress.setVisibility(View.VISIBLE);
            // The adapter's cursor is read here, on the UI thread that binds and replaces it.
            mPaging = createPaging();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The screen can be left while a page is written, so the activity is taken once, first.
            final Context context = getActivity();
            final Twitter twitter = TwitterRest.getInstance(context);

            try {
                ResponseList<twitter4j.Status> statuses = null;
                // Any other tab leaves statuses null, so the method skips the write and returns
                // false.
                switch (mTab) {
                    case TAB_TWEET:
                        statuses = twitter.getUserTimeline(mUserId, mPaging);
                        break;
                    case TAB_FAVORITE:
                        statuses = twitter.getFavorites(mUserId, mPaging);
                        break;
                }

                // A task cancelled during the request, e.g. by onStop, writes nothing and returns
                // false.
                if (!isCancelled() && statuses != null) {
                    if (statuses.getRateLimitStatus() != null) {
                        mTweetRateLimit = statuses.getRateLimitStatus().getRemaining();
                    }

                    // E.g. with a min_count of 20, a page of 12 statuses marks the end of the
                    // timeline.
                    if (statuses.size() < context.getResources().getInteger(R.integer.min_count)) {
                        mIsLastTweet = true;
                    }

                    // All rows of a page go in one transaction, so the list never reads a
                    // half-written page.
                    GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).beginTransaction();
                    for (twitter4j.Status status : statuses) {
                        // replaceOrThrow overwrites a row whose unique key matches, so a status
                        // fetched twice replaces its old row rather than adding one when the table
                        // is keyed on status id.
                        ContentValues cv = TwitterDbHelper.mapTweetCache(status, context.getString(R.string.layout_retweeter));
                        GizaHelper
                                .getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                                .replaceOrThrow(mTable, null, cv);
                    }
                    GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).setTransactionSuccessful();
                    GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).endTransaction();
                    return true;
                }
            } catch (TwitterException e) {
                // cancel(true) routes completion to onCancelled, which hides the progress view.
                cancel(true);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // When the fragment is no longer added the result is dropped and no views are touched.
            if (isAdded()) {
                mIsTweetTaskRunning = false;
                mProgress.setVisibility(View.GONE);
                if (result) {
                    getTweetCache();
                }
            }
        }

        private Paging createPaging() {
            Paging paging = new Paging();
            // Page size comes from max_per_page, for both first and scroll loads.
            paging.setCount(getResources().getInteger(R.integer.max_per_page));
            if (mAction == TaskAction.Scroll) {
                // Scrolling needs more than one cached row to page from; with 0 or 1 rows the task
                // cancels itself and nothing loads.
                if (mStatusAdapter != null && mStatusAdapter.getItemCount() > 1) {
                    final Cursor cursor = mStatusAdapter.getCursor();
                    if (cursor.moveToLast()) {
                        long oldestId = cursor.getLong(cursor.getColumnIndex("_id"));
                        if (oldestId > 0) {
                            // max id asks for that status and older ones, so the next page
                            // continues below the oldest one shown.
                            paging.setMaxId(oldestId);
                        } else {
                            // Called from onPreExecute, cancel() keeps doInBackground from running,
                            // and onCancelled runs instead of onPostExecute.
                            cancel(true);
                        }
                    }
                } else {
                    cancel(true);
                }
            }

            return paging;
        }

        @Override
        protected void onCancelled() {
            if (isAdded()) {
                mIsTweetTaskRunning = false;
                mProgress.setVisibility(View.GONE);
            }
        }
    }

    private class UserFriendTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            mIsFriendTaskRunning = true;
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final Context context = getActivity();
            final Twitter twitter = TwitterRest.getInstance(context);
            ResponseList<Friendship> friendships = null;

            try {
                PagableResponseList<User> users = null;
                if (mTab == TAB_FOLLOWER) {
                    // Requests a page of 20 users from the current cursor, with the last two flags
                    // being twitter4j's skipStatus and includeUserEntities.
                    users = twitter.getFollowersList(mUserId,
                            mCursor,
                            20,
                            true,
                            true);
                    if (!isCancelled()) {
                        // Looks up the logged-in user's friendship with each user on the page;
                        // mapUserCache uses the result for each row.
                        friendships = twitter.lookupFriendships(getUserIds(users));
                    }
                } else if (mTab == TAB_FOLLOWING) {
                    users = twitter.getFriendsList(mUserId,
                            mCursor,
                            20,
                            true,
                            true);
                    if (!isCancelled()) {
                        friendships = twitter.lookupFriendships(getUserIds(users));
                    }
                }

                if (!isCancelled() && users != null) {
                    if (users.getRateLimitStatus() != null) {
                        mUserRateLimit = users.getRateLimitStatus().getRemaining();
                    }

                    // Stored before writing, so the next scroll continues from the page after this
                    // one.
                    mCursor = users.getNextCursor();
                    GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).beginTransaction();
                    for (User user : users) {
                        ContentValues cv = TwitterDbHelper.mapUserCache(user, friendships);
                        GizaHelper
                                .getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                                .replaceOrThrow(mTable, null, cv);

                    }
                    GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).setTransactionSuccessful();
                    GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).endTransaction();
                    return true;
                }
            } catch (TwitterException e) {
                // cancel(true) sends completion to onCancelled, which clears the running flag and
                // hides the progress view.
                cancel(true);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // When the fragment is no longer added the result is dropped and no views are touched.
            if (isAdded()) {
                if (result) {
                    getUserCache();
                }
                mIsFriendTaskRunning = false;
                mProgress.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {
            if (isAdded()) {
                mIsFriendTaskRunning = false;
                mProgress.setVisibility(View.GONE);
            }
        }

        /**
         * Copies the ids in list order; an empty page gives an empty array.
         */
        private long[] getUserIds(PagableResponseList<User> users) {
            long[] id = new long[users.size()];

            for (int i = 0; i < users.size(); i++) {
                id[i] = users.get(i).getId();
            }
            return id;
        }
    }

    /**
     * Only Scroll changes how createPaging builds the request, adding a max id; New loads from the
     * newest status.
     */
    private enum TaskAction {
        New, Pull, Scroll
    }
}
