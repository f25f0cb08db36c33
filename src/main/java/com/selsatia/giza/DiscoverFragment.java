/*
 * Shows one of two discovery lists, chosen by the tab number in the arguments: trend names for a
 * chosen location, or suggested user categories that open a list of suggested users. Background
 * tasks fetch from Twitter through twitter4j. They write results into per-user SQLite tables
 * ("location", "trend", "user_cache") or into a per-user SharedPreferences file, and the UI thread
 * then re-queries and swaps cursors into the adapters. Local broadcasts move the list between
 * views: a change-location broadcast shows the location list with its search box, and a tab-click
 * broadcast restores the tab's main list. Receivers are registered in onResume and unregistered in
 * onPause, and any running task is cancelled in onStop.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selsatia.giza.adapters.UserAdapter;
import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import twitter4j.AccountSettings;
import twitter4j.Category;
import twitter4j.Friendship;
import twitter4j.Location;
import twitter4j.ResponseList;
import twitter4j.Trend;
import twitter4j.Trends;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * The fragment is the item click listener only for the suggested-user list;
 * GetUserTask.onPostExecute attaches it once that list is shown.
 */
public class DiscoverFragment extends Fragment implements
        AdapterView.OnItemClickListener {

    /**
     * Any other tab value selects the user-category tab, so every check below tests only for this
     * value.
     */
    public static final int TAB_TREND = 0;
    public static final String BROADCAST_CHANGE_LOCATION = "com.selsatia.giza.broadcast.change.location";
    /**
     * Sent after every re-query of the trend table, so other screens can react to a new trend
     * list.
     */
    public static final String BROADCAST_TREND_CHANGED = "com.selsatia.giza.broadcast.trend.changed";
    public static final String TREND_NAME = "trend_name";
    /**
     * An absent value reads as 0, which makes GetTrendTask resolve a location from the account
     * settings instead.
     */
    public static final String LAST_WOEID = "last_woeid";
    public static final String TREND_UPDATE_TIME = "trend_update_time";
    /**
     * Value of the "type" column that the unfiltered location list is limited to.
     */
    public static final String PLACE_COUNTRY = "Country";
    /**
     * Prefix only; onAttach appends the logged-in user's token, so each account gets its own
     * preferences file.
     */
    public static final String SHARED_PREF = "discover_fragment";
    private static final String TAB = "discover_tab";
    /**
     * Holds the set of category slugs; its presence decides whether onCreateView fetches
     * categories or reuses them.
     */
    private static final String USER_CATEGORY_SLUG = "user_category_slug";
    private static final String USER_CATEGORY_TIME = "user_category_time";
    private OnOpenSearchListener mOpenSearchListener;
    private LocationAdapter mLocationAdapter;
    private UserCategoryAdapter mUserCategoryAdapter;
    private TrendAdapter mTrendAdapter;
    private UserAdapter mUserAdapter;
    private BroadcastReceiver mChangeLocationReceiver;
    private BroadcastReceiver mTabClickReceiver;
    private BroadcastReceiver mFollowChangeReceiver;
    /**
     * mTrendRateLimit starts at 15 and is then replaced by the remaining count from each trend
     * response; clickName refuses new location fetches once it reaches 0.
     */
    private int mTab, mTrendRateLimit = 15;
    private ListView mListView;
    private View mEmpty;
    private EditText mSearchView;
    private TextWatcher mTextWatcher;
    /**
     * Task handles are kept so onStop can cancel whichever of them is still running.
     */
    private AsyncTask mLocationTask;
    private AsyncTask mGetTrendTask;
    private AsyncTask mGetCategoryTask;
    private AsyncTask mGetUserTask;
    private SharedPreferences mShared;
    private AdView mAdView;
    private InputMethodManager mInput;

    public DiscoverFragment() {
    }

    /**
     * The tab travels in the arguments bundle, so a recreated fragment gets the same tab back when
     * onAttach reads it.
     */
    public static DiscoverFragment newInstance(int tab) {
        Bundle bundle = new Bundle();
        bundle.putInt(TAB, tab);
        DiscoverFragment fragment = new DiscoverFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null) {
            mTab = getArguments().getInt(TAB);
        }
        mShared = getActivity().getSharedPreferences(SHARED_PREF + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
        mOpenSearchListener = (OnOpenSearchListener) getActivity();
        mInput = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOpenSearchListener = null;
    }

    /**
     * The ad view is destroyed before the fragment goes away, and the scroll listener and text
     * watcher are detached from the views.
     */
    @Override
    public void onDestroy() {
        if (mAdView != null)
            mAdView.destroy();
        super.onDestroy();
        mListView.setOnScrollListener(null);
        if (mSearchView != null)
            mSearchView.removeTextChangedListener(mTextWatcher);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_discover, container, false);
        mListView = (ListView) root.findViewById(R.id.discover_list);
        mEmpty = root.findViewById(android.R.id.empty);

        // The trend adapter starts with no cursor; showTrends fills it from the database or after
        // a fetch.
        if (mTab == TAB_TREND) {
            createSearchView(root);
            mTrendAdapter = new TrendAdapter(getActivity(), null, this);
            mListView.setAdapter(mTrendAdapter);
            showTrends();
        } else {
            // No cached slugs means no category fetch has ever finished for this account, so one
            // is started at once; otherwise showCategory checks how old the cache is.
            if (!mShared.contains(USER_CATEGORY_SLUG))
                mGetCategoryTask = new GetCategoryTask().execute();
            else
                showCategory();
        }

        // Any scroll state change hides the ad. Picasso requests tagged "picasso_tag" are paused
        // while the list flings or is dragged and resumed when it is idle, so images load only
        // once the list settles; the tag must match the one used when those images are requested.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mAdView != null)
                    mAdView.setVisibility(View.GONE);
                Picasso picasso = Picasso.with(getActivity());
                if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL)
                    picasso.pauseTag("picasso_tag");
                else
                    picasso.resumeTag("picasso_tag");
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        showAds(root);
        return root;
    }

    /**
     * Ads load only when the host, cast to MainActivity, asks for them. The listener keeps the ad
     * view hidden when loading fails and shows it once an ad arrives.
     */
    private void showAds(View root) {
        if (getActivity() != null && ((MainActivity) getActivity()).showAds()) {
            mAdView = (AdView) root.findViewById(R.id.adView);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (mAdView != null)
                        mAdView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    if (mAdView != null)
                        mAdView.setVisibility(View.VISIBLE);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Only the trend tab has a search box. Each text change re-queries the location table:
     * non-empty text filters by substring, and empty text returns to the plain country list.
     */
    private void createSearchView(View root) {
        mSearchView = (EditText) root.findViewById(R.id.search);
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The box also restores its text when the screen comes back from the back stack,
                // before any location list was opened; there is nothing to filter then.
                if (mLocationAdapter == null)
                    return;
                // Example: typing "ar" queries for "%ar%", and clearing the box goes back to
                // loadLocationsFromDb(null).
                if (s.length() > 0)
                    loadLocationsFromDb(s.toString());
                else
                    loadLocationsFromDb(null);
            }
        };
        mSearchView.addTextChangedListener(mTextWatcher);
    }

    /**
     * Reuses the location adapter across openings. Its cursor is cleared first so stale rows are
     * not shown while loading. Locations are downloaded only when the table has no rows at all;
     * after that they are always read from the database.
     */
    private void getAllLocations() {
        if (mLocationAdapter == null)
            mLocationAdapter = new LocationAdapter(getActivity(), null, this);
        mLocationAdapter.changeCursor(null);
        mListView.setAdapter(mLocationAdapter);
        // The download runs on the thread pool executor, so it does not wait behind other tasks on
        // AsyncTask's serial executor.
        if (DatabaseUtils.queryNumEntries(GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())), "location") == 0)
            mLocationTask = new LocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            loadLocationsFromDb(null);
    }

    /**
     * With a null query, returns the rows whose type is "Country", sorted by name. Otherwise it
     * returns rows whose country or name contains the text, for example "fra" becomes "%fra%".
     * changeCursor closes the previous cursor, so repeated searches do not leak cursors.
     */
    private void loadLocationsFromDb(String query) {
        Cursor cursor;
        if (query == null) {
            String selection = "type = ?";
            String[] args = new String[]{PLACE_COUNTRY};
            cursor = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).query("location", null, selection, args, null, null, "name");
        } else {
            String like = "%" + query + "%";
            String selection = "country LIKE ? OR name LIKE ?";
            String[] args = new String[]{like, like};
            cursor = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).query("location", null, selection, args, null, null, "name");
        }
        mLocationAdapter.changeCursor(cursor);
        mLocationAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mTab was set in onAttach, which runs before onCreate, so only the receivers this tab
        // needs are created; onResume and onPause register exactly the same set.
        if (mTab == TAB_TREND) {
            // Switches the list to the location picker and shows the search box for filtering it.
            mChangeLocationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    getAllLocations();
                    mSearchView.setVisibility(View.VISIBLE);
                }
            };
            // Tapping the trend tab again leaves the location picker: it reloads the stored
            // trends, restores their adapter and hides the search box.
            mTabClickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    queryTrendsFromDb();
                    mListView.setAdapter(mTrendAdapter);
                    mSearchView.setVisibility(View.GONE);
                }
            };
        } else {
            // When a follow status changes elsewhere, re-reading user_cache refreshes the rows,
            // provided the user list has been built.
            mFollowChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    getUserCache();
                }
            };
            // Tapping the user tab again returns from a user list to the categories, building the
            // adapter from cached slugs if it was never made.
            mTabClickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (mUserCategoryAdapter != null)
                        mListView.setAdapter(mUserCategoryAdapter);
                    else
                        createCategoryAdapter();
                }
            };
        }
        // Without this, onCreateOptionsMenu is not called for the fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides these actions while a discovery tab is showing.
        hideMenuItem(menu, R.id.action_delete_account);
        hideMenuItem(menu, R.id.action_list_save);
        hideMenuItem(menu, R.id.action_list_delete);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * findItem returns null when the menu has no such item, so missing ids are ignored.
     */
    private void hideMenuItem(Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        if (item != null)
            item.setVisible(false);
    }

    /**
     * Registration mirrors onCreate: the trend tab listens for location changes and trend-tab
     * clicks, and the other tab listens for user-tab clicks and follow changes. onPause must
     * unregister the same pair.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            if (mTab == TAB_TREND) {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mChangeLocationReceiver,
                        new IntentFilter(BROADCAST_CHANGE_LOCATION));
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTabClickReceiver,
                        new IntentFilter(DiscoverTabsFragment.BROADCAST_TREND_TAB_CLICKED));
            } else {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTabClickReceiver,
                        new IntentFilter(DiscoverTabsFragment.BROADCAST_USER_TAB_CLICKED));
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFollowChangeReceiver,
                        new IntentFilter("com.selsatia.giza.broadcast.follow.status.change"));
            }
        }
        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            if (mTab == TAB_TREND)
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mChangeLocationReceiver);
            else
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFollowChangeReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTabClickReceiver);
        }
        if (mAdView != null)
            mAdView.pause();
    }

    /**
     * Only tasks still in RUNNING state are cancelled. cancel(true) interrupts the background
     * thread and makes onCancelled run instead of onPostExecute; the handle is then cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mGetTrendTask != null && mGetTrendTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetTrendTask.cancel(true);
            mGetTrendTask = null;
        }
        if (mGetCategoryTask != null && mGetCategoryTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetCategoryTask.cancel(true);
            mGetCategoryTask = null;
        }
        if (mGetUserTask != null && mGetUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetUserTask.cancel(true);
            mGetUserTask = null;
        }
        if (mLocationTask != null && mLocationTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLocationTask.cancel(true);
            mLocationTask = null;
        }
    }

    /**
     * Cached categories are reused for one hour. A stored time of 0 means none was recorded.
     * Example: a fetch 30 minutes ago builds the adapter from preferences, while one 61 minutes
     * ago starts a new fetch.
     */
    private void showCategory() {
        long lastTime = mShared.getLong(USER_CATEGORY_TIME, 0);
        if (lastTime == 0)
            mGetCategoryTask = new GetCategoryTask().execute();
        else {
            long pass = GizaHelper.getTimeNow() - lastTime;
            long oneHour = TimeUnit.HOURS.toMillis(1);
            if (pass > oneHour)
                mGetCategoryTask = new GetCategoryTask().execute();
            else
                createCategoryAdapter();
        }
    }

    /**
     * Stored trends are reused for five minutes. Example: a last update 3 minutes ago just
     * re-queries the table, while 6 minutes ago refetches. The refetch uses the last stored
     * location, or 0 when none was chosen, which the task resolves in the background.
     */
    private void showTrends() {
        long lastTime = mShared.getLong(TREND_UPDATE_TIME, 0);
        int woeid = mShared.getInt(LAST_WOEID, 0);
        if (lastTime == 0)
            mGetTrendTask = new GetTrendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, woeid);
        else {
            long pass = GizaHelper.getTimeNow() - lastTime;
            long fiveMin = TimeUnit.MINUTES.toMillis(5);
            if (pass > fiveMin)
                mGetTrendTask = new GetTrendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, woeid);
            else
                queryTrendsFromDb();
        }
    }

    /**
     * Called from GetTrendTask's background thread; apply() writes the change asynchronously.
     */
    private void saveTrendName(String name) {
        SharedPreferences.Editor editor = mShared.edit();
        editor.putString(TREND_NAME, name);
        editor.apply();
    }

    /**
     * Reads every row of the trend table with no sort order given. GetTrendTask.saveTrends empties
     * the table before each insert, so the rows belong to the last location fetched.
     */
    private void queryTrendsFromDb() {
        Cursor cursor = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).query("trend", null, null, null, null, null, null);
        mTrendAdapter.changeCursor(cursor);
        mTrendAdapter.notifyDataSetChanged();
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(BROADCAST_TREND_CHANGED));
    }

    /**
     * Called when a location row is tapped. While the remaining rate limit is above 0, it empties
     * the trend list, hides the search box and keyboard, stores the chosen name and location id,
     * and fetches trends for that id. Otherwise it only shows a rate-limit toast.
     */
    protected void clickName(int woeid, String name) {
        if (mTrendRateLimit > 0) {
            mTrendAdapter.changeCursor(null);
            mListView.setAdapter(mTrendAdapter);
            mSearchView.setVisibility(View.GONE);
            if (mInput != null && mSearchView != null)
                mInput.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            SharedPreferences.Editor editor = mShared.edit();
            editor.putString(TREND_NAME, name);
            editor.putInt(LAST_WOEID, woeid);
            editor.apply();
            mGetTrendTask = new GetTrendTask().execute(woeid);
        } else
            GizaHelper.makeToast(R.string.toast_rate_limit, getActivity(), R.color.bg_red);
    }

    /**
     * Does nothing when no slugs are cached. The slugs come from a HashSet, so the order of the
     * list is not fixed between fetches.
     */
    private void createCategoryAdapter() {
        Set<String> slugs = mShared.getStringSet(USER_CATEGORY_SLUG, null);
        if (slugs != null) {
            ArrayList<String> nameList = new ArrayList<>();
            nameList.addAll(slugs);
            //noinspection ConstantConditions
            mUserCategoryAdapter = new UserCategoryAdapter(getActivity(), R.layout.row_discover, nameList, this);
            mListView.setAdapter(mUserCategoryAdapter);
        }
    }

    /**
     * Clears the list and wipes user_cache before the fetch, so the table only ever holds users of
     * the most recently chosen category.
     */
    protected void clickDiscover(String slug) {
        mListView.setAdapter(null);
        GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).delete("user_cache", null, null);
        mGetUserTask = new GetUserTask().execute(slug);
    }

    /**
     * Does nothing until the first GetUserTask has created the user adapter.
     */
    private void getUserCache() {
        if (mUserAdapter != null) {
            mUserAdapter.changeCursor(GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).query("user_cache", null, null, null, null, null, null));
            mUserAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The clicked row's cursor is already moved to that position, so its cache_user_id is the
     * tapped user; the id goes out as a local broadcast.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
        Intent intent = new Intent("com.selsatia.giza.broadcast.show.user");
        intent.putExtra("show_user_id", cursor.getLong(cursor.getColumnIndex("cache_user_id")));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * The host activity implements this; trend rows call it with the tapped trend name.
     */
    public interface OnOpenSearchListener {
        void onOpenSearch(String name);
    }

    /**
     * Fills the location table from the list of places that have trends. getAllLocations starts it
     * only when that table is empty.
     */
    class LocationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            mEmpty.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Twitter twitter = TwitterRest.getInstance(getActivity());
            try {
                ResponseList<Location> locations = twitter.getAvailableTrends();
                // When the response is empty or the task was cancelled, nothing is written, and
                // the location list stays empty.
                if (!isCancelled() && locations.size() > 0) {
                    // A single transaction wraps all inserts, so they commit together.
                    // replaceOrThrow overwrites any row with the same key.
                    GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).beginTransaction();
                    for (Location location : locations) {
                        ContentValues values = TwitterDbHelper.mapLocation(location);
                        GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).replaceOrThrow("location", null, values);
                    }
                    GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).setTransactionSuccessful();
                    GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).endTransaction();
                }
            } catch (TwitterException e) {
                // Cancelling on error makes onCancelled hide the empty view instead of
                // onPostExecute running.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the request ran; isAdded guards the view
            // work.
            if (isAdded()) {
                mEmpty.setVisibility(View.GONE);
                loadLocationsFromDb(null);
            }
        }

        @Override
        protected void onCancelled() {
            mEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches trends for the location id passed as the only parameter and stores them in the trend
     * table.
     */
    private class GetTrendTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {
            mEmpty.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            int woeid = params[0];
            Twitter twitter = TwitterRest.getInstance(getActivity());
            try {
                // An id of 0 means no location was stored; getTrendsWoeid picks one from the
                // account settings.
                if (woeid == 0) {
                    AccountSettings settings = twitter.getAccountSettings();
                    if (!isCancelled()) {
                        woeid = getTrendsWoeid(settings);
                    }
                }
                Trends trends = twitter.getPlaceTrends(woeid);
                if (!isCancelled()) {
                    // The rate limit status can be null, and the counter changes only when it is
                    // present. It is written here off the UI thread and read by clickName.
                    if (trends.getRateLimitStatus() != null)
                        mTrendRateLimit = trends.getRateLimitStatus().getRemaining();
                    saveTrends(trends);
                }
            } catch (TwitterException twe) {
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Re-querying also sends BROADCAST_TREND_CHANGED, so listeners see the new list.
            if (isAdded()) {
                queryTrendsFromDb();
                mEmpty.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {
            if (isAdded())
                mEmpty.setVisibility(View.GONE);
        }

        /**
         * Deletes all stored trends, then inserts the new ones in one transaction. The update time
         * is written even when the result is null, which restarts the five-minute window in
         * showTrends.
         */
        private void saveTrends(Trends result) {
            if (result != null) {
                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).delete("trend", null, null);
                Trend[] trends = result.getTrends();
                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).beginTransaction();
                for (Trend trend : trends) {
                    ContentValues values = TwitterDbHelper.mapTrend(trend.getName());
                    GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).replaceOrThrow("trend", null, values);
                }
                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).setTransactionSuccessful();
                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).endTransaction();
            }
            SharedPreferences.Editor editor = mShared.edit();
            editor.putLong(TREND_UPDATE_TIME, GizaHelper.getTimeNow());
            editor.apply();
        }

        /**
         * Uses the first trend location from the account settings and saves its name. With none,
         * it saves "Worldwide" and returns 1.
         */
        private int getTrendsWoeid(AccountSettings settings) {
            int woeid;
            if (settings.getTrendLocations().length > 0) {
                Location location = settings.getTrendLocations()[0];
                saveTrendName(location.getName());
                woeid = location.getWoeid();
            } else {
                saveTrendName("Worldwide");
                woeid = 1;
            }
            return woeid;
        }
    }

    /**
     * Holds the fragment weakly, so the adapter and its row listeners do not keep a destroyed
     * fragment alive.
     */
    private static class TrendAdapter extends CursorAdapter {
        private final WeakReference<DiscoverFragment> weakFragment;

        /**
         * Recommended constructor.
         *
         * @param context The context
         * @param c       The cursor from which to get the data. The cursor can be null.
         */
        public TrendAdapter(Context context, Cursor c, DiscoverFragment fragment) {
            super(context, c, 0);
            weakFragment = new WeakReference<>(fragment);
        }

        /**
         * One click listener is made per inflated row and kept in the row's tag under the
         * TextView's resource id. bindView then only updates its name, so recycled rows do not
         * need new listeners.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View root = LayoutInflater.from(context).inflate(R.layout.row_discover, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) root.findViewById(R.id.discover_name);

            NameClickListener nameClickListener = new NameClickListener();
            viewHolder.name.setOnClickListener(nameClickListener);
            root.setTag(viewHolder.name.getId(), nameClickListener);

            root.setTag(viewHolder);
            return root;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            String name = cursor.getString(cursor.getColumnIndex("name"));
            viewHolder.name.setText(name);

            // Fetches the listener stored by newView under the same key.
            NameClickListener nameClickListener = (NameClickListener) view.getTag(viewHolder.name.getId());
            nameClickListener.setName(name, weakFragment);
        }

        private static class NameClickListener implements View.OnClickListener {
            private String name;
            private WeakReference<DiscoverFragment> weakFragment;

            public void setName(String name, WeakReference<DiscoverFragment> weakFragment) {
                this.name = name;
                this.weakFragment = weakFragment;
            }

            /**
             * Asks the host activity to open a search for this trend's name, unless the fragment
             * has already been collected.
             */
            @Override
            public void onClick(View view) {
                DiscoverFragment fragment = weakFragment.get();
                if (fragment != null)
                    fragment.mOpenSearchListener.onOpenSearch(name);
            }
        }
    }

    /**
     * Same per-row listener pattern as TrendAdapter, but a tap chooses a location and calls
     * clickName with its id and name.
     */
    private static class LocationAdapter extends CursorAdapter {
        private final WeakReference<DiscoverFragment> weakFragment;

        public LocationAdapter(Context context, Cursor c, DiscoverFragment fragment) {
            super(context, c, 0);
            weakFragment = new WeakReference<>(fragment);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View root = LayoutInflater.from(context).inflate(R.layout.row_discover, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) root.findViewById(R.id.discover_name);

            NameClickListener nameClickListener = new NameClickListener();
            viewHolder.name.setOnClickListener(nameClickListener);
            root.setTag(viewHolder.name.getId(), nameClickListener);

            root.setTag(viewHolder);
            return root;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            String name = cursor.getString(cursor.getColumnIndex("name"));
            viewHolder.name.setText(name);

            NameClickListener nameClickListener = (NameClickListener) view.getTag(viewHolder.name.getId());
            // The location table's _id column holds the location id passed on to the trend fetch.
            int woeid = cursor.getInt(cursor.getColumnIndex("_id"));
            nameClickListener.setName(woeid, name, weakFragment);
        }

        private static class NameClickListener implements View.OnClickListener {
            private String name;
            private WeakReference<DiscoverFragment> weakFragment;
            private int woeid;

            public void setName(int woeid, String name, WeakReference<DiscoverFragment> weakFragment) {
                this.woeid = woeid;
                this.name = name;
                this.weakFragment = weakFragment;
            }

            @Override
            public void onClick(View view) {
                DiscoverFragment fragment = weakFragment.get();
                if (fragment != null)
                    fragment.clickName(woeid, name);
            }
        }
    }

    /**
     * Fetches the suggested users for a slug, then their friendship status with the account. It
     * writes both into user_cache through mapUserCache and returns true only when the rows were
     * written.
     */
    private class GetUserTask extends AsyncTask<String, Void, Boolean> {

        ResponseList<Friendship> friendships;

        @Override
        protected void onPreExecute() {
            mEmpty.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String slug = params[0];
            Twitter twitter = TwitterRest.getInstance(getActivity());
            try {
                ResponseList<User> users = twitter.getUserSuggestions(slug);
                // getIds keeps the users' order, so the friendship list covers exactly the
                // suggested users.
                if (!isCancelled())
                    friendships = twitter.lookupFriendships(getIds(users));
                if (!isCancelled()) {
                    GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).beginTransaction();
                    for (User user : users) {
                        ContentValues values = TwitterDbHelper.mapUserCache(user, friendships);
                        GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).replaceOrThrow("user_cache", null, values);
                    }
                    GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).setTransactionSuccessful();
                    GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).endTransaction();
                    return true;
                }
            } catch (TwitterException twe) {
                cancel(true);
            }
            // Reached on cancellation or on a Twitter error.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The adapter is created on first use. Only a successful fetch switches the list to
            // users and attaches the item click listener; the re-query runs in both cases.
            if (isAdded()) {
                if (mUserAdapter == null)
                    mUserAdapter = new UserAdapter(getActivity(), null);
                if (result) {
                    mListView.setAdapter(mUserAdapter);
                    mListView.setOnItemClickListener(DiscoverFragment.this);
                }
                getUserCache();
                mEmpty.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {
            if (isAdded())
                mEmpty.setVisibility(View.GONE);
        }

        /**
         * Builds an id array the same length and order as the user list, for the friendship
         * lookup.
         */
        private long[] getIds(ResponseList<User> users) {
            long[] ids = new long[users.size()];
            for (int i = 0; i < users.size(); i++) {
                ids[i] = users.get(i).getId();
            }
            return ids;
        }
    }

    /**
     * Each row shows a category slug. getView sets a new click listener that captures that row's
     * slug, replacing the old one on a recycled view.
     */
    private static class UserCategoryAdapter extends ArrayAdapter<String> {
        private final WeakReference<DiscoverFragment> weakFragment;

        public UserCategoryAdapter(Context context, int resource, ArrayList<String> objects, DiscoverFragment fragment) {
            super(context, resource, objects);
            weakFragment = new WeakReference<>(fragment);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String name = getItem(position);

            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_discover, parent, false);

            TextView textView = (TextView) convertView.findViewById(R.id.discover_name);
            textView.setText(name);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DiscoverFragment fragment = weakFragment.get();
                    if (fragment != null)
                        fragment.clickDiscover(name);
                }
            });
            return convertView;
        }
    }

    /**
     * Caches the row's TextView in the view tag, so bindView skips findViewById.
     */
    static class ViewHolder {
        TextView name;
    }

    /**
     * Fetches the suggested user categories, stores their slugs and the fetch time, then builds
     * the category list.
     */
    private class GetCategoryTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            mEmpty.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Twitter twitter = TwitterRest.getInstance(getActivity());
            try {
                ResponseList<Category> categories = twitter.getSuggestedUserCategories();
                if (!isCancelled())
                    saveUserCategory(categories);
            } catch (TwitterException twe) {
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                createCategoryAdapter();
                mEmpty.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {
            if (isAdded())
                mEmpty.setVisibility(View.GONE);
        }

        /**
         * The HashSet drops duplicate slugs. The stored time drives the one-hour reuse check in
         * showCategory.
         */
        private void saveUserCategory(ResponseList<Category> categories) {
            Set<String> slugs = new HashSet<>();
            for (Category category : categories) {
                slugs.add(category.getSlug());
            }
            SharedPreferences.Editor editor = mShared.edit();
            editor.putStringSet(USER_CATEGORY_SLUG, slugs);
            editor.putLong(USER_CATEGORY_TIME, GizaHelper.getTimeNow());
            editor.apply();
        }
    }
}
