/*
 * Runs one tab of a Twitter search, either tweets or people, through twitter4j in background
 * AsyncTasks. Results go into per-account SQLite cache tables, and the RecyclerView shows them by
 * swapping a fresh cursor into the matching adapter. With an empty query it shows rows of the
 * "search" table instead. It refreshes the account's saved searches from the server when the last
 * fetch is over 24 hours old or none are stored. Trends are rewritten into the shared "trend"
 * table at most every five minutes. Scrolling near the end pages older results, and local
 * broadcasts start a new query or reload the cached rows. mSearchType, the running and last-page
 * flags, mUserPage and the rate limits are shared between UI callbacks and background threads.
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
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selsatia.giza.adapters.AccountAdapter;
import com.selsatia.giza.adapters.SearchHistoryAdapter;
import com.selsatia.giza.adapters.StatusAdapter;
import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import twitter4j.AccountSettings;
import twitter4j.Friendship;
import twitter4j.Location;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.SavedSearch;
import twitter4j.Trend;
import twitter4j.Trends;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class SearchFragment extends Fragment {
    /**
     * QUERY and TAB are argument keys, and QUERY is also the extra read from the new-query
     * broadcast. LAST_GET_SAVED_SEARCH_TIME keys the time of the last saved-search fetch in
     * mSharedPref.
     */
    private static final String QUERY = "query", TAB = "tab", LAST_GET_SAVED_SEARCH_TIME = "last_get_saved_search_time";
    /**
     * SHARED_PREF is a file-name prefix; onAttach appends the login token so each account gets its
     * own preferences file.
     */
    public static final String SHARED_PREF = "search_fragment", BROADCAST_NEW_QUERY = "com.selsatia.giza.broadcast.new.query", ICON_SEARCH = "icon_search";

    //Views
    private RecyclerView mRecyclerView;
    /**
     * Shown while a new search runs and hidden when that search finishes or is cancelled, so it
     * acts as the loading view.
     */
    private View mEmpty;

    //Adapters
    private StatusAdapter mStatusAdapter;
    /**
     * Created lazily by the search tasks the first time they have results.
     */
    private AccountAdapter mAccountAdapter;
    /**
     * Only created when the fragment's view is built with an empty query.
     */
    private SearchHistoryAdapter mSearchHistoryAdapter;

    //Tasks
    private AsyncTask mGetTrendTask, mSavedSearchTask, mRunningTask, mSaveOrRemoveSearchTask;

    /**
     * New empties the list and clears the cache first; Old fetches the next page. The task
     * callbacks read it later, so startSearch must only run after it is set.
     */
    private SearchType mSearchType;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView.OnScrollListener mScrollListener;
    private BroadcastReceiver mFollowChangeReceiver, mTweetChangeReceiver, mNewQueryReceiver;

    /**
     * mTrendShared opens the same per-account file name as the Discover screen, so the trend
     * update time and chosen WOEID are shared with it.
     */
    private SharedPreferences mSharedPref, mTrendShared;
    /**
     * Both rate limits start at 15 and are replaced by the remaining count from the latest
     * response. Once a limit reaches 0, startSearch starts no more searches on that tab.
     */
    private int mUserPage = 1, mTab, mSearchUserRateLimit = 15, mSearchTweetRateLimit = 15;

    /**
     * Each running flag blocks scroll paging while its search runs. Each last flag is set when a
     * page returns fewer than min_count items, and newSearch clears it.
     */
    private boolean mIsSearchTweetRunning, mIsSearchUserRunning, mIsLastUser, mIsLastTweet, mIsSaved, mDarkTheme;
    /**
     * Inputs for SaveOrRemoveSearchTask: with mIsSaved true it deletes the server search mSavedId
     * instead of creating one.
     */
    private long mSavedId;

    /**
     * An empty query means the history list is shown instead of results.
     */
    private String mQuery = "";
    private AdView mAdView;

    /**
     * Puts the query and tab in the arguments so they survive re-creation; onAttach reads them
     * back with defaults of tab 0 and "".
     */
    public static SearchFragment getInstance(String query, int tab) {
        Bundle bundle = new Bundle();
        bundle.putString(QUERY, query);
        bundle.putInt(TAB, tab);

        SearchFragment searchFragment = new SearchFragment();
        searchFragment.setArguments(bundle);

        return searchFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both preference files are keyed by the login token, so switching accounts switches the
        // stored times and WOEID.
        mSharedPref = getActivity().getSharedPreferences(SHARED_PREF + TwitterRest.getLoginUserToken(getActivity()), 0);
        mTrendShared = getActivity().getSharedPreferences("discover_fragment" + TwitterRest.getLoginUserToken(getActivity()), 0);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mDarkTheme = pref.getBoolean("dark_theme", false);

        if (getArguments() != null) {
            mTab = getArguments().getInt(TAB, 0);
            mQuery = getArguments().getString(QUERY, "");

            Log.i("onAttach", "Query: " + mQuery);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad view, then detaches the scroll listener added in initListView.
        if (mAdView != null) mAdView.destroy();
        super.onDestroy();

        mRecyclerView.removeOnScrollListener(mScrollListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean compact = pref.getBoolean("compact", false);
        View view = inflater.inflate(compact ? R.layout.fragment_search_compact : R.layout.fragment_search, container, false);

        // Refetches saved searches when the last fetch is older than 24 hours, was never done, or
        // the table holds no row with is_saved = 1. For example, a fetch 2 hours ago with no saved
        // rows still refetches.
        if (isLastUpdateTooLong() || DatabaseUtils.queryNumEntries(GizaHelper.getUserDbInstance(getActivity(),
                TwitterRest.getLoginUserToken(getActivity())), "search",
                "is_saved = 1", null) == 0)
                mSavedSearchTask = new GetSavedSearchesTask()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        getTrends();
        initListView(view);
        // Without a query the list shows the history adapter over the whole "search" table;
        // otherwise a fresh search starts at once.
        if ("".equals(mQuery)) {
            mSearchHistoryAdapter = new SearchHistoryAdapter(null, getActivity(),
                    new WeakReference<>(this), mDarkTheme);
            mRecyclerView.setAdapter(mSearchHistoryAdapter);
            getHistory();
        } else newSearch();

        showAds(view);

        return view;
    }

    /**
     * Ads load only when the host, cast to MainActivity, says to show them. The listener hides the
     * view when loading fails and shows it when an ad arrives.
     */
    private void showAds(View view) {
        if (getActivity() != null) {
            boolean showAds = ((MainActivity) getActivity()).showAds();

            if (showAds) {
                mAdView = (AdView) view.findViewById(R.id.adView);

                mAdView.setAdListener(
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                if (mAdView != null) mAdView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAdLoaded() {
                                if (mAdView != null) mAdView.setVisibility(View.VISIBLE);
                            }
                        });

                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    /**
     * Reads every row of the "search" table, with no order, and swaps the cursor into the history
     * adapter; callers must have created that adapter first.
     */
    private void getHistory() {
        Cursor cursor = GizaHelper.getUserDbInstance(getActivity(),
                TwitterRest.getLoginUserToken(getActivity())).query(
                "search", null, null, null, null, null, null);
        mSearchHistoryAdapter.changeCursor(cursor);
    }

    /**
     * Starts GetTrendTask when no update time is stored or more than five minutes have passed. For
     * example, 3 minutes since the last update skips the task, and 6 minutes runs it.
     */
    private void getTrends() {
        boolean run = false;
        long lastTime = mTrendShared.getLong("trend_update_time", 0);

        if (lastTime == 0) run = true;
        else {
            long pass = GizaHelper.getTimeNow() - lastTime;
            if (pass > TimeUnit.MINUTES.toMillis(5)) run = true;
        }

        if (run)
            mGetTrendTask = new GetTrendTask()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True when no fetch time is stored or more than 24 hours have passed; exactly 24 hours still
     * counts as recent and gives false.
     */
    private boolean isLastUpdateTooLong() {
        boolean result = true;
        long last = mSharedPref.getLong(LAST_GET_SAVED_SEARCH_TIME, 0);

        if (last != 0) {
            long pass = GizaHelper.getTimeNow() - last;
            if (pass <= TimeUnit.HOURS.toMillis(24)) result = false;
        }

        return result;
    }

    @Override
    public void onStop() {
        super.onStop();

        stopRunningTask();

        if (mGetTrendTask != null && mGetTrendTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetTrendTask.cancel(true);
            mGetTrendTask = null;
        }

        if (mSavedSearchTask != null && mSavedSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSavedSearchTask.cancel(true);
            mSavedSearchTask = null;
        }

        if (mSaveOrRemoveSearchTask != null && mSaveOrRemoveSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSaveOrRemoveSearchTask.cancel(true);
            mSaveOrRemoveSearchTask = null;
        }
    }

    /**
     * Binds the list to a vertical LinearLayoutManager. findLastVisibleItemPosition in the scroll
     * listener relies on this manager.
     */
    private void initListView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.search_list);
        mEmpty = view.findViewById(android.R.id.empty);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        mScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // While the user drags or flings, image requests tagged "picasso_tag" are paused.
                // Any other scroll state resumes them.
                Picasso picasso = Picasso.with(getActivity());

                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ||
                        newState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Hides the ad while scrolling; only the ad listener's onAdLoaded makes it
                    // visible again.
                    if (mAdView != null) mAdView.setVisibility(View.GONE);
                    picasso.pauseTag("picasso_tag");
                    if (mStatusAdapter != null) mStatusAdapter.hideLastMenu();

                    // Distance from the end that triggers paging: min_tweet_refresh for tweet
                    // tabs, min_user_refresh for the people tab.
                    int minRefresh = getResources().getInteger(R.integer.min_tweet_refresh);
                    if (mTab == SearchTabsFragment.TAB_PEOPLE)
                        minRefresh = getResources().getInteger(R.integer.min_user_refresh);

                    int itemCount;
                    if (recyclerView.getAdapter() == null) itemCount = 0;
                    else itemCount = recyclerView.getAdapter().getItemCount();

                    // Load the next page when close to the end and no search is running or exhausted
                    if (itemCount > 0 &&
                            itemCount - mLinearLayoutManager.findLastVisibleItemPosition() < minRefresh &&
                            !(mTab == SearchTabsFragment.TAB_PEOPLE && (mIsSearchUserRunning || mIsLastUser)) &&
                            !(mTab != SearchTabsFragment.TAB_PEOPLE && (mIsSearchTweetRunning || mIsLastTweet))) {
                        // Example: with 40 items, last visible position 35 and a threshold of 10,
                        // the gap is 5 < 10, so an older page is requested unless that tab's
                        // search is running or exhausted.
                        mSearchType = SearchType.Old;
                        startSearch();
                    }
                } else {
                    picasso.resumeTag("picasso_tag");
                }
            }
        };

        mRecyclerView.addOnScrollListener(mScrollListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers are built once here but registered only between onResume and onPause, so
        // broadcasts that arrive while paused are missed.
        mFollowChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getUsersFromDb();
            }
        };

        mTweetChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getTweetCache();
            }
        };

        mNewQueryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast's query replaces the current one; an empty or missing extra ends
                // up in startSearch, which does nothing for an empty query.
                mQuery = intent.getStringExtra(QUERY);
                newSearch();
            }
        };
    }

    /**
     * Clears both last-page flags so scroll paging works again for the new query, whichever tab is
     * active.
     */
    private void newSearch() {
        mSearchType = SearchType.New;
        mIsLastTweet = false;
        mIsLastUser = false;
        startSearch();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    mFollowChangeReceiver, new IntentFilter("com.selsatia.giza.broadcast.follow.status.change"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    mTweetChangeReceiver, new IntentFilter("com.selsatia.giza.broadcast.tweet.change"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    mNewQueryReceiver, new IntentFilter(BROADCAST_NEW_QUERY));
        }

        if (mAdView != null) mAdView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    mFollowChangeReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    mTweetChangeReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    mNewQueryReceiver);
        }

        if (mAdView != null) mAdView.pause();
    }

    /**
     * Deletes the local row with that saved id and reloads the history at once. The server delete
     * then runs in SaveOrRemoveSearchTask, because mIsSaved is now true. mQuery is passed but that
     * branch does not read it.
     */
    public void removeHistorySearch(long savedId) {
        mIsSaved = true;
        mSavedId = savedId;

        deleteQueryInDb(savedId);
        getHistory();

        mSaveOrRemoveSearchTask = new SaveOrRemoveSearchTask()
                .execute(mQuery);
    }

    /**
     * Inserts the query only when no row with the same text exists, so a query already stored
     * keeps its old is_saved and saved_id values. insertOrThrow throws if the insert fails.
     */
    private void saveSearchKeyword(String query, int isSaved, long savedId) {
        // Both tabs fetch the saved searches at once, so the check and the insert go together.
        synchronized (SearchFragment.class) {
            long count = DatabaseUtils.queryNumEntries(GizaHelper.getUserDbInstance(getActivity(),
                    TwitterRest.getLoginUserToken(getActivity())), "search",
                    "query = ?",
                    new String[]{query});

            if (count == 0) {
                ContentValues searchValues = TwitterDbHelper.mapSearch(query, isSaved, savedId);
                GizaHelper.getUserDbInstance(getActivity(),
                        TwitterRest.getLoginUserToken(getActivity())).insertOrThrow(
                        "search", null, searchValues);
            }
        }
    }

    /**
     * Does nothing for an empty query. Otherwise it cancels the current search and, for New,
     * detaches the adapter; both happen before the rate-limit check, so with no calls left the
     * list stays empty.
     */
    private void startSearch() {
        if (!"".equals(mQuery)) {
            stopRunningTask();

            if (mSearchType == SearchType.New) mRecyclerView.setAdapter(null);

            if (mTab == SearchTabsFragment.TAB_PEOPLE) {
                if (mSearchUserRateLimit > 0) {
                    // New restarts at page 1 and Old moves one page on; for example, an Old search
                    // on page 2 requests page 3. Page 1 clears user_cache first, so earlier
                    // results are dropped.
                    mUserPage = mSearchType == SearchType.New ? 1 : mUserPage + 1;

                    if (mUserPage == 1) {
                        GizaHelper.getUserDbInstance(getActivity(),
                                TwitterRest.getLoginUserToken(getActivity())).delete(
                                "user_cache", null, null);
                    }

                    mRunningTask = new SearchUserTask()
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mQuery);
                }
            } else if (mSearchTweetRateLimit > 0) {
                // A new tweet search clears tweet_cache. Older pages keep the cache and add to it,
                // since paging takes the oldest cached id as its starting point.
                if (mSearchType == SearchType.New) {
                    GizaHelper.getUserDbInstance(getActivity(),
                            TwitterRest.getLoginUserToken(getActivity())).delete(
                            "tweet_cache", null, null);
                }
                mRunningTask = new SearchTweetTask()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mQuery);
            }
        }
    }

    /**
     * cancel(true) interrupts the background thread and makes the task run onCancelled instead of
     * onPostExecute.
     */
    private void stopRunningTask() {
        if (mRunningTask != null && mRunningTask.getStatus() == AsyncTask.Status.RUNNING)
            mRunningTask.cancel(true);
    }

    /**
     * Does nothing until SearchUserTask has created the adapter. Each call reloads every cached
     * user.
     */
    private void getUsersFromDb() {
        if (mAccountAdapter != null)
            mAccountAdapter.changeCursor(GizaHelper.getUserDbInstance(getActivity(),
                    TwitterRest.getLoginUserToken(getActivity())).query("user_cache",
                    null, null, null, null, null, null));
    }

    /**
     * Orders by _id descending, newest first, so the cursor's last row holds the oldest cached
     * tweet, which SearchTweetTask uses for paging.
     */
    private void getTweetCache() {
        if (mStatusAdapter != null) {
            mStatusAdapter.changeCursor(GizaHelper.getUserDbInstance(getActivity(),
                    TwitterRest.getLoginUserToken(getActivity())).query("tweet_cache",
                    null, null, null, null, null, "_id DESC"));
        }
    }

    /**
     * Removes the history row the server identifies by saved_id; used when a saved search is
     * deleted.
     */
    private void deleteQueryInDb(long id) {
        GizaHelper.getUserDbInstance(getActivity(),
                TwitterRest.getLoginUserToken(getActivity())).delete("search",
                "saved_id = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Removes the local row by its query text before it is re-inserted with the server's id.
     */
    private void deleteQueryInDb(String query) {
        GizaHelper.getUserDbInstance(getActivity(),
                TwitterRest.getLoginUserToken(getActivity())).delete("search",
                "query = ?",
                new String[]{query});
    }

    /**
     * Reads the account settings, then fetches place trends and stores them. A TwitterException
     * cancels the task, so nothing is stored and the update time is not changed.
     */
    private class GetTrendTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Twitter twitter = TwitterRest.getInstance(getActivity());
            try {
                AccountSettings accountSetting = twitter.getAccountSettings();

                if (!isCancelled()) {
                    // The place chosen in Discover decides which trends are fetched, as it does
                    // there, since both share the trend table; else the account's first location.
                    int woeId = mTrendShared.getInt(DiscoverFragment.LAST_WOEID, 0);
                    // 0 means Discover has stored no place.
                    if (woeId == 0) woeId = getTrendsWoeid(accountSetting);
                    Trends trends = twitter.getPlaceTrends(woeId);

                    saveTrends(trends);
                }
            } catch (TwitterException e) {
                cancel(true);
            }
            return null;
        }

        /**
         * Clears the table outside the transaction, then writes every trend name in one
         * transaction. The update time is written even when the result is null.
         */
        private void saveTrends(Trends result) {
            if (result != null) {
                GizaHelper.getUserDbInstance(getActivity(),
                        TwitterRest.getLoginUserToken(getActivity())).delete(
                        "trend", null, null);

                Trend[] trends = result.getTrends();
                SQLiteDatabase database = GizaHelper.getUserDbInstance(getActivity(),
                        TwitterRest.getLoginUserToken(getActivity()));
                database.beginTransaction();
                try {
                    for (Trend trend : trends) {
                        ContentValues values = TwitterDbHelper.mapTrend(trend.getName());

                        database.replaceOrThrow("trend", null, values);
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }

            SharedPreferences.Editor editor = mTrendShared.edit();
            editor.putLong("trend_update_time", GizaHelper.getTimeNow());
            editor.apply();
        }

        // Falls back to worldwide (WOEID 1) when the account has no trend location
        private int getTrendsWoeid(AccountSettings accountSetting) {
            Location[] locations;
            int woeId = 1;

            locations = accountSetting.getTrendLocations();

            if (locations.length > 0) {
                // Only the first trend location of the account is used.
                Location location = locations[0];
                woeId = location.getWoeid();
            }

            return woeId;
        }
    }

    /**
     * One task for both directions, chosen by mIsSaved. Creating a search also replaces the local
     * row with the server's query text and id, marking it saved. Errors are logged and the task
     * cancels itself.
     */
    private class SaveOrRemoveSearchTask extends AsyncTask<CharSequence, Void, Void> {

        @Override
        protected Void doInBackground(CharSequence... params) {
            Twitter twitter = TwitterRest.getInstance(getActivity());

            try {
                if (mIsSaved) twitter.destroySavedSearch(mSavedId);
                else {
                    String query = "";
                    if (params[0] != null) {
                        query = params[0].toString();
                    }

                    if (!"".equals(query)) {
                        SavedSearch savedSearch = twitter.createSavedSearch(query);
                        // The local row is removed first because saveSearchKeyword inserts nothing
                        // when the query text already exists.
                        deleteQueryInDb(query);
                        saveSearchKeyword(savedSearch.getQuery(), 1, savedSearch.getId());
                    }
                }
            } catch (TwitterException e) {
                Log.e("Twitter Exception", e.toString());
                cancel(true);
            }

            return null;
        }
    }

    /**
     * Stores every saved search of the account in the "search" table as saved rows. Rows that
     * already exist are skipped.
     */
    private class GetSavedSearchesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The time is stored before the request, so a failed fetch still counts as a fetch.
            // The next refresh then waits 24 hours unless no saved rows exist.
            saveSearchTime();

            Twitter twitter = TwitterRest.getInstance(getActivity());

            try {
                ResponseList<SavedSearch> savedSearchList = twitter.getSavedSearches();

                if (!isCancelled()) {
                    for (SavedSearch savedSearch : savedSearchList) {
                        saveSearchKeyword(savedSearch.getQuery(), 1, savedSearch.getId());
                    }
                }
            } catch (TwitterException e) {
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Reloads the list only in history mode, where the history adapter exists.
            if (mSearchHistoryAdapter != null) getHistory();
        }

        private void saveSearchTime() {
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putLong(LAST_GET_SAVED_SEARCH_TIME, GizaHelper.getTimeNow());
            editor.apply();
        }
    }

    /**
     * Fetches one page of tweets into tweet_cache and returns true when a page was stored; false
     * or cancellation means nothing new to show.
     */
    private class SearchTweetTask extends AsyncTask<CharSequence, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            mIsSearchTweetRunning = true;

            if (mSearchType == SearchType.New) mEmpty.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(CharSequence... params) {
            Twitter twitter = TwitterRest.getInstance(getActivity());

            try {
                String query = "";
                if (params[0] != null) {
                    query = params[0].toString();
                }

                if (!"".equals(query)) {
                    Query searchQuery = new Query(query);
                    searchQuery.setCount(getResources().getInteger(R.integer.max_search_per_page));
                    // Only TAB_TWEETS asks for recent results; any other tweet tab keeps the
                    // library's default result type.
                    if (mTab == SearchTabsFragment.TAB_TWEETS) searchQuery.setResultType(Query.ResultType.recent);

                    // An older page needs more than one item in the adapter and a positive _id on
                    // the last cursor row. Otherwise the task cancels itself, but the search call
                    // still runs and its results are then ignored.
                    if (mSearchType == SearchType.Old) {
                        if (mStatusAdapter != null && mStatusAdapter.getItemCount() > 1) {
                            Cursor cursor = mStatusAdapter.getCursor();
                            if (cursor.moveToLast()) {
                                long maxId = cursor.getLong(
                                        cursor.getColumnIndex("_id"));
                                // The oldest cached id becomes max_id. Because the API's max_id
                                // includes that id, the oldest tweet comes back again and is
                                // written with replace.
                                if (maxId > 0) searchQuery.setMaxId(maxId);
                                else cancel(true);
                            }
                        } else cancel(true);
                    }

                    QueryResult result = twitter.search(searchQuery);
                    List<twitter4j.Status> searches = null;

                    if (!isCancelled()) searches = result.getTweets();

                    if (!isCancelled() && searches != null) {
                        // The remaining call count replaces the limit; when it reaches 0,
                        // startSearch stops starting tweet searches.
                        if (result.getRateLimitStatus() != null)
                            mSearchTweetRateLimit = result.getRateLimitStatus().getRemaining();

                        // A short page marks the end. For example, with min_count 10, a page of 7
                        // tweets stops further paging until newSearch.
                        if (searches.size() < getResources().getInteger(R.integer.min_count))
                            mIsLastTweet = true;

                        // All rows of a page are written in one transaction, which is ended on
                        // the database it began on even when a write fails or the screen has gone.
                        SQLiteDatabase database = GizaHelper.getUserDbInstance(getActivity(),
                                TwitterRest.getLoginUserToken(getActivity()));
                        database.beginTransaction();
                        try {
                            for (twitter4j.Status status : searches) {
                                ContentValues tweetValues = TwitterDbHelper.mapTweetCache(status,
                                        getActivity().getString(R.string.layout_retweeter));

                                database.replaceOrThrow("tweet_cache", null, tweetValues);
                            }
                            database.setTransactionSuccessful();
                        } finally {
                            database.endTransaction();
                        }

                        return true;
                    }
                }
            } catch (TwitterException e) {
                cancel(true);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips all UI work when the fragment is no longer attached. Only a New search
            // attaches the adapter; an older page only swaps in a cursor with the added rows.
            if (isAdded()) {
                if (mStatusAdapter == null)
                    mStatusAdapter = new StatusAdapter(null, "tweet_cache",
                            getActivity(), 0L);

                if (result) {
                    if (mSearchType == SearchType.New)
                        mRecyclerView.setAdapter(mStatusAdapter);
                    getTweetCache();
                }

                // The loading view is hidden and the flag cleared even when nothing was stored, so
                // paging can be tried again.
                mEmpty.setVisibility(View.GONE);
                mIsSearchTweetRunning = false;
            }
        }

        @Override
        protected void onCancelled() {
            // A search cancelled by a newer one leaves the newer one's flag and loading view be.
            if (isAdded() && mRunningTask == this) {
                mEmpty.setVisibility(View.GONE);

                mIsSearchTweetRunning = false;
            }
        }
    }

    /**
     * Searches users by page number, looks up the login user's friendship with each result, and
     * caches users with that state in user_cache.
     */
    private class SearchUserTask extends AsyncTask<CharSequence, Void, Boolean> {
        private ResponseList<Friendship> friendships;

        @Override
        protected void onPreExecute() {
            mIsSearchUserRunning = true;

            if (mSearchType == SearchType.New) mEmpty.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(CharSequence... params) {
            Twitter twitter = TwitterRest.getInstance(getActivity());

            String query = "";
            if (params[0] != null) {
                query = params[0].toString();
            }

            try {
                if (!"".equals(query)) {
                    ResponseList<User> listUser = twitter.searchUsers(query, mUserPage);

                    // A single lookup covers all ids of the page, so each cached user can carry
                    // its follow state.
                    if (!isCancelled()) friendships = twitter.lookupFriendships(getUserIds(listUser));

                    if (!isCancelled() && listUser.getRateLimitStatus() != null)
                        mSearchUserRateLimit = listUser.getRateLimitStatus().getRemaining();

                    if (!isCancelled()) {
                        // Fewer users than min_count on a page marks the last page for the people
                        // tab.
                        if (listUser.size() < getResources().getInteger(R.integer.min_count))
                            mIsLastUser = true;

                        SQLiteDatabase database = GizaHelper.getUserDbInstance(getActivity(),
                                TwitterRest.getLoginUserToken(getActivity()));
                        database.beginTransaction();
                        try {
                            for (User user : listUser) {
                                ContentValues values = TwitterDbHelper.mapUserCache(user, friendships);

                                database.replaceOrThrow("user_cache", null, values);
                            }
                            database.setTransactionSuccessful();
                        } finally {
                            database.endTransaction();
                        }

                        return true;
                    }
                }
            } catch (TwitterException e) {
                cancel(true);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (isAdded()) {
                if (result) {
                    if (mAccountAdapter == null)
                        mAccountAdapter = new AccountAdapter(getActivity(), null);

                    // Only the first page attaches the adapter; later pages just reload the
                    // cursor.
                    if (mUserPage == 1) {
                        mRecyclerView.setAdapter(mAccountAdapter);
                    }

                    getUsersFromDb();
                }

                mEmpty.setVisibility(View.GONE);
                mIsSearchUserRunning = false;
            }
        }

        @Override
        protected void onCancelled() {
            // Same rule as the tweet task: only the current task resets the loading view and flag.
            if (isAdded() && mRunningTask == this) {
                mEmpty.setVisibility(View.GONE);

                mIsSearchUserRunning = false;
            }
        }

        /**
         * Copies the user ids in list order into an array for the friendship lookup; an empty page
         * gives an empty array.
         */
        private long[] getUserIds(ResponseList<User> listUser) {
            long[] id = new long[listUser.size()];

            for (int i = 0; i < listUser.size(); i++) {
                id[i] = listUser.get(i).getId();
            }

            return id;
        }
    }

    /**
     * Tells a search whether to start over (New) or load the next page (Old).
     */
    private enum SearchType {
        New, Old
    }

    /**
     * Single callback that takes a search query string.
     */
    public interface OnSearchUserListener {
        void onSearchUser(String query);
    }
}
