/*
 * Builds a two-tab search screen, tweets and people, whose query box sits in the action bar, and
 * keeps a per-login search history, saved-search state and suggestion list in a local SQLite
 * database. A submitted query is stored in the "search" table. Its saved state is read back to
 * title the save menu item, and the query is broadcast locally under
 * SearchFragment.BROADCAST_NEW_QUERY so the pages can rerun it. Typing two or more characters
 * starts a background task that rebuilds the "search_cache" table from history, trends and users,
 * then hands the resulting cursor to SuggestionAdapter. The save menu item and the remove button
 * on suggestion rows both run SaveOrRemoveSearchTask, which creates or destroys a saved search
 * through the Twitter API using the shared mIsSaved and mSavedId fields.
 */
package com.selsatia.giza;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

import twitter4j.SavedSearch;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class SearchTabsFragment extends Fragment {

    /**
     * Key used for the fragment argument, for the extra of the incoming BROADCAST_QUERY, and for
     * the extra of the outgoing new-query broadcast.
     */
    public static final String QUERY = "query";
    /**
     * Page positions, also passed to SearchFragment.getInstance as the kind of page to build;
     * PagerAdapter.getCount returns 2 to match them.
     */
    public static final int TAB_TWEETS = 0;
    public static final int TAB_PEOPLE = 1;

    /**
     * Incoming action, handled by mNewQueryReceiver only between onResume and onPause; it differs
     * from SearchFragment.BROADCAST_NEW_QUERY, which this fragment sends.
     */
    public static final String BROADCAST_QUERY = "com.selsatia.giza.broadcast.query";

    /**
     * Replaced from the arguments in onCreateView and handed to the pager adapter as each page's
     * starting query; later searches reach the pages by broadcast, not through this field.
     */
    private String mQuery = "";
    /**
     * Last query that startSearch actually ran; it stays null until the first non-empty search,
     * and that null decides which branch initActionBar takes.
     */
    private CharSequence mLastQuery;
    /**
     * Whether the current query is saved on the server, and under which remote id; written by
     * checkIsSaved, removeSavedSearch, the save task's background thread and its onPostExecute.
     */
    private boolean mIsSaved;
    private long mSavedId;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private SuggestionAdapter mSuggestionAdapter;
    private TabLayout.TabLayoutOnPageChangeListener mTabPageChangeListener;
    /**
     * Kept so onStop can cancel a request that is still running.
     */
    private AsyncTask mSaveOrRemoveSearchTask;
    /**
     * Kept so each new keystroke can cancel the previous, still-running suggestion lookup.
     */
    private AsyncTask mRunningSuggestionTask;
    private BroadcastReceiver mNewQueryReceiver;
    /**
     * Screen name of the logged-in user, excluded from user suggestions; "" when the preference is
     * unset.
     */
    private String mScreenName;

    private MenuItem mSaveSearchItem;
    /**
     * Public because QueryClickListener and the query receiver use it; it is only assigned in
     * initActionBar, so it stays null until a resume that finds an action bar.
     */
    public SearchView mSearchView;
    private ActionBar mActionBar;
    private InputMethodManager mInput;
    private SearchFragment.OnSearchUserListener mSearchUserListener;

    private boolean mDarkTheme;
    /**
     * Tab label currently drawn white, so the next selection can reset it to the normal tab
     * colour.
     */
    private TextView mLastSelectedTab;

    /**
     * The query is stored under QUERY; it is read in onCreateView for the pages and again on the
     * first initActionBar for the search box.
     */
    public static SearchTabsFragment getInstance(String query) {
        Bundle args = new Bundle();
        args.putString(QUERY, query);
        SearchTabsFragment fragment = new SearchTabsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // These casts require the host to be an AppCompatActivity that also implements
        // SearchFragment.OnSearchUserListener; any other host throws ClassCastException here.
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        mInput = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mDarkTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("dark_theme", false);
        mSearchUserListener = (SearchFragment.OnSearchUserListener) getActivity();
        //获得登陆用户的screen name, 这个搜索和用户关联
        mScreenName = getActivity().getSharedPreferences("main_activity" + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE)
                .getString("screen_name", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are read here rather than in onCreate, so a recreated view picks up the
        // same query again.
        View rootView = inflater.inflate(R.layout.fragment_search_tabs, container, false);

        if (getArguments() != null) {
            mQuery = getArguments().getString(QUERY);
        }

        // Initialize the ViewPager and set an adapter
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // Tab titles come from string resources, and the adapter's getPageTitle hands them back by
        // position.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager(),
                getString(R.string.layout_all_tweet), getString(R.string.layout_people),
                mQuery, getActivity());
        mViewPager.setAdapter(mPagerAdapter);

        mTabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        mTabLayout.setTabsFromPagerAdapter(mPagerAdapter);

        // Tapping a tab moves the pager and recolours the label. Swipes travel the other way,
        // through mTabPageChangeListener, which selects the tab and so ends up in this same
        // callback.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                mViewPager.setCurrentItem(position);
                changeTabTextColor(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        mTabPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(mTabLayout);
        mViewPager.addOnPageChangeListener(mTabPageChangeListener);

        // Custom tab views replace the default ones. The adapter caches them, so
        // changeTabTextColor later finds the very TextView instances shown here.
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(mPagerAdapter.getCustomTabView(i));
            }
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu would never run, and mSaveSearchItem would stay
        // null.
        setHasOptionsMenu(true);

        //收到广播之后, 设置最新的查询关键字, 然后再开始重新查询
        mNewQueryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String query = intent.getStringExtra(QUERY);
                if (!"".equals(query)) {
                    mSearchView.setQuery(query, true);
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getActivity() != null){
            // Paired with the registration in onResume, so queries are only accepted while the
            // fragment is in the foreground.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mNewQueryReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no action bar, none of the search box setup runs and mSearchView stays null.
        if (mActionBar != null) {
            initActionBar();
            // A fresh adapter with no cursor is attached on every resume; suggestions reappear
            // only after the next lookup finishes.
            setSuggestionAdapter();
            setQueryChangeListener();
        }
        // The tab of the page the pager shows is highlighted on every resume.
        changeTabTextColor(mViewPager.getCurrentItem());
        // Registered after initActionBar, because the receiver calls setQuery on mSearchView.
        if(getActivity() != null)
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    mNewQueryReceiver,
                    new IntentFilter(BROADCAST_QUERY)
            );
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a task still in RUNNING is cancelled; AsyncTask then skips onPostExecute, so the
        // menu title and mIsSaved keep their old values.
        if (mSaveOrRemoveSearchTask != null && mSaveOrRemoveSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSaveOrRemoveSearchTask.cancel(true);
            mSaveOrRemoveSearchTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching both listeners in onDestroy keeps the tab layout and pager from calling back
        // into a destroyed fragment.
        mTabLayout.setOnTabSelectedListener(null);
        mViewPager.removeOnPageChangeListener(mTabPageChangeListener);
    }

    /**
     * Resets the previous label to R.color.text_tab and draws the new one white, using the
     * getColor overload chosen by GizaHelper.isM. Example: swiping from page 0 to page 1 resets
     * the "tweets" label, whitens the "people" label and stores it in mLastSelectedTab. Positions
     * at or above getCount are ignored, which keeps getCustomTabView inside its two-slot array.
     */
    private void changeTabTextColor(int position) {
        if (mLastSelectedTab != null) {
            if (GizaHelper.isM()) {
                mLastSelectedTab.setTextColor(getResources().getColor(R.color.text_tab, null));
            } else {
                mLastSelectedTab.setTextColor(getResources().getColor(R.color.text_tab));
            }
        }
        if (mPagerAdapter != null && position < mPagerAdapter.getCount()) {
            View tab = mPagerAdapter.getCustomTabView(position);
            if (tab != null) {
                //更改选中Tab文字的颜色 请通过findViewById搜索R.id.tab_text
                TextView tv = (TextView) tab.findViewById(R.id.tab_text);
                if (tv != null) {
                    if (GizaHelper.isM()) {
                        tv.setTextColor(getResources().getColor(android.R.color.white, null));
                    } else {
                        tv.setTextColor(getResources().getColor(android.R.color.white));
                    }

                    mLastSelectedTab = tv;
                }

            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The shared search menu resource also carries items for other screens; those are hidden
        // here, and the save item is kept so its title can be flipped later.
        inflater.inflate(R.menu.search, menu);
        mSaveSearchItem = menu.findItem(R.id.action_save_search);
        //隐藏不需要的
        GizaHelper.hideMenuItem(menu, R.id.action_search);
        GizaHelper.hideMenuItem(menu, R.id.action_delete_account);
        GizaHelper.hideMenuItem(menu, R.id.action_change_location);
        GizaHelper.hideMenuItem(menu, R.id.action_list_create);
        GizaHelper.hideMenuItem(menu, R.id.action_list_edit);
        GizaHelper.hideMenuItem(menu, R.id.action_list_reorder);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For a saved query, the local row is deleted by its remote id first, and the task then
        // destroys the search on the server. Otherwise the task creates it. The title flips in
        // onPostExecute.
        boolean bResult = true;
        switch (item.getItemId()) {
            case R.id.action_save_search:
                if (mIsSaved) {
                    deleteQueryInDb(mSavedId);
                }
                mSaveOrRemoveSearchTask = new SaveOrRemoveSearchTask().execute(mSearchView.getQuery());

                break;
            default:
                bResult = super.onOptionsItemSelected(item);
        }
        return bResult;
    }

    /**
     * Deletes history rows by the remote id stored in saved_id.
     */
    private void deleteQueryInDb(long id) {
        GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).delete(
                "search",
                "saved_id = ?",
                new String[]{String.valueOf(id)}
        );
    }

    /**
     * Deletes by query text. The save task calls this before inserting the saved version, so the
     * query keeps a single row.
     */
    private void deleteQueryInDb(String query) {
        GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).delete(
                "search",
                "query = ?",
                new String[]{query}
        );
    }

    private void setQueryChangeListener() {
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submit is ignored and returns true, so the SearchView's default submit
                // handling is skipped either way.
                if (query.length() > 0) {
                    // save key word into db.
                    saveSearchKeyword(query, 0, 0);
                    checkIsSaved(query);
                    startSearch();
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // cancel(true) on a running lookup makes AsyncTask call onCancelled instead of
                // onPostExecute, and that closes the cursor the lookup built.
                if (mRunningSuggestionTask != null && mRunningSuggestionTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mRunningSuggestionTask.cancel(true);
                }
                // Example: typing "a" starts nothing and the old list stays; "ab" starts a lookup
                // for "ab".
                if (newText.length() > 1) {//至少两个字符再去查询数据库
                    mRunningSuggestionTask = new SearchSuggestionTask().execute(newText);
                }
                return true;
            }
        });
    }

    /**
     * The keyboard is hidden even for an empty query; only a non-empty query is remembered and
     * broadcast to the pages.
     */
    private void startSearch() {
        hideKeyboard();
        if (mSearchView.getQuery() != null && mSearchView.getQuery().length() > 0) {
            mLastQuery = mSearchView.getQuery();
            mSearchView.clearFocus();

            //发送自定义广播 搜索词改变了
            Intent intent = new Intent(SearchFragment.BROADCAST_NEW_QUERY);
            intent.putExtra(QUERY, mLastQuery.toString());
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    /**
     * Needs a focused view for its window token; without one it does nothing. QueryClickListener
     * also calls it before opening a user.
     */
    public void hideKeyboard() {
        if (getActivity().getCurrentFocus() != null && mInput != null) {
            mInput.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * The adapter starts with no cursor and receives one from SearchSuggestionTask. It holds this
     * fragment weakly so row click listeners can call back into it.
     */
    private void setSuggestionAdapter() {
        mSuggestionAdapter = new SuggestionAdapter(getActivity(), null, 0, mDarkTheme, this);
        mSearchView.setSuggestionsAdapter(mSuggestionAdapter);
    }

    /**
     * Runs on every resume: it reinstalls the custom action bar layout, looks up a fresh
     * SearchView, and clears the title so only the search box shows.
     */
    private void initActionBar() {
        mActionBar.setTitle("");
        mActionBar.setSubtitle("");
        mActionBar.setCustomView(R.layout.search);
        mActionBar.setDisplayShowCustomEnabled(true);
        mSearchView = (SearchView) mActionBar.getCustomView().findViewById(R.id.search);
        removeSearchIcon();

        // After a search has run, the text is restored without submitting and the save state is
        // refreshed. On the first resume, the query from the arguments is submitted instead,
        // through the submit listener, so it is kept in the history and its save state is read.
        if (mLastQuery != null) {
            mSearchView.setQuery(mLastQuery, false);
            checkIsSaved(mLastQuery.toString());
        } else if (getArguments() != null) {
            // The listener is attached here, before the submitting setQuery, because onResume only
            // attaches it after initActionBar returns.
            setQueryChangeListener();
            mSearchView.setQuery(getArguments().getString(QUERY), true);
        }
    }

    private void removeSearchIcon() {
        // Looks up the platform's internal magnifier view by resource name and shrinks it to 0x0
        // rather than removing it; if no such view is found, nothing changes.
        int id = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView icon = (ImageView) mSearchView.findViewById(id);
        if (icon != null) {
            icon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }
    }

    /**
     * Forcing mIsSaved to true with the row's id makes the task take its destroy branch for
     * exactly this id. The suggestion list is emptied and the local row deleted before the request
     * is sent.
     */
    public void removeSavedSearch(long id) {
        mIsSaved = true;
        mSavedId = id;
        mSuggestionAdapter.changeCursor(null);
        // remove keyword from db.
        deleteQueryInDb(id);
        mSaveOrRemoveSearchTask = new SaveOrRemoveSearchTask().execute(mSearchView.getQuery());
    }

    /**
     * doInBackground returns false after a destroy and true after a create. An empty query or a
     * TwitterException also yields false, and the cancel in the catch block means onPostExecute is
     * skipped in that case.
     */
    private class SaveOrRemoveSearchTask extends AsyncTask<CharSequence, Void, Boolean> {
        String query = "";

        @Override
        protected Boolean doInBackground(CharSequence... params) {
            Twitter twitter = TwitterRest.getInstance(getActivity());
            try {
                if (mIsSaved) {
                    twitter.destroySavedSearch(mSavedId);
                    return false;
                } else {
                    // A null query becomes "", which skips the create branch.
                    query = params[0] != null ? params[0].toString() : "";
                    if (!"".equals(query)) {
                        SavedSearch savedSearch = twitter.createSavedSearch(query);
                        //在数据库中设置上is_saved和savedId用于和远端绑定
                        deleteQueryInDb(query);
                        saveSearchKeyword(savedSearch.getQuery(), 1, savedSearch.getId());
                        // Written from the background thread; onPostExecute then sets mIsSaved to
                        // true, so the next tap destroys this id.
                        mSavedId = savedSearch.getId();
                        return true;
                    }
                }
            } catch (TwitterException e) {
                cancel(true);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            // If the fragment was detached while the request ran, neither the field nor the menu
            // title is touched.
            if (isAdded()) {
                // The next tap on the item undoes this one.
                mIsSaved = saved;
                if (mSaveSearchItem != null) {
                    mSaveSearchItem.setTitle(saved ? R.string.search_remove : R.string.search_save);
                }
            }
        }
    }

    /**
     * 从数据库中检查是否已经保存
     */
    private void checkIsSaved(String query) {
        // Only the first matching row is read. With no match, mIsSaved, mSavedId and the menu
        // title keep their previous values.
        Cursor c = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).query(
                "search",
                null,//table, projection, selection, selectionArgs, groupBy, having, orderBy
                "query = ?",
                new String[]{query},
                null,
                null,
                null);

        try {
            if (c.moveToFirst()) {
                int isSaved = c.getInt(c.getColumnIndex("is_saved"));
                mIsSaved = isSaved == 1;
                mSavedId = c.getLong(c.getColumnIndex("saved_id"));
                if (mSaveSearchItem != null) {
                    mSaveSearchItem.setTitle(mIsSaved ? R.string.search_remove : R.string.search_save);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * 搜索词条保存到数据库(已存在则不保存)
     *
     * @param query
     * @param isSaved 是否保存到远端, 0or1
     * @param id      保存到远端的ID
     */
    private void saveSearchKeyword(String query, int isSaved, long id) {
        // Counts rows with exactly this text and inserts only when there are none, so repeated
        // submits keep one row, and an existing saved row keeps its flag and id. insertOrThrow
        // throws if the insert fails.
        if (DatabaseUtils.queryNumEntries(
                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())),
                "search",
                "query = ?",
                new String[]{query}) == 0) {
            ContentValues values = TwitterDbHelper.mapSearch(query, isSaved, id);
            GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).insertOrThrow("search", null, values);
        }
    }

    /**
     * 搜索关键字后自动推荐
     */
    private class SearchSuggestionTask extends AsyncTask<String, Void, Cursor> {
        @Override
        protected Cursor doInBackground(String... params) {

            // Runs entirely in the background: it clears and refills the cache table, then returns
            // an open cursor that the adapter takes over in onPostExecute.
            return getSuggestionFromDb(params[0]);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if (mSuggestionAdapter != null) {
                // changeCursor closes the adapter's previous cursor, so each finished lookup
                // releases the one before it.
                mSuggestionAdapter.changeCursor(cursor);
                mSuggestionAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null) cursor.close();
        }

        /**
         * The cache is rebuilt from scratch on each lookup, from history, then trends, then users.
         * Grouping by title shows each title once; for example, a history entry and a user whose
         * name is the same text produce a single row.
         */
        private Cursor getSuggestionFromDb(String query) {
            //先删除缓存
            GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).delete("search_cache", null, null);
            //使用用户输入的查询关键字 查找推荐
            cacheSearchSuggestions(query);
            //热点信息推荐
            cacheTrendSuggestions(query);
            //用户推荐
            cacheUserSuggestions(query);
            return GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).query(
                    "search_cache",
                    null,//columns
                    null,//selection
                    null,//selectionArgs
                    "title",//groupBy
                    null,//having
                    "_id ASC");//orderBy
        }

        /**
         * Matches trend names containing the typed text with LIKE '%text%'; any % or _ the user
         * types also works as a wildcard. The rows carry the "icon_search" marker, so tapping one
         * runs it as a query.
         */
        private void cacheTrendSuggestions(String query) {
            Cursor c = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).query(
                    "trend",
                    null,
                    "name LIKE ?",
                    new String[]{"%" + query + "%"},
                    null,
                    null,
                    null);
            SQLiteDatabase database = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()));
            // One transaction wraps every insert from this source; if an insert throws,
            // setTransactionSuccessful is never reached and endTransaction rolls the batch back.
            database.beginTransaction();
            try {
                while (c.moveToNext()) {
                    ContentValues values = TwitterDbHelper.mapSearchCache(
                            "icon_search",//icon为本地资源
                            c.getString(c.getColumnIndex("name")),//title为完整的话题
                            getString(R.string.layout_trend),//subtitle为话题分类
                            0,//saveId
                            0);//isSaved
                    //插入到cache表
                    database.replaceOrThrow("search_cache", null, values);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            c.close();
        }

        /**
         * Matches users whose name or screen name contains the text, excluding the logged-in user.
         * The avatar URL goes into icon, which makes a tap open the user instead of running a
         * query.
         */
        private void cacheUserSuggestions(String query) {
            Cursor c = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).query(
                    true,//distinct  去除重复值
                    "user",
                    null,
                    "(name LIKE ? OR screen_name LIKE ? ) AND screen_name != ? ", //过滤登陆用户
                    new String[]{"%" + query + "%", "%" + query + "%", mScreenName},//用户名或 sn含有查询的关键字
                    null,
                    null,
                    null,
                    null);
            SQLiteDatabase database = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()));
            database.beginTransaction();
            try {
                while (c.moveToNext()) {
                    ContentValues values = TwitterDbHelper.mapSearchCache(
                            c.getString(c.getColumnIndex("image")), //icon为用户头像地址
                            c.getString(c.getColumnIndex("name")),//title为完整的name,
                            c.getString(c.getColumnIndex("screen_name")),//subtitle为sn
                            0,//saveId
                            0);//isSaved
                    //插入到cache表
                    database.replaceOrThrow("search_cache", null, values);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            c.close();
        }

        /**
         * Looks for the text inside past queries. Each row keeps its saved_id and is_saved, so
         * saved entries show the remove button and are labelled as saved rather than history.
         */
        private void cacheSearchSuggestions(String query) {
            //历史搜索记录中查找
            Cursor c = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).query(
                    "search",
                    null,//table, projection, selection, selectionArgs,groupBy,having,orderBy
                    "query LIKE ?",
                    new String[]{"%" + query + "%"},
                    null,
                    null,
                    null);
            SQLiteDatabase database = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()));
            database.beginTransaction();
            try {
                while (c.moveToNext()) {
                    int isSaved = c.getInt(c.getColumnIndex("is_saved"));
                    ContentValues values = TwitterDbHelper.mapSearchCache(
                            "icon_search",//icon为本地资源
                            c.getString(c.getColumnIndex("query")),//title
                            isSaved == 1 ?
                                    getString(R.string.search_saved) :
                                    getString(R.string.search_history),//subtitle，历史记录 or 保存的记录
                            c.getLong(c.getColumnIndex("saved_id")),//saveId
                            isSaved);//isSaved
                    //插入到cache表
                    database.replaceOrThrow("search_cache", null, values);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            c.close();
        }
    }


    /**
     * Stored as the row view's untagged tag; the two click listeners are stored under id-keyed
     * tags on the same view.
     */
    static class ViewHolder {
        ImageButton searchRemove;
        ImageView searchIcon;
        TextView searchTitle;
        TextView searchSubtitle;
    }

    /**
     * **********************************************************************************************
     * SuggestionAdapter
     * **********************************************************************************************
     */
    private static class SuggestionAdapter extends CursorAdapter {
        private final WeakReference<SearchTabsFragment> weakSearchFragment;
        private boolean darkMode;

        public SuggestionAdapter(Context context, Cursor c, int flags, boolean darkMode, SearchTabsFragment searchFragment) {
            super(context, c, flags);
            this.darkMode = darkMode;
            weakSearchFragment = new WeakReference<>(searchFragment);
        }

        /**
         * One QueryClickListener serves the title, subtitle and icon, and one RemoveClickListener
         * serves the remove button. Both are stored as keyed tags, so bindView can refresh their
         * data each time a recycled row is rebound.
         */
        @Override
        public View newView(final Context context, Cursor cursor, ViewGroup parent) {
            //设置布局文件
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.row_search_suggestion, parent, false);
            //布局中包含的需要用到的控件
            ViewHolder holder = new ViewHolder();
            holder.searchTitle = (TextView) view.findViewById(R.id.search_title);
            holder.searchSubtitle = (TextView) view.findViewById(R.id.search_subtitle);


            //关键字点击监听
            QueryClickListener queryClickListener = new QueryClickListener();
            holder.searchTitle.setOnClickListener(queryClickListener);
            holder.searchSubtitle.setOnClickListener(queryClickListener);
            view.setTag(holder.searchTitle.getId(), queryClickListener);


            //移除保存的搜索
            RemoveClickListener removeClickListener = new RemoveClickListener(weakSearchFragment);
            holder.searchRemove = (ImageButton) view.findViewById(R.id.search_remove);
            holder.searchRemove.setOnClickListener(removeClickListener);
            view.setTag(holder.searchRemove.getId(), removeClickListener);


            //历史记录图标
            holder.searchIcon = (ImageView) view.findViewById(R.id.search_icon);
            holder.searchIcon.setOnClickListener(queryClickListener);//点击历史记录, 执行查找操作

            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            //获得包装后的控件
            ViewHolder holder = (ViewHolder) view.getTag();

            //关键字
            String title = cursor.getString(cursor.getColumnIndex("title"));
            holder.searchTitle.setText(title);

            //是否远程保存
            int isSaved = cursor.getInt(cursor.getColumnIndex("is_saved"));
            // Only remotely saved entries (is_saved 1) offer the remove button; history, trend and
            // user rows hide it.
            holder.searchRemove.setVisibility(isSaved == 1 ? View.VISIBLE : View.GONE);

            RemoveClickListener removeClickListener = (RemoveClickListener) view.getTag(holder.searchRemove.getId());
            // The remove listener gets this row's remote id on every bind, so a recycled row never
            // removes the search that was bound to it before.
            removeClickListener.setSavedId(cursor.getLong(cursor.getColumnIndex("saved_id")));//保存到远程的id

            //同上, 历史记录/用户简称
            String subtitle = cursor.getString(cursor.getColumnIndex("subtitle"));
            holder.searchSubtitle.setText(subtitle);

            // icon
            String icon = cursor.getString(cursor.getColumnIndex("icon"));
            // Cancelling first stops an avatar request started for this view's previous row from
            // landing on the new one. An empty icon string leaves the image as it was.
            Picasso.with(context).cancelRequest(holder.searchIcon);
            if ("icon_search".equals(icon)) {
                // The "icon_search" marker selects a bundled drawable, chosen by darkMode; any
                // other non-empty value is loaded by Picasso as a URL.
                holder.searchIcon.setImageResource(darkMode ? R.drawable.icon_search : R.drawable.icon_search_dark);
            } else if (!"".equals(icon)) {
                Picasso.with(context).load(icon).fit().into(holder.searchIcon);
            }

            //关键字点击监听
            QueryClickListener queryClickListener = (QueryClickListener) view.getTag(holder.searchTitle.getId());
            queryClickListener.setQuery(title, icon, subtitle, weakSearchFragment);
        }

        /**
         * The icon value decides the action: "icon_search" puts the title into the search box and
         * submits it, which runs a search. Any other row passes the subtitle, which holds the
         * screen name, to the host's onSearchUser.
         */
        private static class QueryClickListener implements View.OnClickListener {
            private String query;
            private String icon;
            private String screenName;
            private WeakReference<SearchTabsFragment> weakFragment;

            public void setQuery(String query, String icon, String screenName, WeakReference<SearchTabsFragment> weakSearchFragment) {
                this.query = query;
                this.icon = icon;
                this.screenName = screenName;
                weakFragment = weakSearchFragment;
            }

            @Override
            public void onClick(View v) {
                SearchTabsFragment searchFragment = weakFragment.get();
                if (searchFragment != null) {
                    if ("icon_search".equals(icon)) {
                        searchFragment.mSearchView.setQuery(query, true);
                    } else {
                        if (searchFragment.mSearchUserListener != null) {
                            searchFragment.hideKeyboard();
                            searchFragment.mSearchUserListener.onSearchUser(screenName);
                        }

                    }
                }
            }
        }

        /**
         * Reads savedId at click time, so it always uses the id from the latest bindView.
         */
        private static class RemoveClickListener implements View.OnClickListener {
            private long savedId;
            private WeakReference<SearchTabsFragment> weakFragment;

            public RemoveClickListener(WeakReference<SearchTabsFragment> weakSearchFragment) {
                weakFragment = weakSearchFragment;
            }

            public void setSavedId(long id) {
                savedId = id;
            }

            @Override
            public void onClick(View v) {
                SearchTabsFragment searchFragment = weakFragment.get();
                if (searchFragment != null) {
                    searchFragment.removeSavedSearch(savedId);
                }
            }
        }
    }

    /**
     * **********************************************************************************************
     * PagerAdapter
     * **********************************************************************************************
     */
    private static class PagerAdapter extends FragmentStatePagerAdapter {
        private Context context;
        private String tweets;
        private String people;
        private View[] tabs = new View[2];//将Tab视图进行缓存
        private String query;

        public PagerAdapter(FragmentManager fm, String tweets, String people, String query, Context context) {
            super(fm);
            this.tweets = tweets;
            this.people = people;
            this.query = query;
            this.context = context;
        }

        public View getCustomTabView(int position) {
            if (tabs[position] == null) {
                View v = LayoutInflater.from(context).inflate(R.layout.row_tab, null);
                TextView textView = (TextView) v.findViewById(R.id.tab_text);
                textView.setText(getPageTitle(position));
                tabs[position] = v;
            }
            return tabs[position];
        }

        /**
         * Any position other than the two tab constants falls back to the tweets title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_TWEETS:
                    return tweets;
                case TAB_PEOPLE:
                    return people;
            }
            return tweets;
        }

        @Override
        public Fragment getItem(int position) {
            // Every page is built with the starting query and its position as its kind; queries
            // submitted later reach existing pages only through the local broadcast.
            return SearchFragment.getInstance(query, position);
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the tabs array and the two tab constants.
            return 2;
        }


    }
}
