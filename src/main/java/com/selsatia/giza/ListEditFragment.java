/*
 * Lets the user create or edit a Twitter user list's name, description and public flag, delete the
 * list, and page through its members, adding or removing each one. List fields are read from the
 * local "list" table, and saves and deletes go through twitter4j before the local tables are
 * brought in line. Member pages are fetched into the "user_cache" table, and a CursorAdapter over
 * that table draws the rows; each row's toggle calls back into deleteMember. Background tasks
 * write mListId, mCursor, mRateLimit and mTaskRunning, which the scroll listener and menu handlers
 * read on the UI thread. mListId must be set in onAttach before onCreateView, and members load
 * only after the list button is pressed.
 */
package com.selsatia.giza;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.CircleTransformation;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.RoundedTransformation;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.UserList;

public class ListEditFragment extends Fragment {

    /**
     * Argument key for the list id; a value equal to NEW_LIST, zero, makes the screen create a
     * list instead of editing one.
     */
    private static final String LIST_ID = "list_id";
    private static final int NEW_LIST = 0;

    /**
     * Action broadcast locally after a successful save and also after a successful delete.
     */
    public static final String BROADCAST_LIST_SAVED = "com.selsatia.giza.broadcase.list.saved";

    // Saving UI state
    private String mName;
    /**
     * mName, mDescription and mIsPublic are copied from the editors in saveList because ListTask
     * reads these fields on its background thread rather than the views.
     */
    private String mDescription;
    private boolean mIsPublic;
    /**
     * Set in ShowListMemberTask.onPreExecute and cleared when it finishes or is cancelled, so
     * scrolling never starts a second page fetch while one is running.
     */
    private boolean mTaskRunning;

    private long mListId;           // new = 0
    /**
     * Paging cursor passed to getUserListMembers; -1 asks for the first page, each loaded page
     * replaces it with its next cursor, and the scroll listener stops fetching once it is 0.
     */
    private long mCursor = -1;
    /**
     * Requests left according to the last page's rate limit status; paging by scroll stops when it
     * reaches 0.
     */
    private int mRateLimit = 15;
    /**
     * The list's list_order, read in showList and written back by ListTask so a saved list keeps
     * its place; it stays 0 for a new list.
     */
    private int mOrder;

    private enum ListState {
        New, Scroll
    }

    /**
     * Chooses the progress shown by ShowListMemberTask: New hides the list button and shows the
     * full-screen progress, Scroll shows the list footer.
     */
    private ListState mListState;
    private View mListButton;
    private View mFooter;
    private View mProgress;
    private TextView mNameEditor;
    private TextView mDescriptionEditor;
    private CheckBox mPublicCheckBox;
    private MenuItem mMenuSave;

    private ListView mListView;
    private MemberAdapter mAdapter;

    private ActionBar mActionBar;
    private InputMethodManager mInput;

    /**
     * Kept so onStop can cancel them; DeleteMemberTask instances are not kept, so onStop leaves
     * them running.
     */
    private AsyncTask mListTask;
    private AsyncTask mDeleteTask;
    private AsyncTask mListMemberTask;

    /**
     * Pass NEW_LIST, zero, to open the screen for creating a list.
     */
    public static ListEditFragment newInstance(long listId) {
        Bundle args = new Bundle();
        args.putLong(LIST_ID, listId);

        ListEditFragment fragment = new ListEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null) {
            // Read here so onCreateView, onResume and onCreateOptionsMenu all see the id.
            mListId = getArguments().getLong(LIST_ID);
        }
        mInput = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        mProgress = view.findViewById(R.id.progress);
        mNameEditor = (TextView) view.findViewById(R.id.list_editor_name);
        mDescriptionEditor = (TextView) view.findViewById(R.id.list_editor_description);
        mPublicCheckBox = (CheckBox) view.findViewById(R.id.list_editor_public);

        mListView = (ListView) view.findViewById(R.id.list_member);
        initListView();

