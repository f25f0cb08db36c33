/*
 * Shows the user's direct-message conversations, one list row per partner, read from a per-account
 * SQLite "message" table that two background tasks fill from Twitter. One task fetches received
 * messages and the other fetches sent ones. Each task pages with a since id (newest seen) and a
 * max id (oldest seen), which are kept in fields and mirrored in a per-account SharedPreferences
 * file. TaskAction picks the first page (New), newer messages (Pull) or older messages (Scroll).
 * onStart either shows cached rows and refreshes when stale, or wipes the saved state and loads
 * from scratch. Swipe refresh and scrolling near the end start further fetches, and onStop saves
 * the list position and cancels running tasks.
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
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatia.giza.background.BackgroundSyncService;
import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.CircleTransformation;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.RoundedTransformation;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import java.util.concurrent.TimeUnit;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Implements OnScrollListener so that reaching the end of the list can load older pages in both
 * directions.
 */
public class MessageFragment extends Fragment implements AbsListView.OnScrollListener {
    /**
     * Base name of the per-account preferences file; onAttach appends the login user token to it.
     */
    public static final String SHARED_PREF = "message_fragment";
    public static final String SENDER_SINCE_ID = "sender_since";
    public static final String RECIPIENT_SINCE_ID = "recipient_since";
    public static final String SENDER_MAX_ID = "sender_max";
    public static final String RECIPIENT_MAX_ID = "recipient_max";
    /**
     * End-of-history flags, set when a non-Pull fetch returns fewer than min_count rows. Once set,
     * scroll loading stops for that direction until onStart clears the preferences because the
     * table is empty.
     */
    private static final String LAST_RECIPIENT = "max_recipient";
    private static final String LAST_SENDER = "max_sender";

    private ListView mListView;
    private MessageAdapter mAdapter;
    private View mFooter;
    private SwipeRefreshLayout mSwipeLayout;
    private OnOpenChatListener mListener;
    /**
     * Updated from the remaining count that each response reports. When it reaches 0, the run
     * methods still record the action but start no task.
     */
    private int mSenderRateLimit = 15;
    private int mRecipientRateLimit = 15;
    /**
     * Since ids hold the newest message id seen and max ids the oldest; 0 means none is known yet.
     */
    private long mSenderSince;
    private long mRecipientSince;
    private long mSenderMax;
    private long mRecipientMax;
    /**
     * Set in onPreExecute and cleared in onPostExecute or onCancelled, which run on the UI thread,
     * so each direction runs at most one task at a time.
     */
    private boolean mIsSenderRunning;
    private boolean mIsRecipientRunning;
    /**
     * Read by the task while it runs (paging, spinner choice, id update), so it must be assigned
     * before the task is executed.
     */
    private TaskAction mRecipientTaskAction;
    private TaskAction mSenderTaskAction;
    private boolean mCompact;

