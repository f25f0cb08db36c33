/*
 * Shows one tweet with its conversation, read from the per-user SQLite tables "followed_tweet" and
 * "user", and lets the user follow that tweet. onCreateView checks whether the tweet is tagged
 * "is_followed": if so it shows the stored rows, otherwise it first copies the tweet from its
 * source table. GetReplyTask then walks the in-reply-to chain upward and searches for direct
 * replies, saving both into "followed_tweet". Local broadcasts from the compose flow drive the
 * refresh spinner and reloads while the fragment is between onResume and onPause. Rows still not
 * followed at onDestroy are deleted, so an unfollowed tweet is kept only while the fragment lives.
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
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selsatia.giza.adapters.StatusAdapter;
import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.listener.ReplyClickListener;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Fragment for show replies to a tweet.
 */
public class RepliesFragment extends Fragment {

    public static final String SHARED_PREF = "tweet_detail_fragment";
    public static final String BROADCAST_OPEN_TWEET_REPLIES = "com.selsatia.giza.broadcast.open.tweet.detail";
    /**
     * Action that mAddToReplyReceiver listens for; the sender puts the name to add under the
     * SCREEN_NAME extra.
     */
    public static final String BROADCAST_ADD_TO_REPLY = "com.selsatia.giza.broadcast.add.to.reply";
    /**
     * Keys of the argument bundle written by newInstance and read back in onCreate; SCREEN_NAME is
     * also the extra key of the add-to-reply broadcast.
     */
    public static final String TABLE = "table";
    public static final String STATUS_ID = "status_id";
    public static final String REPLY_TO_STATUS_ID = "reply_to_status_id";
    public static final String SCREEN_NAME = "screen_name";
    public static final String EXTRA_SCREEN_NAME = "extra_screen_name";
    public static final String TEXT = "text";
    /**
     * Table the tweet was opened from; copyTweet reads the row from it, and the value
     * "followed_tweet" stops onCreateView from copying.
     */
    private String mTable;
    private long mStatusId;
    private long mReplyToStatusId;
    private String mScreenName;
    private String mExtraScreenName;
    private String mText;
    /**
     * Decides whether onDestroy deletes the tweet's rows and which title the follow menu item
     * shows.
     */
    private boolean mIsFollowed;
    private ActionBar mActionbar;
    private ReplyClickListener mReplyClickListener;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so they fire only
     * while the fragment is resumed.
     */
    private BroadcastReceiver mComposePrepareReceiver;
    private BroadcastReceiver mComposeSendReceiver;
    private BroadcastReceiver mComposeFailedReceiver;
    private BroadcastReceiver mAddToReplyReceiver;
    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView.OnScrollListener mRecyclerOnScroll;
    private LinearLayoutManager mLinearLayoutManager;
    private StatusAdapter mReplyAdapter;
    private TextView mReplyTo;
    /**
     * Running fetch, cancelled in onStop if still running; its callbacks check isAdded before
     * touching views.
     */
    private AsyncTask mGetReplyTask;
    private AdView mAdView;

    public RepliesFragment() {
        // Required empty public constructor
    }

    /**
     * Packs every value into the argument bundle so the fragment can be rebuilt by the framework
     * through the empty constructor and still find them in onCreate.
     */
    public static RepliesFragment newInstance(long id, String table, String screenName, String text,
                                              long replyToStatusId, String extraScreenName) {
        RepliesFragment fragment = new RepliesFragment();
        Bundle args = new Bundle();
        args.putLong(STATUS_ID, id);
        args.putString(TABLE, table);
        args.putString(SCREEN_NAME, screenName);
        args.putString(TEXT, text);
        args.putLong(REPLY_TO_STATUS_ID, replyToStatusId);
        args.putString(EXTRA_SCREEN_NAME, extraScreenName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host is an AppCompatActivity; the bar may still be null, which onResume
        // checks.
        mActionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the ids stay 0 and the strings null, so onDestroy skips its delete
        // because of its mStatusId > 0 check.
        if (getArguments() != null) {
            mStatusId = getArguments().getLong(STATUS_ID);
            mTable = getArguments().getString(TABLE);
            mScreenName = getArguments().getString(SCREEN_NAME);
            mText = getArguments().getString(TEXT);
            mReplyToStatusId = getArguments().getLong(REPLY_TO_STATUS_ID);
            mExtraScreenName = getArguments().getString(EXTRA_SCREEN_NAME);
        }
        setHasOptionsMenu(true);

        mComposePrepareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sent when a reply starts being posted; the spinner stays on until the send or
                // failed broadcast arrives.
                mSwipeLayout.setRefreshing(true);
            }
        };

        mComposeSendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After a reply is sent, reloads the stored rows, scrolls to the last one and
                // resets the reply target to the tweet's author alone, dropping any names added
                // since.
                Cursor cursor = getStatusFromDb();
                mReplyAdapter.changeCursor(cursor);
                mReplyAdapter.notifyDataSetChanged();
                mLinearLayoutManager.scrollToPosition(mLinearLayoutManager.getItemCount() - 1);
                mReplyTo.setText(mScreenName + " ");
                mReplyClickListener.updateReply(mScreenName + " ");
                mSwipeLayout.setRefreshing(false);
            }
        };

        mComposeFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The reply text is left as it was, so the user can retry.
                GizaHelper.makeToast(R.string.toast_tweet_failed, getActivity(), R.color.bg_red);
                mSwipeLayout.setRefreshing(false);
            }
        };

        mAddToReplyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // contains is a substring check, so a name already inside the text, even as part
                // of a longer name, is not added again.
                String newScreenName = intent.getStringExtra(SCREEN_NAME);
                String oldText = mReplyTo.getText().toString();
                if (!oldText.contains(newScreenName)) {
                    // Only add screen names that are not in the reply list yet.
                    String newText = oldText + " " + newScreenName;
                    mReplyTo.setText(newText);
                    // Hands the click listener the updated list of names.
                    mReplyClickListener.updateReply(newText);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reply, container, false);
        initSwipeLayout(rootView);
        initRecyclerView(rootView);
        initReplyTo(rootView);
        showAds(rootView);

        // Looks for this tweet's row carrying the "is_followed" tag; only whether a row exists
        // matters, so the cursor is closed straight after moveToFirst.
        SQLiteDatabase database = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()));
        Cursor cursor = database.query("followed_tweet",
                                       null,
                                       "_id = ? AND tag = ?",
                                       new String[]{String.valueOf(mStatusId), "is_followed"},
                                       null,
                                       null,
                                       null);
        // True when at least one matching row exists.
        boolean followed = cursor.moveToFirst();
        cursor.close();
        if (followed) {
            // If current tweet is followed, just display the database data.
            cursor = getStatusFromDb();
            mReplyAdapter.changeCursor(cursor);
            mReplyAdapter.notifyDataSetChanged();
            if (cursor.getCount() == 1) {
                // Only the tweet itself is stored, so look for replies.
                mGetReplyTask = new GetReplyTask().execute(false);
            }
            // Set only on this branch, so a followed tweet opened again keeps its rows at
            // onDestroy unless the user unfollows it from the menu.
            mIsFollowed = true;
        } else if (!"followed_tweet".equals(mTable)) {
            // Copy the current tweet into the followed table first,
            // then display the database data and refresh at the same time.
            copyTweet();
            cursor = getStatusFromDb();
            mReplyAdapter.changeCursor(cursor);
            mReplyAdapter.notifyDataSetChanged();
            // true asks the task to walk the in-reply-to chain as well, because nothing about this
            // conversation is stored yet; when the tweet is opened from "followed_tweet" without
            // the "is_followed" tag, neither branch runs and the adapter keeps its null cursor.
            mGetReplyTask = new GetReplyTask().execute(true);
        }
        return rootView;
    }

    private void initSwipeLayout(View rootView) {
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        // Pull-to-refresh is switched off; the layout is only used for its spinner, which the task
        // and receivers toggle through setRefreshing.
        mSwipeLayout.setEnabled(false);
        mSwipeLayout.setColorSchemeResources(android.R.color.white);
        mSwipeLayout.setProgressBackgroundColorSchemeResource(R.color.bg_blue);

        // Show the progress indicator below the action bar
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's action bar height, e.g. a 56dp resource, and uses it as the
        // spinner's end offset so the indicator ends up below the bar.
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
        mSwipeLayout.setProgressViewOffset(false,
                                           0,
                                           getResources().getDimensionPixelSize(typedValue.resourceId));
    }

    private void showAds(View rootView){
        if (getActivity()!= null) {
            // Casts the host to MainActivity, whose showAds flag decides whether an ad is
            // requested at all.
            boolean showAds = ((MainActivity) getActivity()).showAds();
            if (showAds) {
                mAdView = (AdView) rootView.findViewById(R.id.adView);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int code) {
                        // The view is hidden on failure and shown only once an ad has loaded, so
                        // no empty space is left when nothing loads.
                        if (mAdView != null) {
                            mAdView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        if (mAdView != null) {
                            mAdView.setVisibility(View.VISIBLE);
                        }
                    }
                });

                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    private void initReplyTo(View rootView) {
        mReplyTo = (TextView) rootView.findViewById(R.id.chat_editor);
        // Starts with the author's name plus a space, then appends the extra names when the value
        // is not the empty string, e.g. "@a " and "@b @c" give "@a @b @c".
        String replyTo = mScreenName + " ";
        if (!"".equals(mExtraScreenName)) {
            replyTo += mExtraScreenName;
        }
        mReplyTo.setText(replyTo);
        mReplyClickListener = new ReplyClickListener();
        // Preferences are kept per logged-in account by suffixing the user token; the stored
        // "screen_name" is the logged-in user's name, defaulting to "".
        SharedPreferences preferences = getActivity().
                getSharedPreferences("main_activity" + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
        String screenName = preferences.getString("screen_name", "");
        // The listener gets the tweet id, the reply target text, the tweet text and the own screen
        // name; updateReply later replaces the target text when broadcasts change it.
        mReplyClickListener.setArguments(
                mStatusId, replyTo,
                new SpannableStringBuilder(mText),
                screenName, getActivity());
        mReplyTo.setOnClickListener(mReplyClickListener);
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void copyTweet() {
        SQLiteDatabase database = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()));
        // Reads the opened tweet's row from its source table; if no row matches, nothing is copied
        // and the adapter later shows only what "followed_tweet" already holds.
        Cursor cursor = database.query(mTable,
                                       null,
                                       "_id =?",
                                       new String[]{String.valueOf(mStatusId)},
                                       null,
                                       null,
                                       null);
        try {
            if (cursor.moveToFirst()) {
                // Builds a "followed_tweet" row from the source row's columns, so the source table
                // must carry every column read here or getColumnIndex returns -1.
                ContentValues value = new ContentValues();
                value.put("user_id", cursor.getLong(cursor.getColumnIndex("user_id")));
                value.put("text", cursor.getString(cursor.getColumnIndex("text")));
                value.put("created_at", cursor.getLong(cursor.getColumnIndex("created_at")));
                value.put("_id", mStatusId);
                value.put("photo_url", cursor.getString(cursor.getColumnIndex("photo_url")));
                value.put("is_retweeted_by_me", cursor.getInt(cursor.getColumnIndex("is_retweeted_by_me")));
                value.put("is_favorite", cursor.getInt(cursor.getColumnIndex("is_favorite")));
                // The copy is stored as a plain tweet, and its check time and new-reply flag start
                // at zero.
                value.put("is_retweet", 0);
                value.put("retweet_id", cursor.getLong(cursor.getColumnIndex("retweet_id")));
                value.put("real_url", cursor.getString(cursor.getColumnIndex("real_url")));
                value.put("retweet_count", cursor.getInt(cursor.getColumnIndex("retweet_count")));
                value.put("origin_text", cursor.getString(cursor.getColumnIndex("origin_text")));
                value.put("favorite_count", cursor.getInt(cursor.getColumnIndex("favorite_count")));
                value.put("retweeter", cursor.getString(cursor.getColumnIndex("retweeter")));
                value.put("reply_to_status_id", cursor.getLong(cursor.getColumnIndex("reply_to_status_id")));
                value.put("last_check_time", 0);
                value.put("has_new", 0);
                // New copies start unfollowed; onOptionsItemSelected switches the tag to
                // "is_followed" and deleteFollowed removes the row otherwise.
                value.put("tag", "not_followed");
                // replaceOrThrow issues INSERT OR REPLACE, so opening the same tweet again
                // overwrites the earlier copy instead of adding a second row.
                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                        .replaceOrThrow("followed_tweet", null, value);
                // A cache row carries its author, whom getStatusFromDb's join on user needs.
                if ("tweet_cache".equals(mTable) || "favorite_cache".equals(mTable)) {
                    String columns = "name, screen_name, image, description, favorite_tweet_count, follower_count,"
                            + " following_count, tweet_count, location, website, real_website, is_verified";
                    // INSERT OR IGNORE copies the author's columns from the cache row into "user"
                    // only when no user row with that id exists yet; without it the INNER JOIN in
                    // getStatusFromDb would hide the tweet.
                    database.execSQL("INSERT OR IGNORE INTO user (_id, " + columns + ") SELECT user_id, " + columns
                            + " FROM " + mTable + " WHERE _id = ?", new Object[]{mStatusId});
                }
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the title and clears the subtitle and custom view left by a previous screen in
        // the shared action bar.
        if (mActionbar != null) {
            mActionbar.setTitle(getString(R.string.title_reply));
            mActionbar.setSubtitle("");
            mActionbar.setDisplayShowCustomEnabled(false);
        }
        if(getActivity() != null) {
            // Each registration here is matched by an unregister in onPause, so the receivers
            // never touch views while the fragment is paused.
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mComposePrepareReceiver, new IntentFilter("com.selsatia.giza.broadcast.prepare"));
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mComposeSendReceiver, new IntentFilter("com.selsatia.giza.broadcast.send"));
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mComposeFailedReceiver, new IntentFilter("com.selsatia.giza.broadcast.failed"));
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mAddToReplyReceiver, new IntentFilter(BROADCAST_ADD_TO_REPLY));
        }
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mComposePrepareReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mComposeSendReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mComposeFailedReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAddToReplyReceiver);
        }
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling with interruption stops further network calls; onCancelled then clears the
        // spinner instead of onPostExecute reloading the list.
        if (mGetReplyTask != null && mGetReplyTask.getStatus() == AsyncTask.Status.RUNNING){
            mGetReplyTask.cancel(true);
        }
        mGetReplyTask = null;
    }

    @Override
    public void onDestroy() {
        // The listener is detached before destroy so late ad callbacks cannot reach mAdView.
        if (mAdView != null) {
            mAdView.setAdListener(null);
            mAdView.destroy();
        }
        // Delete the tweet from database when user don't follow it. Not at stop, so a follow
        // after coming back still finds the row.
        if (!mIsFollowed) {
            // Delete the current status and it's replies.
            if (mStatusId > 0) {
                // Removes the tweet row and its unfollowed reply rows, see deleteFollowed.
                deleteFollowed(mStatusId);
            }
        }
        super.onDestroy();
        // Listeners are released after super.onDestroy so the views no longer hold references into
        // this fragment.
        mReplyTo.setOnClickListener(null);
        mSwipeLayout.setOnRefreshListener(null);
        mRecyclerView.removeOnScrollListener(mRecyclerOnScroll);
        mRecyclerOnScroll = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reply, menu);
        // The title doubles as the follow state: onOptionsItemSelected compares it to decide
        // whether the tap follows or unfollows.
        MenuItem menuItem = menu.findItem(R.id.action_follow_tweet);
        if ( menuItem != null) {
            if(mIsFollowed) {
                menuItem.setTitle(getString(R.string.following_tweet));
            }
        }

        GizaHelper.hideMenuItem(menu, R.id.action_search);
        GizaHelper.hideMenuItem(menu, R.id.action_delete_account);
        GizaHelper.hideMenuItem(menu, R.id.action_list_create);
        GizaHelper.hideMenuItem(menu, R.id.action_list_edit);
        GizaHelper.hideMenuItem(menu, R.id.action_list_reorder);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_follow_tweet:
                // State is taken from the item's current title rather than mIsFollowed; both are
                // changed together below.
                String title = item.getTitle().toString();
                if (title.equals(getString(R.string.follow_tweet))) {
                    // Runs before the tag update so an eviction happens while this tweet is not
                    // yet counted as followed.
                    checkLimit();
                    ContentValues value = new ContentValues();
                    value.put("tag", "is_followed");
                    // Marks the copied row as followed, which onCreateView checks next time and
                    // which keeps it out of the delete in deleteFollowed.
                    GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                            .update("followed_tweet",
                                    value, "_id =?",
                                    new String[]{String.valueOf(mStatusId)});
                    item.setTitle(getString(R.string.following_tweet));
                    mIsFollowed = true;
                } else {
                    // Unfollowed tweets are deleted in onDestroy.
                    mIsFollowed = false;
                    item.setTitle(getString(R.string.follow_tweet));
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void checkLimit() {
        // Check is the following tweet beyond the limit number
        // or not, if so, delete the oldest one first.
        SQLiteDatabase database = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()));
        // Counts only rows tagged "is_followed"; copies and fetched replies carry other tags and
        // are not counted.
        long followCount = DatabaseUtils.queryNumEntries(
                database,
                "followed_tweet",
                "tag = ?",
                new String[]{"is_followed"});
        // Evicts only when the count equals exactly 15, e.g. with 15 followed rows the one with
        // the smallest _id is deleted and the new follow brings the count back to 15.
        if (followCount == 15L) {
            // Get oldest's status id
            @SuppressWarnings("TryFinallyCanBeTryWithResources")
            Cursor cursor = database.query("followed_tweet",
                                           new String[]{"_id"},
                                           "tag =?",
                                           new String[]{"is_followed"},
                                           null,
                                           null,
                                           "_id ASC",
                                           "1");
            try {
                if (cursor.moveToFirst()) {
                    long oldestId = cursor.getLong(cursor.getColumnIndex("_id"));
                    // Delete the oldest one
                    deleteFollowed(oldestId);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Deletes the tweet row itself plus every row whose g_id points at it, except rows tagged
     * "is_followed"; e.g. for id 100 it removes _id 100 and its stored replies but keeps a reply
     * that is itself followed.
     */
    private void deleteFollowed(long id)  {
        SQLiteDatabase database = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()));
        database.delete("followed_tweet",
                        "_id = ? OR ("
                                + "g_id = ? AND "
                                + "tag != ? )",
                new String[]{String.valueOf(id), String.valueOf(id), "is_followed"});
    }

    private void initRecyclerView(View rootView) {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.reply_list);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // The adapter always reads "followed_tweet" and receives the opened tweet's id; it starts
        // with no cursor until onCreateView or a receiver hands one over.
        mReplyAdapter = new StatusAdapter(null,
                "followed_tweet",
                getActivity(),
                mStatusId);
        mRecyclerView.setAdapter(mReplyAdapter);
        mRecyclerOnScroll = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Picasso picasso = Picasso.with(getActivity());
                // Image loads under "picasso_tag" are paused while the list moves and resumed once
                // it is idle; the ad is hidden and any open item menu closed as soon as scrolling
                // starts.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING
                        || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    picasso.pauseTag("picasso_tag");
                    if (mAdView != null) {
                        mAdView.setVisibility(View.GONE);
                    }
                    if (mReplyAdapter != null) {
                        mReplyAdapter.hideLastMenu();
                    }
                } else {
                    picasso.resumeTag("picasso_tag");
                }
            }
        };
        mRecyclerView.addOnScrollListener(mRecyclerOnScroll);
    }

    private Cursor getStatusFromDb() {
        String followedTable = "followed_tweet";
        String userTable = "user";
        ArrayList<String> selectionArgs = new ArrayList<>();
        // Both tables have an _id column, so each is also selected under its own alias to keep the
        // tweet id and user id apart in the joined cursor.
        String queryStatuses = "SELECT "
                + followedTable + "._id AS status_id_alias , "
                + followedTable + ".* ,"
                + userTable + "._id AS user_id_alias , "
                + userTable + ".* "
                + " FROM " + followedTable
                + " INNER JOIN " + userTable
                + " ON " + followedTable + ".user_id = " + userTable + "._id";
        // Matches the opened tweet by its _id and every row grouped under it by g_id; both
        // placeholders get mStatusId.
        String where = " WHERE " + followedTable + ".g_id = ? OR "
                + followedTable + "._id = ?";
        selectionArgs.add(String.valueOf(mStatusId));
        selectionArgs.add(String.valueOf(mStatusId));// to select the original one
        // Rows come out in ascending _id order, so the list shows the conversation from lowest to
        // highest id.
        String sortOrder = " ORDER BY " + followedTable + "._id ASC";
        SQLiteDatabase database = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()));
        // The returned cursor is handed to the adapter by the callers through changeCursor.
        return database.rawQuery(queryStatuses + where + sortOrder,
                selectionArgs.toArray(new String[selectionArgs.size()]));
    }

    /**
     * Fetches the conversation over the network off the main thread and writes it into the
     * database; the Boolean parameter says whether to follow the in-reply-to chain, and the result
     * says whether anything was saved.
     */
    private class GetReplyTask extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * Counts the ancestor tweets saved by the chain walk and is used as the scroll position
         * after reload; e.g. two saved ancestors give position 2.
         */
        private int jumpTo = 0;
        @Override
        protected void onPreExecute() {
            mSwipeLayout.setRefreshing(true);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            boolean getData = false;
            boolean needCheckReplyTo = params[0];
            Twitter twitter = TwitterRest.getInstance(getActivity());

            try {
                // The chain walk runs only when the tweet answers another one and the caller asked
                // for it; a tweet opened from an already followed row skips it.
                if (mReplyToStatusId > 0 && needCheckReplyTo) {
                    twitter4j.Status status = twitter.showStatus(mReplyToStatusId);
                    if (!isCancelled() && status != null && getActivity() != null) {
                        saveTweet(status);
                        getData = true;
                        jumpTo++;
                        // Each saved ancestor supplies the next id to fetch; the loop ends when an
                        // id is not positive, e.g. a tweet answering nothing.
                        long inReplyToId = status.getInReplyToStatusId();
                        while (inReplyToId > 0) {
                            Log.i("In reply to", inReplyToId + "");
                            status = twitter.showStatus(inReplyToId);
                            if (!isCancelled() && status != null && getActivity() != null) {
                                saveTweet(status);
                                inReplyToId = status.getInReplyToStatusId();
                                jumpTo++;
                            } else {
                                // A cancelled task, a null status or a detached fragment ends the
                                // loop through the > 0 check.
                                inReplyToId = -1;
                            }
                        }
                    }
                }
                if (!isCancelled()) {
                    // Searches for tweets containing the author's name, limited to
                    // max_search_per_page results, then keeps only those answering exactly this
                    // tweet.
                    Query query = new Query(mScreenName);
                    int maxPerPage = getResources().getInteger(R.integer.max_search_per_page);
                    query.setCount(maxPerPage);
                    QueryResult queryResult = twitter.search(query);
                    List<twitter4j.Status> results = null;
                    if (!isCancelled()) {
                        results = queryResult.getTweets();
                    }
                    if (!isCancelled() && results != null) {
                        List<twitter4j.Status> replies = new ArrayList<>();
                        for (twitter4j.Status reply : results) {
                            if (reply.getInReplyToStatusId() == mStatusId) {
                                replies.add(reply);
                            }
                        }
                        // All replies are written inside one transaction so the list is stored as
                        // a unit; getActivity is checked because the database is opened through
                        // it.
                        if (!isCancelled() && isAdded() && replies.size() > 0 && getActivity() != null) {
                            GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                                    .beginTransaction();
                            for (twitter4j.Status reply : replies) {
                                saveTweet(reply);
                            }
                            GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                                    .setTransactionSuccessful();
                            GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                                    .endTransaction();
                            getData = true;
                        }
                    }
                }
            } catch (TwitterException e) {
                // Cancelling here routes completion to onCancelled, which stops the spinner, and
                // drops whatever was fetched before the failure from the display update.
                cancel(true);
            }
            return getData;
        }

        private void saveTweet(twitter4j.Status status) {
            // mapFollowed receives the opened tweet's id along with the status; getStatusFromDb
            // and deleteFollowed find reply rows through g_id equal to that id.
            ContentValues values = TwitterDbHelper.mapFollowed(status, mStatusId);
            GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                    .replaceOrThrow("followed_tweet",
                            null,
                            values);
            // The author row is refreshed too, since getStatusFromDb's INNER JOIN drops any tweet
            // without a matching user row.
            values = TwitterDbHelper.mapUser(status.getUser());
            GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                    .replaceOrThrow("user", null, values);
        }

        @Override
        protected void onPostExecute(Boolean getData) {
            // Skips all view work when the fragment has left its activity while the task ran.
            if (isAdded()) {
                if (getData) {
                    Cursor cursor = getStatusFromDb();
                    mReplyAdapter.changeCursor(cursor);
                    mReplyAdapter.notifyDataSetChanged();
                    // Scrolls to the count of saved ancestors; when nothing new was saved the list
                    // keeps its position and only the spinner stops.
                    mLinearLayoutManager.scrollToPosition(jumpTo);
                }
                mSwipeLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation from onStop or a TwitterException ends here, so the spinner is cleared
            // without reloading the list.
            if (isAdded()) {
                mSwipeLayout.setRefreshing(false);
            }
        }
    }
}
