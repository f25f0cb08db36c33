/*
 * Shows a direct-message conversation with one account, read from the "message" table of a
 * per-user local database filtered by screen_name. Messages from the other side appear on the left
 * with an avatar, and the user's own appear on the right. Sending and deleting run in AsyncTasks
 * that call the API through twitter4j, then write or delete the local row and swap a fresh cursor
 * into the adapter. newInstance stores the arguments, and onCreate reads them before onCreateView
 * needs mScreenName to build the list. A banner ad is loaded when the host activity allows it and
 * is torn down the first time the editor gains focus.
 */
package com.selsatia.giza;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import twitter4j.DirectMessage;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class ChatFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String SCREEN_NAME = "screen name";
    private static final String NAME = "name";
    private static final String IMAGE = "image";

    private String mName, mScreenName;

    /**
     * The handles of the last started tasks, kept so onStop can cancel them; they are null until a
     * task starts, and are cleared again after a cancel.
     */
    private AsyncTask mSendMessageTask;
    private AsyncTask mDeleteMessageTask;
    private InputMethodManager mInput;
    private View mProgress, mSend;
    private EditText mEditor;
    private ChatAdapter mChatAdapter;
    private ListView mListView;

    private ActionBar mActionBar;

    private AdView mAdView;

    /**
     * Arguments go in a Bundle rather than the constructor, because the framework re-creates
     * fragments through the no-argument constructor and restores only the arguments.
     */
    public static ChatFragment newInstance(String screenName, String name, String image) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString(SCREEN_NAME, screenName);
        args.putString(NAME, name);
        args.putString(IMAGE, image);
        chatFragment.setArguments(args);
        return chatFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity or this cast throws; onResume later writes the
        // chat title into this action bar.
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        mInput = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the search item would stay
        // visible.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mScreenName = getArguments().getString(SCREEN_NAME);
            mName = getArguments().getString(NAME);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a task in RUNNING state is cancelled; cancel(true) interrupts its worker, and it
        // then ends in onCancelled instead of onPostExecute.
        if (mSendMessageTask != null && mSendMessageTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSendMessageTask.cancel(true);
            mSendMessageTask = null;
        }
        if (mDeleteMessageTask != null && mDeleteMessageTask.getStatus() == AsyncTask.Status.RUNNING) {
            mDeleteMessageTask.cancel(true);
            mDeleteMessageTask = null;
        }
        hideKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        // With an empty screen name no list or adapter is set up, so mListView and mChatAdapter
        // stay null; onDestroy checks mListView for this reason.
        if (!TextUtils.isEmpty(mScreenName))
            showChat(view);

        // These two calls assign mSend and mEditor, which onDestroy later dereferences without
        // null checks.
        sendMessageListener(view);
        editorFocusListener(view);
        // Shown by SendMessageTask while a send is in flight and hidden when it ends.
        mProgress = view.findViewById(android.R.id.empty);
        showAds(view);

        return view;
    }

    private void showAds(View view) {
        if (getActivity() != null) {

            // This cast assumes the host is a MainActivity.
            boolean showAds = ((MainActivity) getActivity()).showAds();

            if (showAds) {

                // When ads are off, mAdView stays null, and the lifecycle methods and the focus
                // listener skip it.
                mAdView = (AdView) view.findViewById(R.id.adView);

                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        // The null check covers a callback that arrives after the focus listener
                        // has destroyed the view and nulled the field.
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
    }


    @Override
    public void onResume() {
        super.onResume();
        // Setting the title on resume means it is applied again whenever this fragment returns to
        // the foreground.
        if (!TextUtils.isEmpty(mName) && mActionBar != null)
            showChatTarget();

        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null)
            mAdView.pause();
    }

    @Override
    public void onDestroy() {
        // The ad is destroyed before super.onDestroy, while the fragment is still in a usable
        // state.
        if (mAdView != null)
            mAdView.destroy();

        super.onDestroy();

        mEditor.setOnFocusChangeListener(null);
        mSend.setOnClickListener(null);
        // the list only exists when a chat was shown
        if (mListView != null) {
            // changeCursor(null) closes the adapter's current cursor, so the database query is not
            // left open.
            mChatAdapter.changeCursor(null);
            mListView.setOnItemLongClickListener(null);
            mListView.setOnItemClickListener(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the search item that the activity's menu adds; hideMenuItem tolerates its absence,
        // since findItem returns null then.
        hideMenuItem(menu, R.id.action_search);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void hideMenuItem(Menu menu, int id) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem != null)
            menuItem.setVisible(false);
    }

    private void hideKeyboard() {
        if (mInput != null && mEditor != null) {
            mInput.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
        }
    }

    private void editorFocusListener(View view) {
        mEditor = (EditText) view.findViewById(R.id.chat_editor);
        mEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The first focus removes the ad for good: it is hidden, destroyed and nulled, so
                // later focus changes and onResume or onPause no longer touch it.
                if (hasFocus && mAdView != null) {
                    mAdView.setVisibility(View.GONE);
                    mAdView.destroy();
                    mAdView = null;
                }
            }
        });
    }

    private void sendMessageListener(View view) {
        mSend = view.findViewById(R.id.chat_send);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty editor sends nothing, nor does a tap while a send still runs.
                if (mEditor.getText() != null && mEditor.getText().length() > 0
                        && (mSendMessageTask == null || mSendMessageTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    // The field keeps the running task, so onStop can cancel it. The thread pool
                    // lets it run alongside a delete task started with execute().
                    mSendMessageTask = new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mEditor.getText().toString());
                }
            }
        });
    }

    private void showChatTarget() {
        mActionBar.setTitle(mName);
        mActionBar.setSubtitle(mScreenName);
    }

    private void showChat(View view) {
        if (getActivity() != null) {
            Cursor cursor = getMessageFromDb();

            mListView = (ListView) view.findViewById(R.id.list_chat);

            // Closes the cursor held by a previous adapter before the new adapter replaces it.
            if (mChatAdapter != null) {
                mChatAdapter.changeCursor(null);
            }
            mChatAdapter = new ChatAdapter(getActivity(), cursor);
            mListView.setAdapter(mChatAdapter);

            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // A CursorAdapter returns its cursor moved to the pressed row, so the column
                    // read below belongs to that message.
                    Cursor cursor = (Cursor) adapterView.getItemAtPosition(i);
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the text of the pressed row. Returning true keeps the release from
                    // also counting as a click.
                    ClipData clip = ClipData.newPlainText("Tweet", cursor.getString(cursor.getColumnIndex("text")));
                    clipboard.setPrimaryClip(clip);
                    GizaHelper.makeToast(R.string.toast_copy_link, getActivity(), R.color.bg_green);
                    return true;
                }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, View view, final int position, long l) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.dialog_delete_dm));
                    builder.setPositiveButton(getString(R.string.layout_delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The row is looked up by the position captured when the dialog
                            // opened, at the moment the delete is confirmed.
                            Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                            long id = cursor.getLong(cursor.getColumnIndex("_id"));
                            // execute() uses AsyncTask's serial executor; the handle is stored so
                            // onStop can cancel the delete.
                            mDeleteMessageTask = new DeleteMessageTask().execute(id);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Selects all columns of the rows whose screen_name equals mScreenName; with no orderBy, the
     * row order is left to SQLite.
     */
    private Cursor getMessageFromDb() {
        return GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                .query("message", null, "screen_name = ?", new String[]{mScreenName}, null, null, null);
    }

    /**
     * Font size and typeface choice are read once, in the constructor, so a changed preference
     * takes effect only when showChat builds a new adapter.
     */
    private static class ChatAdapter extends CursorAdapter {

        /**
         * The 15 is replaced in the constructor by the value from GizaHelper.getFontSize.
         */
        private int fontSize = 15;
        private final boolean lightFont;

        public ChatAdapter(Context context, Cursor c) {
            super(context, c, 0);
            this.fontSize = GizaHelper.getFontSize(context);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            this.lightFont = sp.getBoolean("light_font", true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.row_chat, parent, false);
            if (view != null) {
                ViewHolder holder = new ViewHolder();
                holder.imageLeft = (ImageView) view.findViewById(R.id.chat_image_left);
                holder.chatLeft = (TextView) view.findViewById(R.id.chat_text_left);
                holder.chatLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                // The left text uses the light typeface when light_font is true, and the right
                // text uses the opposite, so the two sides always differ: true gives light on the
                // left and regular on the right.
                holder.chatLeft.setTypeface(lightFont ? Typeface.create("sans-serif-light", Typeface.NORMAL) : Typeface.create("sans-serif", Typeface.NORMAL));
                holder.timeLeft = (TextView) view.findViewById(R.id.chat_time_left);
                holder.photoLeft = (ImageView) view.findViewById(R.id.chat_photo_left);
                holder.chatRight = (TextView) view.findViewById(R.id.chat_text_right);
                holder.chatRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                holder.chatRight.setTypeface(lightFont ? Typeface.create("sans-serif", Typeface.NORMAL) : Typeface.create("sans-serif-light", Typeface.NORMAL));
                holder.timeRight = (TextView) view.findViewById(R.id.chat_time_right);
                view.setTag(holder);
            }
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // A send_by_me of 0 marks an incoming message, placed on the left; any other value
            // goes to the right. SendMessageTask stores 1.
            int sendByMe = cursor.getInt(cursor.getColumnIndex("send_by_me"));

            if (sendByMe == 0) {
                holder.chatRight.setVisibility(View.GONE);
                holder.chatLeft.setVisibility(View.VISIBLE);
                holder.chatLeft.setText(cursor.getString(cursor.getColumnIndex("text")));
                holder.timeRight.setVisibility(View.GONE);
                holder.timeLeft.setVisibility(View.VISIBLE);
                // The time since created_at is formatted in abbreviated relative form, with a
                // minimum resolution of one second, so a message a few seconds old can show
                // seconds.
                holder.timeLeft.setText(DateUtils.getRelativeTimeSpanString(
                        cursor.getLong(cursor.getColumnIndex("created_at")),
                        System.currentTimeMillis(),
                        DateUtils.SECOND_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE).toString());
                holder.imageLeft.setVisibility(View.VISIBLE);
                String image = cursor.getString(cursor.getColumnIndex("image"));
                // Picasso is skipped for an empty image string, so no load is started for it.
                if (!"".equals(image)) {
                    Picasso.with(context).load(image).fit().into(holder.imageLeft);
                }
            } else {
                holder.chatLeft.setVisibility(View.GONE);
                holder.chatRight.setVisibility(View.VISIBLE);
                holder.chatRight.setText(cursor.getString(cursor.getColumnIndex("text")));
                holder.timeLeft.setVisibility(View.GONE);
                holder.timeRight.setVisibility(View.VISIBLE);
                holder.timeRight.setText(DateUtils.getRelativeTimeSpanString(
                        cursor.getLong(cursor.getColumnIndex("created_at")),
                        System.currentTimeMillis(),
                        DateUtils.SECOND_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE).toString());
                holder.imageLeft.setVisibility(View.GONE);
                holder.photoLeft.setVisibility(View.GONE);
            }
        }
    }

    static class ViewHolder {
        TextView chatLeft, timeLeft, chatRight, timeRight;
        ImageView imageLeft, photoLeft;
    }

    private class SendMessageTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... message) {
            // Drops the first character of mScreenName, so a stored "@alice" is sent as "alice",
            // while the database query still uses the full value.
            String screenName = mScreenName.substring(1, mScreenName.length());
            String dm = message[0];
            Twitter twitter = TwitterRest.getInstance(getActivity());
            DirectMessage directMessage;
            try {
                // This network call runs on the task's worker thread; a failure throws
                // TwitterException, which is handled below.
                directMessage = twitter.sendDirectMessage(screenName, dm);

                // If the task was cancelled after the API call succeeded, the message has been
                // sent but is not saved locally, and the task returns false.
                if (!isCancelled()) {
                    // The flag 1 becomes send_by_me, which makes bindView place the message on the
                    // right.
                    ContentValues values = TwitterDbHelper.mapMessage(directMessage, 1);
                    GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                            .replaceOrThrow("message", null, values);
                    return true;
                }
            } catch (TwitterException e) {
                // Cancelling here routes the task to onCancelled, which shows the failure toast;
                // onPostExecute is then not called.
                cancel(true);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The task can outlive the fragment; once it is detached, getActivity and the views
            // must not be used.
            if (isAdded()) {
                if (result) {
                    mEditor.setText("");
                    // Re-querying picks up the row just written, and changeCursor closes the old
                    // cursor.
                    mChatAdapter.changeCursor(getMessageFromDb());
                    mChatAdapter.notifyDataSetChanged();
                }

                mProgress.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {

            // This runs both after an API failure and after onStop cancels the task, so both paths
            // hide the spinner and show the failure toast while the fragment is still added.
            if (isAdded()) {
                mProgress.setVisibility(View.GONE);
                GizaHelper.makeToast(R.string.toast_dm_fail, getActivity(), android.R.color.holo_red_light);
            }
        }
    }

    private class DeleteMessageTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... params) {
            Twitter twitter = TwitterRest.getInstance(getActivity());
            long id = params[0];
            try {
                // The remote message is deleted first, and the local row is removed only after the
                // API call succeeds, so on failure the list stays unchanged.
                twitter.directMessages().destroyDirectMessage(id);

                if (!isCancelled()) {
                    GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                            .delete("message", "_id = ?", new String[]{String.valueOf(id)});
                }
            } catch (TwitterException e) {
                e.printStackTrace();
                // After a cancel, onPostExecute does not run, so the list is not refreshed and no
                // message is shown.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // mChatAdapter is null when no chat was shown, and a detached fragment cannot query
            // through getActivity.
            if (isAdded() && mChatAdapter != null) {
                mChatAdapter.changeCursor(getMessageFromDb());
                mChatAdapter.notifyDataSetChanged();
            }
        }
    }
}