    private SharedPreferences mSharedPref;
    private SharedPreferences mSharedNotification;
    private BroadcastReceiver mNotifyReceiver;
    private BroadcastReceiver mBackToTopReceiver;
    /**
     * Set by the notification receiver when unread messages arrive. While true, scroll loading is
     * suppressed; a non-Scroll recipient fetch or clearNotification resets it.
     */
    private boolean mNewMessages;
    private AsyncTask mGetRecipientTask;
    private AsyncTask mGetSenderTask;
    private enum TaskAction {
        New, Pull, Scroll
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The adapter reads the same "compact" preference on its own, so the layout and the row
        // style stay consistent.
        mCompact = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("compact", false);
        final View root = inflater.inflate(mCompact? R.layout.fragment_message_compact : R.layout.fragment_message, container, false);
        initSwipeLayout(root);
        initListView(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Receivers are live only between onResume and onPause, so broadcasts sent while the
            // fragment is paused are not seen.
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mNotifyReceiver, new IntentFilter("com.selsatia.giza.broadcast.notification.state"));
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mBackToTopReceiver, new IntentFilter(" com.selsatia.giza.broadcast.back.to.top1"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mNotifyReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBackToTopReceiver);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host activity must implement OnOpenChatListener. A failed cast is rethrown with a
        // message that names the activity.
        try {
            mListener = (OnOpenChatListener) getActivity();
        } catch (final ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnOpenChatListener");
        }
        // Both file names end in the login user token, so each account keeps its own ids, list
        // position and notification count.
        mSharedPref = getActivity()
                .getSharedPreferences(SHARED_PREF + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
        mSharedNotification = getActivity().getSharedPreferences("notification_shared_preference"
                + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNotifyReceiver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                // Marks new messages only when the broadcast is for the message notification and
                // the stored unread count is still positive.
                final int notifyId = intent.getIntExtra("notification_id", 0);
                if (notifyId == BackgroundSyncService.MESSAGE_NOTIFICATION_ID
                        && mSharedNotification.getInt("new_message_count", 0) > 0) {
                    mNewMessages = true;
                }
            }
        };
        mBackToTopReceiver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                // Jumps to the first row below the optional header.
                mListView.setSelectionAfterHeaderView();
            }
        };
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The delete-account item is hidden while this fragment contributes to the menu.
        hideMenuItem(menu, R.id.action_delete_account);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void hideMenuItem(final Menu menu, final int id) {
        final MenuItem item = menu.findItem(id);
        if (item != null) item.setVisible(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are detached here because the list and swipe views outlive onDestroyView until
        // this point.
        mSwipeLayout.setOnRefreshListener(null);
        mListView.setOnScrollListener(null);
        mListView.setOnItemClickListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // With cached rows, show them at once and fetch only if stale. With an empty table, reset
        // everything and fetch both directions from the start.
        if (!isDbEmpty()) {
            showMessage();
            setListviewPosition();

            // Runs after setListviewPosition, which still needs the unread count to decide whether
            // to jump to the top.
            clearNotification();
            setIds();
            if (isLastUpdateTooLong()) {
                // With a known since id only newer messages are requested (Pull); otherwise the
                // first page is loaded (New).
                if (!mIsRecipientRunning) runRecipientMessageTask(mRecipientSince > 0 ? TaskAction.Pull : TaskAction.New);
                if (!mIsSenderRunning) runSenderMessageTask(mSenderSince > 0 ? TaskAction.Pull : TaskAction.New);
            }
        } else {
            // Clearing the preferences also removes the end-of-history flags and ids, so setIds
            // loads zeros and both tasks start fresh.
            final SharedPreferences.Editor editor =  mSharedPref.edit();
            editor.clear();
            editor.apply();
            setIds();
            runRecipientMessageTask(TaskAction.New);
            runSenderMessageTask(TaskAction.New);
        }
    }

    /**
     * Zeroes the unread count before broadcasting, so any receiver that checks the count,
     * including this fragment's own, sees no new messages. Resetting mNewMessages re-enables
     * scroll loading.
     */
    private void clearNotification() {
        if (mSharedNotification != null) {
            final SharedPreferences.Editor editor = mSharedNotification.edit();
            editor.putInt("new_message_count", 0);
            editor.apply();
            final Intent intent = new Intent("com.selsatia.giza.broadcast.notification.state");
            intent.putExtra("notification_id", BackgroundSyncService.MESSAGE_NOTIFICATION_ID);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
        mNewMessages = false;
    }

    private void setListviewPosition() {
        // With unread messages the list opens at the top, where the newest conversations are;
        // otherwise the saved position and pixel offset are restored.
        if (mSharedNotification.getInt("new_message_count", 0) > 0) {
            mListView.setSelectionAfterHeaderView();
        } else {
            mListView.setSelectionFromTop(mSharedPref.getInt("listview_position", 0),
                    mSharedPref.getInt("listview_offset", 0));
        }
    }

    /**
     * Loads the four paging ids from preferences; missing keys give 0, which marks the id as
     * unknown.
     */
    private void setIds() {
        mRecipientSince = mSharedPref.getLong(RECIPIENT_SINCE_ID, 0);
        mRecipientMax = mSharedPref.getLong(RECIPIENT_MAX_ID, 0);
        mSenderSince = mSharedPref.getLong(SENDER_SINCE_ID, 0);
        mSenderMax = mSharedPref.getLong(SENDER_MAX_ID, 0);

    }

    /**
     * Automatic refresh happens only when the "start_refresh" preference is on. With no stored
     * last_update it is always due; otherwise it is due after 10 minutes. For example, a last
     * update 11 minutes ago gives 660000 ms > 600000 ms, so true.
     */
    private boolean isLastUpdateTooLong() {
        final boolean sync = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("start_refresh", false);
        if (!sync) {
            return false;
        } else {
            final long last = mSharedPref.getLong("last_update", 0);
            if (last != 0) {
                return GizaHelper.getTimeNow() - last > TimeUnit.MINUTES.toMillis(10);
            }
            return true;
        }
    }

    private boolean isDbEmpty() {
        // Counts rows in the account's message table; 0 sends onStart down the reset path.
        final long count = DatabaseUtils.queryNumEntries(GizaHelper.getUserDbInstance(getActivity(),
                TwitterRest.getLoginUserToken(getActivity())), "message", null, null);
        return count == 0;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The position is saved before the tasks are cancelled, so the next onStart can restore
        // it.
        saveState();
        stopAsyncTask();
    }

    /**
     * Only RUNNING tasks are cancelled. cancel(true) routes them to onCancelled instead of
     * onPostExecute, where the running flags are cleared if the fragment is still added.
     */
    private void stopAsyncTask() {
        if (mGetRecipientTask != null && mGetRecipientTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetRecipientTask.cancel(true);
            mGetRecipientTask = null;
        }
        if (mGetSenderTask != null && mGetSenderTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetSenderTask.cancel(true);
            mGetSenderTask = null;
        }
    }

    private void saveState() {
        if (mSharedPref != null) {
            final SharedPreferences.Editor editor =  mSharedPref.edit();
            final View view = mListView.getChildAt(0);
            // The top of the first child is negative when that row is partly scrolled off.
            // Together with the first visible position it lets setSelectionFromTop restore the
            // exact scroll.
            editor.putInt("listview_offset", view != null ? view.getTop() : 0);
            editor.putInt("listview_position", mListView.getFirstVisiblePosition());
            editor.apply();
        }
    }

    private void runRecipientMessageTask(final TaskAction action) {
        // A call while a task is running is ignored, so overlapping triggers never queue a second
        // fetch. The action is stored even when the rate limit blocks the start.
        if (!mIsRecipientRunning) {
            mRecipientTaskAction = action;
            if (mRecipientRateLimit > 0) {
                mGetRecipientTask = new GetRecipientMessageTask()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void runSenderMessageTask(final TaskAction action) {
        if (!mIsSenderRunning) {
            mSenderTaskAction = action;
            if (mSenderRateLimit > 0) {
                // THREAD_POOL_EXECUTOR lets the sent and received fetches run in parallel rather
                // than one after the other.
                mGetSenderTask = new GetSenderMessageTask()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void initSwipeLayout(final View rootView) {
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        mSwipeLayout.setColorSchemeResources(android.R.color.white);
        mSwipeLayout.setProgressBackgroundColorSchemeResource(R.color.bg_blue);
        // A pull-to-refresh fetches both directions with the same New/Pull choice that onStart
        // makes.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                runRecipientMessageTask(mRecipientSince > 0 ? TaskAction.Pull : TaskAction.New);
                runSenderMessageTask(mSenderSince > 0 ? TaskAction.Pull : TaskAction.New);
            }
        });
        // move the progress indicator below the toolbar
        final TypedValue typedValue = new TypedValue();
        // Resolves the theme's actionBarSize attribute to a dimension resource, whose pixel size
        // becomes the indicator's end offset.
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
        mSwipeLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(typedValue.resourceId));
    }

    private void initListView(final View root) {
        mListView = (ListView) root.findViewById(R.id.message_list);
        mListView.setOnScrollListener(this);
        // The header exists only in the normal layout. It shifts list positions by one, which is
        // why "after header" selection is used for jumping to the top.
        if (!mCompact) {
            final View header = LayoutInflater.from(getActivity()).inflate(R.layout.list_header, mListView, false);
            mListView.addHeaderView(header);
        }
        // The footer holds the progress view that a Scroll fetch shows at the bottom of the list.
        final View footer = LayoutInflater.from(getActivity()).inflate(R.layout.list_footer, mListView, false);
        mFooter = footer.findViewById(R.id.list_footer);
        mListView.addFooterView(footer);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Header and footer rows yield null here and are ignored; data rows return the
                // adapter's cursor moved to that row.
                final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                if (cursor != null) {
                    mListener.onOpenChat(
                            cursor.getString(cursor.getColumnIndex("screen_name")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("image"))
                    );
                }
            }
        });
        // The adapter starts without a cursor; showMessage supplies one.
        mAdapter = new MessageAdapter(getActivity(), null);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Fetches received messages and drives the visible progress: the footer for Scroll, the swipe
     * spinner otherwise. On success it refreshes the list.
     */
    private class GetRecipientMessageTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Scroll shows the footer. Other actions show the spinner, clear the new-message flag
            // and stamp last_update, so staleness is measured from when the fetch started.
            if (mRecipientTaskAction == TaskAction.Scroll) {
                mFooter.setVisibility(View.VISIBLE);
            } else {
                mSwipeLayout.setRefreshing(true);
                mNewMessages = false;
                final SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putLong("last_update", GizaHelper.getTimeNow());
                editor.apply();
            }
            mIsRecipientRunning = true;
        }

        @Override
        protected Boolean doInBackground(final Void... voids) {
            final Twitter twitter = TwitterRest.getInstance(getActivity());
            try {
                final Paging paging = getPaging();
                final ResponseList<DirectMessage> received = twitter.getDirectMessages(paging);
                // A cancellation requested in getPaging or from onStop makes the response be
                // discarded here.
                if (!isCancelled() && received != null) {
                    if (received.getRateLimitStatus() != null) {
                        mRecipientRateLimit = received.getRateLimitStatus().getRemaining();
                    }
                    // A short page outside Pull means there is no older history, so the end flag
                    // stops further scroll loading. A short Pull is normal, because only new
                    // messages come back.
                    if (received.size() < getResources().getInteger(R.integer.min_count) &&
                            mRecipientTaskAction != TaskAction.Pull) {
                        final SharedPreferences.Editor editor = mSharedPref.edit();
                        editor.putBoolean(LAST_RECIPIENT, true);
                        editor.apply();
                    }
                    // An empty page leaves ids and the table untouched and returns false, so the
                    // list is not requeried.
                    if (!received.isEmpty()) {
                        saveIds(received);
                        saveMessageToDb(received, 0);
                        return true;
                    }
                }
            } catch (TwitterException|SQLException e) {
                // Twitter or database failures cancel the task, so onCancelled shows the failure
                // toast instead of onPostExecute running.
                cancel(true);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean isSuccess) {
            // The fragment may have been detached while the fetch ran; touching views or resources
            // then would fail.
            if (isAdded()) {
                if (isSuccess) {
                    showMessage();
                }
                mSwipeLayout.setRefreshing(false);
                mFooter.setVisibility(View.GONE);
                mIsRecipientRunning = false;
            }
        }

        @Override
        protected void onCancelled() {
            if (isAdded()) {
                mSwipeLayout.setRefreshing(false);
                mFooter.setVisibility(View.GONE);
                mIsRecipientRunning = false;
                GizaHelper.makeToast(R.string.toast_timeline_failed, getActivity(), android.R.color.holo_red_light);
            }
        }

        /**
         * Always requests page 1 with max_per_page items. Pull adds since_id to get only newer
         * messages. Scroll adds max_id, which the Twitter API treats as inclusive, so the oldest
         * stored message comes back again. Scroll without a max id cancels the task.
         */
        private Paging getPaging() {
            final Paging paging = new Paging(1, getResources().getInteger(R.integer.max_per_page));
            if (mRecipientTaskAction == TaskAction.Pull && mRecipientSince > 0) {
                paging.setSinceId(mRecipientSince);
            } else if (mRecipientTaskAction == TaskAction.Scroll) {
                if (mRecipientMax > 0) {
                    paging.setMaxId(mRecipientMax);
                } else {
                    cancel(true);
                }
            }
            return paging;
        }

        /**
         * Responses are newest first, so index 0 gives the new since id and the last item the new
         * max id. Example: a New page with ids 900 down to 700 stores since 900 and max 700. Only
         * positive ids are persisted.
         */
        private void saveIds(final ResponseList<DirectMessage> messages) {
            final long newest = messages.get(0).getId();
            final long oldest = messages.get(messages.size() - 1).getId();

            switch (mRecipientTaskAction) {
                case New:
                    if (newest > 0 && oldest > 0) {
                        mRecipientSince = newest;
                        mRecipientMax = oldest;
                    }
                    break;
                case Pull:
                    if (newest > 0) {
                        mRecipientSince = newest;
                        // A Pull moves the max id only when more than min_per_page rows came back;
                        // a small pull keeps the older boundary that was already stored.
                        if (messages.size() > getResources().getInteger(R.integer.min_per_page) &&
                                oldest > 0) {
                            mRecipientMax = oldest;
                        }
                    }
                    break;
                case Scroll:
                    // Scrolling reaches only older messages, so only the max id moves back.
                    if (oldest > 0) {
                        mRecipientMax = oldest;
                    }
                    break;
            }
            final SharedPreferences.Editor editor =  mSharedPref.edit();
            if (mRecipientSince > 0) {
                editor.putLong(RECIPIENT_SINCE_ID, mRecipientSince);
            }
            if (mRecipientMax > 0) {
                editor.putLong(RECIPIENT_MAX_ID, mRecipientMax);
            }
            editor.apply();
        }
    }

    /**
     * Same paging scheme as the recipient task but for sent messages, and without a spinner,
     * footer, toast or list refresh. Its rows show up the next time showMessage runs.
     */
    private class GetSenderMessageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            mIsSenderRunning = true;
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            final Twitter twitter = TwitterRest.getInstance(getActivity());
            try {
                final Paging paging = getPaging();
                final ResponseList<DirectMessage> sent = twitter.getSentDirectMessages(paging);
                if (!isCancelled() && sent != null) {
                    if (sent.getRateLimitStatus() != null) {
                        mSenderRateLimit = sent.getRateLimitStatus().getRemaining();
                    }
                    if (sent.size() < getResources().getInteger(R.integer.min_count) &&
                            mSenderTaskAction != TaskAction.Pull) {
                        final SharedPreferences.Editor editor = mSharedPref.edit();
                        editor.putBoolean(LAST_SENDER, true);
                        editor.apply();
                    }
                    if (!sent.isEmpty()) {
                        saveIds(sent);
                        // Sent rows are stored with send_by_me = 1 so the adapter can show the
                        // sent marker.
                        saveMessageToDb(sent, 1);
                    }
                }
            } catch (TwitterException|SQLException e) {
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (isAdded()) {
                // Only the running flag is reset; the list is not requeried after a sent fetch.
                mIsSenderRunning = false;
            }
        }

        @Override
        protected void onCancelled() {
            if (isAdded()) {
                mIsSenderRunning = false;
            }
        }

        /**
         * Identical rules to the recipient getPaging, using the sender ids and action.
         */
        private Paging getPaging() {
            final Paging paging = new Paging(1, getResources().getInteger(R.integer.max_per_page));
            if (mSenderTaskAction == TaskAction.Pull && mSenderSince > 0) {
                paging.setSinceId(mSenderSince);
            } else if (mSenderTaskAction == TaskAction.Scroll) {
                if (mSenderMax > 0) {
                    paging.setMaxId(mSenderMax);
                } else {
                    cancel(true);
                }
            }
            return paging;
        }

        /**
         * Same id bookkeeping as the recipient task, applied to the sender since and max ids and
         * their preference keys.
         */
        private void saveIds(final ResponseList<DirectMessage> sent) {
            final long newest = sent.get(0).getId();
            final long oldest = sent.get(sent.size() - 1).getId();

            switch (mSenderTaskAction) {
                case New:
                    if (newest > 0 && oldest > 0) {
                        mSenderSince = newest;
                        mSenderMax = oldest;
                    }
                    break;
                case Pull:
                    if (newest > 0) {
                        mSenderSince = newest;
                        if (sent.size() > getResources().getInteger(R.integer.min_per_page) &&
                                oldest > 0) {
                            mSenderMax = oldest;
                        }
                    }
                    break;
                case Scroll:
                    if (oldest > 0) {
                        mSenderMax = oldest;
                    }
                    break;
            }
            final SharedPreferences.Editor editor =  mSharedPref.edit();
            if (mSenderSince > 0) {
                editor.putLong(SENDER_SINCE_ID, mSenderSince);
            }
            if (mSenderMax > 0) {
                editor.putLong(SENDER_MAX_ID, mSenderMax);
            }
            editor.apply();

        }
    }

    /**
     * All rows of one page are written in a single transaction. replaceOrThrow throws SQLException
     * on failure, and endTransaction without setTransactionSuccessful then rolls back the whole
     * page. The exception reaches doInBackground, which cancels the task.
     */
    private void saveMessageToDb(final ResponseList<DirectMessage> messages, final int sendByMe) {
        GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                .beginTransaction();
        try {
            for (final DirectMessage message : messages) {
                final ContentValues values = TwitterDbHelper.mapMessage(message, sendByMe);
                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                        .replaceOrThrow("message", null, values);
            }
            GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                    .setTransactionSuccessful();
        } finally {
            GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                    .endTransaction();
        }
    }

    /**
     * The newest message of each screen_name gives one list row per conversation partner, newest _id
     * first. changeCursor closes the previous cursor.
     */
    private void showMessage() {
        final Cursor cursor = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                .query(true, "message", null, "_id IN (SELECT MAX(_id) FROM message GROUP BY screen_name)", null,
                        null, null, "_id DESC", null);
        mAdapter.changeCursor(cursor);
        mAdapter.notifyDataSetChanged();
        // After a Pull, new conversations sort to the top, so the list jumps there to show them.
        if (mRecipientTaskAction == TaskAction.Pull) {
            mListView.setSelectionAfterHeaderView();
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // Tagged image loads pause during touch scrolling and flinging and resume when scrolling
        // stops. Every state change also broadcasts a request to hide the ad.
        final Picasso picasso = Picasso.with(getActivity());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.selsatia.giza.broadcast.hide.ad"));
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
            picasso.pauseTag("picasso_tag");
            // Loads older pages when fewer than min_tweet_refresh rows remain below the last
            // visible one. Example: 40 items with row 37 last visible gives 3; with a threshold of
            // 5 this triggers. The count includes the header and footer views.
            if (view.getCount() - view.getLastVisiblePosition() < getResources().getInteger(R.integer.min_tweet_refresh) &&
                    !mNewMessages) {
                // Each direction loads only if its history has not ended and a max id exists to
                // page back from.
                if (!mSharedPref.getBoolean(LAST_RECIPIENT, false) && mRecipientMax > 0) {
                    runRecipientMessageTask(TaskAction.Scroll);
                }
                if (!mSharedPref.getBoolean(LAST_SENDER, false) && mSenderMax > 0) {
                    runSenderMessageTask(TaskAction.Scroll);
                }
            }
        } else {
            picasso.resumeTag("picasso_tag");
        }
    }

    /**
     * Required by the interface; loading is triggered from onScrollStateChanged instead.
     */
    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
    }

    /**
     * Implemented by the host activity to open a chat using the partner's screen name, display
     * name and image URL.
     */
    public interface OnOpenChatListener {
        public void onOpenChat(final String screenName, final String userName, final String imageUrl);
    }

    /**
     * Cached in each row's tag so bindView can reach the child views without looking them up
     * again.
     */
    static class ViewHolder {
        ImageView image;
        TextView message;
        TextView time;
        TextView name;
        View sendByMe;
    }

    /**
     * Binds one conversation row per cursor row. Font size, typeface, avatar shape and the compact
     * layout are read once in the constructor, so later preference changes need a new adapter.
     */
    private static class MessageAdapter extends CursorAdapter {

        private int fontSize = 15;
        private final boolean lightFont;
        private final boolean circularImage;
        private boolean compact;

        public MessageAdapter(final Context context, final Cursor c) {
            super(context, c, 0);
            fontSize = GizaHelper.getFontSize(context);
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            lightFont = preferences.getBoolean("light_font", true);
            circularImage = preferences.getBoolean("circular_image", true);
            compact = preferences.getBoolean("compact", false);
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            // The row layout follows the compact preference, matching the fragment layout choice.
            final View layout = LayoutInflater.from(context).inflate(compact? R.layout.row_message_compact : R.layout.row_message, parent, false);
            if (layout != null) {
                final ViewHolder holder = new ViewHolder();
                holder.image = (ImageView) layout.findViewById(R.id.status_image);
                holder.message = (TextView) layout.findViewById(R.id.status_text);
                holder.message.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                holder.message.setTypeface(lightFont?
                        Typeface.create("sans-serif-light", Typeface.NORMAL) :
                        Typeface.create("sans-serif", Typeface.NORMAL));
                holder.time = (TextView) layout.findViewById(R.id.status_subtitle);
                holder.name = (TextView) layout.findViewById(R.id.status_title);
                holder.sendByMe = layout.findViewById(R.id.message_send_by_me);
                layout.setTag(holder);
            }
            return layout;
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            final String imageUrl = cursor.getString(cursor.getColumnIndex("image"));
            // Rows are recycled, so any pending load for this ImageView is cancelled first to keep
            // an earlier row's avatar from landing here.
            Picasso.with(context).cancelRequest(holder.image);
            if (!"".equals(imageUrl)) {
                // Loads carry "picasso_tag" so that the scroll listener can pause and resume them
                // as a group.
                Picasso.with(context)
                        .load(imageUrl)
                        .fit()
                        .transform(circularImage? new CircleTransformation() : new  RoundedTransformation())
                        .tag("picasso_tag")
                        .into(holder.image);
            }
            holder.message.setText(cursor.getString(cursor.getColumnIndex("text")));
            // created_at is in milliseconds and is shown relative to now, with abbreviated units
            // and one-second resolution.
            final long created = cursor.getLong(cursor.getColumnIndex("created_at"));
            holder.time.setText(DateUtils.getRelativeTimeSpanString(created, System.currentTimeMillis(),
                    DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString()); // relative time
            holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
            // In the normal layout the relative time is prefixed with the partner's screen name.
            if (!compact) {
                holder.time.setText(cursor.getString(cursor.getColumnIndex("screen_name")) +
                        " - " + holder.time.getText()); // "screen_name - time"
            }
            // The sent marker is shown only for rows stored by the sent-message task.
            final int sendByMe = cursor.getInt(cursor.getColumnIndex("send_by_me"));
            holder.sendByMe.setVisibility(sendByMe == 1 ? View.VISIBLE : View.GONE); // message send by me
        }
    }
}
