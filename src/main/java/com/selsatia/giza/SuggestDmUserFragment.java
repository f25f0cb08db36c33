/*
 * Shows a searchable grid of Twitter users stored in the local dm_user table and opens a chat with
 * the one tapped, while a background task fills that table with accounts that both follow and are
 * followed by the logged-in user. The grid and search field read only from the database through
 * changeAdapterCursor, and SuggestTask writes to the same table, so the two meet only there.
 * Paging progress and the time of the last sync are kept per account in shared preferences, so a
 * later visit resumes the paging or only looks for new ids. The task is started once from
 * onCreateView, after onAttach has loaded the saved cursor it depends on.
 */
package com.selsatia.giza;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.CircleTransformation;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.RoundedTransformation;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import twitter4j.Friendship;
import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class SuggestDmUserFragment extends Fragment {
    /**
     * Preference key for the time of the last completed sync; it gates the 15 minute throttle in
     * isLastCheckTooShort.
     */
    private static final String LAST_CHECK = "last_check";
    /**
     * Preference key for the saved paging cursor: -1 means no sync has run yet, 0 means the last
     * full pass reached the end, and a positive value is the page to resume from.
     */
    private static final String CURSOR = "friends_id_cursor";

    /**
     * Base preference file name; the login token is appended so each account keeps its own cursor
     * and sync time.
     */
    public static final String SHARED_PREF = "SuggestDmUserFragment";

    private FriendAdapter mAdapter;
    private EditText mSearchView;
    private GridView mFriendGrid;
    private View mProgress;

    /**
     * Shared with SuggestTask, which reads and advances it and writes it back through saveCursor.
     */
    private long mCursor;
    private ActionBar mActionbar;
    private SharedPreferences mMainShared;
    private SharedPreferences mShared;
    private TextWatcher mTextWatcher;
    private InputMethodManager mInput;
    private MessageFragment.OnOpenChatListener mOpenChatListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_suggest_user, container, false);
        // The progress view is only shown by SuggestTask on a first sync, when mCursor is still
        // -1.
        mProgress = rootView.findViewById(R.id.friend_progress);
        mSearchView = (EditText) rootView.findViewById(R.id.friend_search);

        setHasOptionsMenu(true);
        initGridView(rootView);
        initSearch();
        // Execute task to call twitter api and initial cursor
        new SuggestTask().execute();
        changeAdapterCursor("");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mActionbar != null){
            mActionbar.setTitle(getString(R.string.title_message));
            mActionbar.setSubtitle("");
            mActionbar.setDisplayShowCustomEnabled(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The fragment has its own search field, so the host's search action is hidden while it is
        // visible.
        hideMenuItem(menu, R.id.action_search);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void hideMenuItem(Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(false);
        }
    }

    private void initSearch() {
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-queries the table, so filtering is live; clearing the field passes
                // "" and restores the full list.
                changeAdapterCursor(s.toString());
            }
        };
        mSearchView.addTextChangedListener(mTextWatcher);
    }

    private void initGridView(View rootView) {
        mAdapter = new FriendAdapter(getActivity(), null);
        mFriendGrid = (GridView) rootView.findViewById(R.id.friend_grid);
        mFriendGrid.setAdapter(mAdapter);
        mFriendGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A CursorAdapter returns its cursor moved to the tapped row, so the columns below
                // belong to that user.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                if (cursor != null) {
                    // The listener is the host activity, cast in onAttach, and it is cleared in
                    // onDetach.
                    mOpenChatListener.onOpenChat(
                            cursor.getString(cursor.getColumnIndex("screen_name")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("image")));
                }
            }
        });
        mFriendGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loads are paused while the user drags or flings and resumed when scrolling
                // settles; the tag must match the one set in bindView or nothing is paused.
                final Picasso picasso = Picasso.with(getActivity());
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ||
                        scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    picasso.pauseTag("picasso_tag");
                } else {
                    picasso.resumeTag("picasso_tag");
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void hideKeyboard() {
        if (mInput != null && mSearchView != null) {
            mInput.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard the search field may have opened, so it does not stay over the
        // next screen.
        hideKeyboard();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnOpenChatListener; any other host fails here with a
        // ClassCastException.
        mOpenChatListener = (MessageFragment.OnOpenChatListener) getActivity();
        mInput = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Per-account preferences from the main activity; SuggestTask reads the follower and
        // following counts and the user id from them.
        mMainShared = getActivity().getSharedPreferences(
                "main_activity" + TwitterRest.getLoginUserToken(getActivity()),
                Context.MODE_PRIVATE);

        mShared = getActivity().getSharedPreferences(
                SHARED_PREF + TwitterRest.getLoginUserToken(getActivity()),
                Context.MODE_PRIVATE);
        // Defaults to -1, the value that marks a first sync, when no cursor has been saved for
        // this account.
        mCursor = mShared.getLong(CURSOR, -1);
        mActionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOpenChatListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // changeCursor closes the previous cursor, so the open query is released with the
        // fragment.
        mAdapter.changeCursor(null);
        mSearchView.removeTextChangedListener(mTextWatcher);
        mFriendGrid.setOnItemClickListener(null);
        mFriendGrid.setOnScrollListener(null);
    }

    /**
     * Loads dm_user into the grid, filtered by name or screen name when filter is not empty; for
     * example "ann" becomes the pattern "%ann%" and matches "Joanna". An empty filter passes a
     * null selection and returns every row.
     */
    private void changeAdapterCursor(String filter) {
        String query = null;
        String[] args = null;
        if (filter.length() > 0) {
            query = "name LIKE ? OR screen_name LIKE ?";
            String search = "%" + filter + "%";
            args = new String[]{search, search};
        }

        Cursor cursor = GizaHelper.getUserDbInstance(getActivity(),
                TwitterRest.getLoginUserToken(getActivity()))
                .query("dm_user", null,
                        query, args, null, null, null);
        mAdapter.changeCursor(cursor);
        // Replaces the adapter's cursor; the old one is closed by changeCursor, so only the newest
        // query stays open.
        mAdapter.notifyDataSetChanged();
    }

    private static class FriendAdapter extends CursorAdapter {

        private boolean circularImage;

        public FriendAdapter(Context context, Cursor c) {
            super(context, c, 0);
            // Read once per adapter, so a change to the circular_image setting shows up the next
            // time the fragment is created.
            circularImage = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("circular_image", true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Views are recycled, so their child lookups are done once here and kept in a
            // ViewHolder tag for bindView.
            final View view = LayoutInflater.from(context).inflate(R.layout.row_suggest_user, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.friend_image);
            holder.name = (TextView) view.findViewById(R.id.friend_name);
            holder.screenName = (TextView) view.findViewById(R.id.friend_screen_name);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            final String imageUrl =
                    cursor.getString(cursor.getColumnIndex("image"));
            // The view may be recycled from another row, so any load still pending for it is
            // cancelled before this row's image is requested.
            Picasso.with(context).cancelRequest(holder.imageView);
            // Rows with an empty image URL get no load request.
            if (!"".equals(imageUrl)) {
                Picasso.with(context)
                        .load(imageUrl)
                        .fit()
                        .transform(
                                circularImage ?
                                        new CircleTransformation() :
                                        new RoundedTransformation())
                        .tag("picasso_tag")
                        .into(holder.imageView);
            }
            holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
            holder.screenName.setText(cursor.getString(cursor.getColumnIndex("screen_name")));
        }
    }

    static class ViewHolder {
        ImageView imageView;
        TextView name;
        TextView screenName;
    }

    /**
     * Syncs mutual follows into dm_user one page of ids at a time: it fetches ids, looks up the
     * friendship for each, keeps the mutual ones, fetches their profiles and writes them in one
     * transaction per page. It stops when the paging ends, the task is cancelled, or any of the
     * three rate limits drops to 5 or below.
     */
    private class SuggestTask extends AsyncTask<Void, Void, Void> {

        /**
         * Remaining calls reported by each endpoint; they start at 15 so the first pass of the
         * loop runs before any response has reported a limit.
         */
        private int idRateLimit = 15;
        private int friendshipsRateLimit = 15;
        private int userRateLimit = 15;
        private boolean first = false;
        // The fragment may be detached while the task runs, so it keeps the application.
        private final Context mContext = getActivity().getApplicationContext();

        @Override
        protected void onPreExecute() {
            // -1 is the default saved cursor, so the progress view and toast appear only when
            // nothing has been synced for this account.
            if (mCursor == -1) {
                first = true;
                mProgress.setVisibility(View.VISIBLE);
                GizaHelper.makeToast(R.string.toast_prepare_dm_user,
                        getActivity(), R.color.bg_blue);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Twitter twitter = TwitterRest.getInstance(mContext);
            int following = mMainShared.getInt("following", 0);
            int follower = mMainShared.getInt("follower", 0);
            long myId = mMainShared.getLong("id", 0);
            boolean onlyCheckNew = false;

            // Counts of 0 cancel the task before any request, for example when the main activity
            // has not stored them yet.
            if (follower == 0 || following == 0) {
                cancel(true);
            }

            // A sync finished less than 15 minutes ago also cancels the task.
            if (isLastCheckTooShort()) {
                cancel(true);
            }

            // A cursor of 0 means an earlier pass reached the end, so paging restarts from the
            // first page and only ids not yet stored are looked up.
            if (!isCancelled() && mCursor == 0) {
                mCursor = -1;
                onlyCheckNew = true;
            }

            if (!isCancelled()) {
                try {
                    do {
                        IDs friendsId;
                        // Uses the follower list when there are at least as many followers as
                        // followings, and the following list otherwise; pages hold 100 ids, so
                        // each page goes to the friendship and user lookups in one call each.
                        if (follower >= following) {
                            friendsId = twitter.getFollowersIDs(myId, mCursor, 100);
                        } else {
                            friendsId = twitter.getFriendsIDs(myId, mCursor, 100);
                        }
                        if (!isCancelled() && friendsId != null) {
                            // Advances before the ids are processed, so a cancel later in this
                            // pass still leaves the next page in mCursor; Twitter returns 0 after
                            // the last page.
                            mCursor = friendsId.getNextCursor();
                            if (friendsId.getRateLimitStatus() != null) {
                                idRateLimit = friendsId.getRateLimitStatus().getRemaining();
                            }
                            long[] ids;
                            if (onlyCheckNew) {
                                ids = checkIdExistence(friendsId);
                                // Null means the first id of the page was already stored, so
                                // nothing is new; the time and the cursor (set to 0 by
                                // checkIdExistence) are saved here because onPostExecute does not
                                // run after cancel.
                                if (ids == null) {
                                    saveTime();
                                    saveCursor();
                                    cancel(true);
                                }
                            } else {
                                ids = friendsId.getIDs();
                            }
                            ResponseList<Friendship> friendships = isCancelled() ? null : twitter.lookupFriendships(ids);
                            if (!isCancelled() && friendships != null) {
                                if (friendships.getRateLimitStatus() != null) {
                                    friendshipsRateLimit = friendships.getRateLimitStatus().getRemaining();
                                }
                                // Only users who follow and are followed by the account are kept;
                                // null skips the user lookup for this page.
                                long[] mutualIds = checkFriendship(friendships);
                                if (mutualIds != null) {
                                    ResponseList<User> users = twitter.lookupUsers(mutualIds);
                                    if (!isCancelled() && users != null) {
                                        if (users.getRateLimitStatus() != null) {
                                            userRateLimit = users.getRateLimitStatus().getRemaining();
                                        }
                                        // All rows of a page are written in one transaction;
                                        // replaceOrThrow replaces rather than inserts, so a row
                                        // with the same key is overwritten instead of added twice.
                                        GizaHelper.getUserDbInstance(mContext,
                                                TwitterRest.getLoginUserToken(mContext))
                                                .beginTransaction();
                                        for (User user : users) {
                                            ContentValues value = TwitterDbHelper.mapUser(user);
                                            GizaHelper.getUserDbInstance(mContext,
                                                    TwitterRest.getLoginUserToken(mContext))
                                                    .replaceOrThrow("dm_user", null, value);
                                        }
                                        GizaHelper.getUserDbInstance(mContext,
                                                TwitterRest.getLoginUserToken(mContext))
                                                .setTransactionSuccessful();
                                        GizaHelper.getUserDbInstance(mContext,
                                                TwitterRest.getLoginUserToken(mContext))
                                                .endTransaction();
                                    }
                                }
                            }
                        }
                    } while (!isCancelled() && mCursor > 0 &&
                            idRateLimit > 5 && friendshipsRateLimit > 5 && userRateLimit > 5);
                } catch (TwitterException te) {
                    // A failed request ends the task through cancel, so onPostExecute does not run
                    // and the cursor reached in this run is not saved.
                    cancel(true);
                }
            }
            return null;
        }

        /**
         * Collects ids up to the first one already in dm_user; for example a page of ids 9, 8, 7
         * with 8 already stored returns only 9. Finding a stored id sets mCursor to 0, which ends
         * the paging loop after this page and marks the pass as complete. Returns null when the
         * first id is already stored.
         */
        private long[] checkIdExistence(IDs friendsId) {
            ArrayList<Long> idArray = new ArrayList<>();
            long[] uncheckId = friendsId.getIDs();
            for (long id : uncheckId) {
                if (DatabaseUtils.queryNumEntries(GizaHelper.getUserDbInstance(mContext,
                        TwitterRest.getLoginUserToken(mContext)), "dm_user",
                        "_id = ?", new String[]{String.valueOf(id)}) != 0) {
                    mCursor = 0;
                    break;
                }
                idArray.add(id);
            }

            long[] ids = null;
            if (idArray.size() > 0) {
                ids = new long[idArray.size()];
                for (int i = 0; i < idArray.size(); i++) {
                    ids[i] = idArray.get(i);
                }
            }
            return ids;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The task can outlive the fragment, so views and preferences are touched only while
            // it is still added.
            if (isAdded()) {
                // Saving the time starts the 15 minute throttle; saving the cursor lets the next
                // run resume the paging or switch to new-id checks when it is 0.
                saveTime();
                saveCursor();
                mProgress.setVisibility(View.GONE);
                if (first) {
                    // Only a first sync reloads the grid here; later runs leave the current query,
                    // and any search filter, as it is.
                    changeAdapterCursor("");
                }
            }
        }

        private boolean isLastCheckTooShort() {
            boolean tooShort = false;
            long lastCheck = mShared.getLong(LAST_CHECK, 0);
            if (lastCheck != 0) {
                // For example, a sync 10 minutes ago gives 600000 ms, which is below the 900000 ms
                // limit, so the check is too short; a stored 0 means no sync has been recorded and
                // never throttles.
                long difference = GizaHelper.getTimeNow() - lastCheck;
                long limit = TimeUnit.MINUTES.toMillis(15);
                tooShort = difference < limit;
            }
            return tooShort;
        }

        @Override
        protected void onCancelled() {
            if (isAdded()) {
                mProgress.setVisibility(View.GONE);
            }
        }

        private void saveTime() {
            SharedPreferences.Editor editor = mShared.edit();
            editor.putLong(LAST_CHECK, GizaHelper.getTimeNow());
            editor.apply();
        }

        private void saveCursor() {
            SharedPreferences.Editor editor = mShared.edit();
            editor.putLong(CURSOR, mCursor);
            editor.apply();
        }

        private long[] checkFriendship(ResponseList<Friendship> friendships) {
            List<Long> ids = new ArrayList<>();
            for (Friendship friendship : friendships) {
                // isFollowedBy and isFollowing must both hold, so one-way follows are dropped.
                if (friendship.isFollowedBy() && friendship.isFollowing()) {
                    ids.add(friendship.getId());
                }
            }
            long[] mutualIds = null;
            // Returns null rather than an empty array when nobody on the page is mutual, and the
            // caller then skips the user lookup.
            if (ids.size() > 0) {
                mutualIds = new long[ids.size()];
                for (int i = 0; i < ids.size(); i++) {
                    mutualIds[i] = ids.get(i);
                }
            }
            return mutualIds;
        }
    }
}