        // Show saved list
        if (mListId != NEW_LIST) {
            showList();

            // The load-members button exists only for a saved list, since a new list has no
            // members to fetch.
            mListButton = view.findViewById(R.id.list_button);
            mListButton.setVisibility(View.VISIBLE);
            mListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SQLiteDatabase db = GizaHelper.getUserDbInstance(getActivity(),
                            TwitterRest.getLoginUserToken(getActivity()));
                    // The adapter queries the whole user_cache table, so clearing it first leaves
                    // only the members fetched from here on.
                    db.delete("user_cache", null, null);

                    mListState = ListState.New;
                    mListMemberTask = new ShowListMemberTask().execute();
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActionBar != null) {
            if (mListId == NEW_LIST) {
                mActionBar.setTitle(getString(R.string.title_list_create));
            } else {
                mActionBar.setTitle(getString(R.string.title_list_edit));
            }
            mActionBar.setSubtitle("");
            mActionBar.setDisplayShowCustomEnabled(false);
        }
    }

    private void initListView() {
        // The footer is added before setAdapter, which ListView on older platform versions
        // requires.
        View footerView = LayoutInflater.from(getActivity())
                .inflate(R.layout.list_footer, mListView, false);
        mFooter = footerView.findViewById(R.id.list_footer);
        mListView.addFooterView(footerView);

        // Starts with no cursor; rows appear once getMemberFromDb hands it one.
        mAdapter = new MemberAdapter(getActivity(), null, this);
        mListView.setAdapter(mAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Picasso picasso = Picasso.with(getActivity());

                if (scrollState == SCROLL_STATE_TOUCH_SCROLL
                        || scrollState == SCROLL_STATE_FLING) {
                    // Image loads tagged "picasso_tag" in bindView are paused while the list moves
                    // and resumed when it settles.
                    picasso.pauseTag("picasso_tag");

                    // Rows below the last visible one, footer included: with 40 rows and position
                    // 35 last visible, lastItem is 5, so the next page is fetched whenever
                    // min_user_refresh is above 5.
                    int lastItem = view.getCount() - view.getLastVisiblePosition();
                    if (lastItem < getResources().getInteger(R.integer.min_user_refresh)
                            && mCursor != 0
                            && mRateLimit > 0
                            && !mTaskRunning) {
                        mListState = ListState.Scroll;
                        mListMemberTask = new ShowListMemberTask().execute();
                    }
                } else {
                    picasso.resumeTag("picasso_tag");
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // cancel(true) makes each task end in onCancelled, and nulling the field lets
        // DeleteTask.onCancelled tell this case apart from a failed request.
        if (mListTask != null && mListTask.getStatus() == AsyncTask.Status.RUNNING) {
            mListTask.cancel(true);
            mListTask = null;
        }

        if (mDeleteTask != null && mDeleteTask.getStatus() == AsyncTask.Status.RUNNING) {
            mDeleteTask.cancel(true);
            mDeleteTask = null;
        }

        if (mListMemberTask != null && mListMemberTask.getStatus() == AsyncTask.Status.RUNNING) {
            mListMemberTask.cancel(true);
            mListMemberTask = null;
        }

        hideKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListView.setOnScrollListener(null);
        if (mListButton !=null) mListButton.setOnClickListener(null);
        // changeCursor closes the members cursor last shown.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list, menu);

        // Hide menu item
        mMenuSave = menu.findItem(R.id.action_list_save);
        GizaHelper.hideMenuItem(menu, R.id.action_search);
        // Only a saved list can be deleted.
        if (mListId == NEW_LIST) GizaHelper.hideMenuItem(menu, R.id.action_list_delete);
        GizaHelper.hideMenuItem(menu, R.id.action_list_create);
        GizaHelper.hideMenuItem(menu, R.id.action_list_edit);
        GizaHelper.hideMenuItem(menu, R.id.action_delete_account);
        GizaHelper.hideMenuItem(menu, R.id.action_list_reorder);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_list_delete:
                mDeleteTask = new DeleteTask().execute();
                break;
            case R.id.action_list_save:
                // ListTask changes the title to the saving text until it finishes, so a tap while
                // a save is running does nothing.
                if (mMenuSave.getTitle().equals(getString(R.string.user_edit_save))) {
                    saveList();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void hideKeyboard() {
        // Each editor's window token is passed so the keyboard closes whichever field had focus.
        mInput.hideSoftInputFromWindow(mNameEditor.getWindowToken(), 0);
        mInput.hideSoftInputFromWindow(mDescriptionEditor.getWindowToken(), 0);
    }

    private void showList() {
        SQLiteDatabase db = GizaHelper.getUserDbInstance(getActivity(),
                TwitterRest.getLoginUserToken(getActivity()));
        // Reads the saved row for mListId; the public column holds 1 for a public list.
        Cursor cursor = db.query("list", null,
                "_id = ?", new String[]{String.valueOf(mListId)},
                null, null, null);
        try {
            cursor.moveToFirst();
            mNameEditor.setText(cursor.getString(cursor.getColumnIndex("name")));
            mDescriptionEditor.setText(
                    cursor.getString(cursor.getColumnIndex("description")));

            boolean isPublic = cursor.getInt(cursor.getColumnIndex("public")) == 1;
            mPublicCheckBox.setChecked(isPublic);
            mOrder = cursor.getInt(cursor.getColumnIndex("list_order"));

        } finally {
            cursor.close();
        }
    }

    private void saveList() {
        if (mNameEditor.getText() != null) mName = mNameEditor.getText().toString();
        if (mDescriptionEditor.getText() != null)
            mDescription = mDescriptionEditor.getText().toString();
        mIsPublic = mPublicCheckBox.isChecked();

        // An empty name only shows a red toast; no request is sent.
        if ("".equals(mName)) {
            GizaHelper.makeToast(R.string.toast_list_title_empty, getActivity(),
                    android.R.color.holo_red_light);
        } else {
            mListTask = new ListTask().execute();
        }
    }

    /**
     * Gives the adapter a fresh query over every user_cache row, in table order; changeCursor
     * closes the cursor it replaces.
     */
    private void getMemberFromDb() {
        if (mAdapter != null) {
            SQLiteDatabase db = GizaHelper.getUserDbInstance(getActivity(),
                    TwitterRest.getLoginUserToken(getActivity()));
            Cursor cursor = db.query("user_cache", null,
                    null, null, null, null, null);
            mAdapter.changeCursor(cursor);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * isMember 1 removes the user from the list, any other value adds them. The thread pool
     * executor lets several toggles run at once instead of queuing behind the serial executor the
     * other tasks use.
     */
    protected void deleteMember(int isMember, long userId) {
        new DeleteMemberTask(isMember).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);
    }

    /**
     * Creates the list when mListId is NEW_LIST, otherwise updates it, then stores the returned
     * list in the local "list" table. A TwitterException cancels the task, so onCancelled shows
     * the failure toast instead of onPostExecute.
     */
    private class ListTask extends AsyncTask<Void, Void, Void> {

        private UserList assignedList;

        @Override
        protected void onPreExecute() {
            GizaHelper.makeToast(R.string.toast_saving_list, getActivity(), R.color.bg_blue);
            // The changed title blocks further saves until onPostExecute or onCancelled sets it
            // back.
            mMenuSave.setTitle(getString(R.string.user_edit_saving));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The screen can be left during the request, so the activity is taken once, before it.
            Context context = getActivity();
            Twitter twitter = TwitterRest.getInstance(context);
            try {
                if (mListId == NEW_LIST) {
                    assignedList = twitter.createUserList(mName, mIsPublic, mDescription);
                    // Later saves from this screen update the created list rather than make another.
                    mListId = assignedList.getId();
                } else {
                    assignedList = twitter.updateUserList(mListId, mName, mIsPublic, mDescription);
                }

                // Skipped when onStop cancelled the task during the request, so the local row is
                // not written after the screen has gone.
                if (!isCancelled() && assignedList != null) {
                    // Passing mOrder keeps the list's position in the local ordering.
                    ContentValues values = TwitterDbHelper.mapList(assignedList, mOrder);
                    SQLiteDatabase db = GizaHelper.getUserDbInstance(context,
                            TwitterRest.getLoginUserToken(context));
                    // Replaces any row with the same key, so an update overwrites the old local
                    // copy.
                    db.replaceOrThrow("list", null, values);
                }

            } catch (TwitterException e) {
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Change menu item name back
            if (isAdded()) {
                mMenuSave.setTitle(getString(R.string.user_edit_save));
                GizaHelper.makeToast(R.string.toast_save_list_success, getActivity(), R.color.bg_green);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                        new Intent(BROADCAST_LIST_SAVED));
            }
        }

        @Override
        protected void onCancelled() {
            if (isAdded()) {
                mMenuSave.setTitle(getString(R.string.user_edit_save));
                GizaHelper.makeToast(R.string.toast_save_list_fail, getActivity(), R.color.bg_red);
            }
        }


    }

    /**
     * Destroys the list on Twitter, then deletes its local row and its rows in list_status. On
     * success it sends the same BROADCAST_LIST_SAVED action that saving does.
     */
    private class DeleteTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            GizaHelper.makeToast(R.string.toast_deleting_list, getActivity(), R.color.bg_blue);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context context = getActivity();
            Twitter twitter = TwitterRest.getInstance(context);
            try {
                twitter.destroyUserList(mListId);

                // Local rows are kept if onStop cancelled the task while the request was running.
                if (!isCancelled()) {
                    SQLiteDatabase db = GizaHelper.getUserDbInstance(context,
                            TwitterRest.getLoginUserToken(context));
                    db.delete("list", "_id = ?",
                            new String[]{String.valueOf(mListId)});

                    db = GizaHelper.getUserDbInstance(context,
                            TwitterRest.getLoginUserToken(context));
                    db.delete("list_status", "list_id = ?",
                            new String[]{String.valueOf(mListId)});

                }

            } catch (TwitterException e) {
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isAdded()) {
                GizaHelper.makeToast(R.string.toast_delete_list_success, getActivity(), R.color.bg_green);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                        new Intent(BROADCAST_LIST_SAVED));
            }
        }

        @Override
        protected void onCancelled() {
            // A task that onStop cancelled may have deleted the list, so only a failed request
            // is reported.
            if (isAdded() && mDeleteTask == this) {
                GizaHelper.makeToast(R.string.toast_delete_list_failed, getActivity(), R.color.bg_red);
            }
        }
    }

    /**
     * Fetches one page of members at mCursor and writes them into user_cache. The result is true
     * only for a non-empty page, and only then does onPostExecute show and requery the list.
     */
    private class ShowListMemberTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Reads mListState on the UI thread before the request, choosing between the full
            // progress and the footer.
            if (mListState == ListState.New) {
                mListButton.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
            } else {
                mFooter.setVisibility(View.VISIBLE);
            }
            mTaskRunning = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Context context = getActivity();
            Twitter twitter = TwitterRest.getInstance(context);

            try {
                PagableResponseList<User> members = twitter.getUserListMembers(mListId, mCursor);

                if (!isCancelled() && members != null && members.size() > 0) {
                    // Only a non-empty page updates the rate limit and cursor, so an empty page
                    // leaves both as they were.
                    if (members.getRateLimitStatus() != null)
                        mRateLimit = members.getRateLimitStatus().getRemaining();
                    mCursor = members.getNextCursor();

                    SQLiteDatabase db = GizaHelper.getUserDbInstance(context,
                            TwitterRest.getLoginUserToken(context));
                    // The whole page is written in one transaction; rows count only because
                    // setTransactionSuccessful is called before endTransaction.
                    db.beginTransaction();

                    for (User item : members) {

                        // replaceOrThrow overwrites a user already cached from an earlier page or
                        // screen.
                        ContentValues values = TwitterDbHelper.mapUserCache(item, null);
                        db = GizaHelper.getUserDbInstance(context,
                                TwitterRest.getLoginUserToken(context));
                        db.replaceOrThrow("user_cache", null, values);
                    }

                    db = GizaHelper.getUserDbInstance(context,
                            TwitterRest.getLoginUserToken(context));
                    db.setTransactionSuccessful();
                    db = GizaHelper.getUserDbInstance(context,
                            TwitterRest.getLoginUserToken(context));
                    db.endTransaction();
                    return true;
                }

            } catch (TwitterException e) {
                // Marks the task cancelled so onCancelled, not onPostExecute, restores the screen.
                cancel(true);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (isAdded()) {
                if (result) {
                    // The list view becomes visible the first time a page arrives.
                    mListView.setVisibility(View.VISIBLE);
                    getMemberFromDb();
                }
                // Both indicators are hidden whichever one onPreExecute showed.
                mFooter.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                mTaskRunning = false;
            }

        }

        @Override
        protected void onCancelled() {
            if (isAdded()) {
                // mCursor still being -1 means no page ever loaded, so the button is shown again
                // for another try.
                if (mCursor == -1) mListButton.setVisibility(View.VISIBLE);
                mFooter.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                mTaskRunning = false;
            }
        }
    }

    /**
     * Toggles one user's membership: isMember 1 removes them, 0 adds them. It then flips
     * is_following for that user in user_cache and requeries the adapter.
     */
    private class DeleteMemberTask extends AsyncTask<Long, Void, Void> {

        private int isMember;

        public DeleteMemberTask(int isMember) {
            this.isMember = isMember;
        }

        @Override
        protected Void doInBackground(Long... params) {
            long userId = params[0];

            Context context = getActivity();
            Twitter twitter = TwitterRest.getInstance(context);

            try {
                if (isMember == 1) {
                    twitter.destroyUserListMember(mListId, userId);
                } else {
                    twitter.createUserListMember(mListId, userId);
                }

                if (!isCancelled()) {
                    ContentValues values = new ContentValues();
                    // Stores the new state: a member (1) becomes 0 after removal, a non-member (0)
                    // becomes 1 after being added.
                    values.put("is_following", (isMember == 0) ? 1 : 0);
                    SQLiteDatabase db = GizaHelper.getUserDbInstance(context,
                            TwitterRest.getLoginUserToken(context));
                    db.update("user_cache", values,
                            "cache_user_id =?", new String[]{String.valueOf(userId)});
                }

            } catch (TwitterException e) {
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The screen may have been left meanwhile; getActivity() is null then.
            if (isAdded()) {
                // Requeries so the row's toggle and its listener pick up the changed is_following
                // value.
                getMemberFromDb();

                // isMember still holds the state from before the request, so 1 selects the removal
                // messages.
                int toast = (isMember == 1) ? R.string.toast_remove_member_success
                        : R.string.toast_add_list_success;
                GizaHelper.makeToast(toast, getActivity(), R.color.bg_green);
            }
        }

        @Override
        protected void onCancelled() {
            if (isAdded()) {
                int toast = (isMember == 1) ? R.string.toast_remove_member_failed
                        : R.string.toast_add_list_failed;
                GizaHelper.makeToast(toast, getActivity(), R.color.bg_red);
            }
        }
    }

    /**
     * Static with a weak reference so that rows and their listeners do not keep the fragment
     * alive. The circular_image preference is read once, when the adapter is built.
     */
    private static class MemberAdapter extends CursorAdapter {

        private boolean circularImage;
        private final WeakReference<ListEditFragment> weakFragment;

        public MemberAdapter(Context context, Cursor c, ListEditFragment fragment) {
            super(context, c, 0);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            circularImage = prefs.getBoolean("circular_image", true);
            weakFragment = new WeakReference<>(fragment);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.row_list_member, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.image);
            holder.name = (TextView) view.findViewById(R.id.user_name);
            holder.screenName = (TextView) view.findViewById(R.id.user_screen_name);
            holder.description = (TextView) view.findViewById(R.id.description);
            holder.verified = (ImageView) view.findViewById(R.id.verified);
            holder.delete = (ToggleButton) view.findViewById(R.id.list_member_delete);

            // One listener per row view, stored as a tag keyed by the toggle's id; bindView finds
            // it there and sets it to the user the recycled row now shows.
            DeleteClickListener listener = new DeleteClickListener();
            holder.delete.setOnClickListener(listener);
            view.setTag(holder.delete.getId(), listener);
            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
            holder.screenName.setText(
                    cursor.getString(cursor.getColumnIndex("screen_name")));

            String imageUrl = cursor.getString(cursor.getColumnIndex("image"));
            // Cancels any load still going into this recycled image view; an empty image URL
            // starts no new load.
            Picasso.with(context).cancelRequest(holder.image);
            if (!"".equals(imageUrl)) {
                // The "picasso_tag" tag is what the scroll listener pauses and resumes.
                Picasso.with(context).load(imageUrl).fit()
                        .transform(circularImage ? new CircleTransformation() : new RoundedTransformation())
                        .tag("picasso_tag")
                        .into(holder.image);
            }

            boolean isVerified = cursor.getInt(cursor.getColumnIndex("is_verified")) == 1 ;
            holder.verified.setVisibility((isVerified) ? View.VISIBLE : View.GONE);
            holder.description.setText(GizaHelper.changeTextColor(cursor.getString(cursor.getColumnIndex(
                    "description")), context));

            // isMember
            int isMember = cursor.getInt(cursor.getColumnIndex("is_following"));
            holder.delete.setChecked((isMember == 1));
            DeleteClickListener listener = (DeleteClickListener) view.getTag(holder.delete.getId());
            long userId = cursor.getLong(cursor.getColumnIndex("cache_user_id"));
            listener.setArguments(userId, isMember, weakFragment);
        }

        private static class ViewHolder {
            ImageView image;
            TextView name;
            TextView screenName;
            TextView description;
            ImageView verified;
            ToggleButton delete;
        }

        /**
         * Holds the user id, membership flag and fragment reference of the row last bound to this
         * view.
         */
        private static class DeleteClickListener implements View.OnClickListener {

            private long userId;
            private int isMember;
            private WeakReference<ListEditFragment> weakFragment;

            public void setArguments(long userId, int isMember,
                                     WeakReference<ListEditFragment> weakFragment) {
                this.userId = userId;
                this.isMember = isMember;
                this.weakFragment = weakFragment;
            }

            @Override
            public void onClick(View v) {
                ListEditFragment fragment = weakFragment.get();
                if (fragment != null) {
                    ((TextView) v).setText(isMember == 1 ? fragment.getString(R.string.layout_add)
                            : fragment.getString(R.string.layout_delete));

                    // Nothing happens if the fragment has already been collected.
                    fragment.deleteMember(isMember, userId);
                }
            }
        }
    }
}
