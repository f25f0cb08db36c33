/*
 * Shows a profile screen for either the signed-in account or another user, found by numeric id or
 * by screen name. onAttach reads the arguments and picks a per-user SharedPreferences file.
 * onCreateView looks the user up in local tables, or fetches the user through UserTask, and copies
 * the fields into that file. showUserInfo then draws the header, four counted tabs and the
 * overflow menu from the file alone. For other users, a background friendship lookup sets the
 * follow toggle, and overflow actions run reply, direct message, list, mute and block work. For
 * the signed-in user, an edit button and a delete-account option appear instead.
 */
package com.selsatia.giza;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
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
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsatia.giza.background.BackgroundSyncService;
import com.selsatia.giza.background.StreamService;
import com.selsatia.giza.tasks.FollowTask;
import com.selsatia.giza.tasks.UserTask;
import com.selsatia.giza.tools.CircleTransformation;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.RoundedTransformation;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Handles clicks on the edit button and the follow toggle through onClick, and turns a tapped
 * cursor row into a show-user broadcast through onItemClick.
 */
public class UserFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Inflated root; initTabs, initMenus and showUserInfo all look views up through it, so none of
     * them may run before onCreateView has set it.
     */
    private View mRoot;
    /**
     * Bundle keys for newInstance, the SHARED_PREF prefix used to name each user's preferences
     * file, and the text every tab count starts from before the user is loaded.
     */
    private static final String ID = "user_id", SCREEN_NAME = "screen_name",
            IS_ID = "is_id", SHARED_PREF = "user_fragment", CLICKED_TAB_VIEW_ID = "clicked_tab_view_id",
            NOONE = "0";
    /**
     * Sent from onDetach when this screen leaves its activity.
     */
    public static final String BROADCAST_REMOVE_FOLLOWER_NOTIFICATION = "com.selsatia.giza.broadcast.remove.follower.notification";
    private ImageView mUserImage;
    /**
     * Per-user file named SHARED_PREF plus the id or the given screen name; UserTask and
     * saveUserToSharedPref write it, showUserInfo reads it, and onStop empties it unless it
     * belongs to the signed-in user.
     */
    private SharedPreferences mUserPref;
    private UserTask mUserTask;
    /**
     * Set from the arguments in id mode; in screen-name mode it stays 0 until a local row or the
     * UserTask success callback supplies it.
     */
    private long mUserId;
    private boolean mIsId, mCircularImage;
    /**
     * Formatted counts handed to the pager tabs; each stays "0" until showUserInfo formats the
     * stored numbers.
     */
    private String mImageUrl, mScreenName, mUserName, mTweetNumber = NOONE,
            mFollowingNumber = NOONE, mFollowerNumber = NOONE, mFavoriteNumber = NOONE, mGivenScreenName;
    private ViewPager mViewPager;
    private MessageFragment.OnOpenChatListener mOpenChatListener;
    private OnEditUserListener mEditUserListener;
    private ActionBar mActionBar;
    private PagerAdapter mPagerAdapter;
    private TabLayout mTabLayout;
    private TabLayout.TabLayoutOnPageChangeListener mTabPageChangeListener;
    private BroadcastReceiver mUserEditSuccessReceiver;
    private View mOverflow, mFollowingYou, mEditUser;
    private ToggleButton mFollowButton;
    /**
     * mListIds holds list ids in the same order as the names shown in the list dialog, so a dialog
     * index maps straight to an id; mSelectedList holds the ids ticked so far.
     */
    private ArrayList<Long> mSelectedList, mListIds;
    /**
     * Kept only so that stopAsyncTask can cancel them; tasks started without being stored here are
     * not reached by it.
     */
    private AsyncTask mAddListTask, mShowFriendshipTask, mFollowTask;
    /**
     * Read in onAttach from the account's "main_activity" preferences, 0 when absent; every
     * own-profile-versus-other check compares against it.
     */
    private long mLoginUserID;

    /**
     * User fragment
     *
     * @param userId           id of the user
     * @param screenName       screen name of the user
     * @param isId             whether to search with id or screen name
     * @param clickedTabViewId view id of the clicked tab
     * @return fragment
     */
    public static UserFragment newInstance(long userId, String screenName, boolean isId, int clickedTabViewId) {
        // Everything is passed through the arguments bundle so that it survives the fragment being
        // recreated; onAttach reads the id only when isId is true and the screen name only when it
        // is false.
        Bundle bundle = new Bundle();
        bundle.putLong(ID, userId);
        bundle.putString(SCREEN_NAME, screenName);
        bundle.putBoolean(IS_ID, isId);
        bundle.putInt(CLICKED_TAB_VIEW_ID, clickedTabViewId);
        UserFragment userFragment = new UserFragment();
        userFragment.setArguments(bundle);
        return userFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
        // Built once per fragment and reused for every register and unregister pair; on a
        // successful edit it reloads the account row, which redraws the header.
        mUserEditSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getLoginUserFromDb();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActionBar != null) {
            // onStop empties another user's file, so the name shown before is kept then.
            mUserName = mUserPref.getString("name", mUserName);
            mActionBar.setTitle(mUserName);
            mActionBar.setDisplayShowCustomEnabled(false);
        }
        if (getActivity() != null) {
            // Registered in onResume and removed in onPause, so edits are only picked up while the
            // screen is in the foreground.
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mUserEditSuccessReceiver,
                            new IntentFilter(EditUserFragment.BROADCAST_USER_EDIT_SUCCESS));
        }
        // Opening any profile screen resets the new-follower badge.
        clearNewFollowerNotification();
    }

    /**
     * Remove the new follower count and broadcast the notification state change
     */
    private void clearNewFollowerNotification() {
        if (getActivity() != null) {
            // The notification file name carries the login token, so only the current account's
            // count is removed.
            SharedPreferences notification = getActivity().getSharedPreferences(
                    "notification_shared_preference" + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = notification.edit();
            editor.remove("new_follower_count");
            editor.apply();

            // Tells listeners that the follower notification, identified by
            // FOLLOWER_NOTIFICATION_ID, changed state; the removal above has already been applied
            // in memory before this goes out.
            Intent intent = new Intent(BackgroundSyncService.BROADCAST_NOTIFICATION_STATE);
            intent.putExtra(BackgroundSyncService.NOTIFICATION_ID, BackgroundSyncService.FOLLOWER_NOTIFICATION_ID);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            // Balances the registration in onResume; unregistering without a matching register
            // would not find the receiver.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserEditSuccessReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Another user's stored profile is wiped when the screen stops, so it is re-read from the
        // tables or the server next time; the signed-in user's copy is kept.
        if (mUserId != mLoginUserID && mUserPref != null) {
            //delete Shared Preference of the user
            SharedPreferences.Editor editor = mUserPref.edit();
            editor.clear();
            editor.apply();
        }

        // Cancels loading and network work so that no callback touches views once the screen is
        // stopped.
        stopAsyncTask();
    }

    /**
     * Stop AsyncTask
     */
    private void stopAsyncTask() {
        // Only a task in RUNNING state gets cancel(true); pending or finished ones are just
        // dropped, and every reference is nulled either way.
        if (mUserTask != null && mUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUserTask.cancel(true);
        }
        mUserTask = null;
        if (mShowFriendshipTask != null && mShowFriendshipTask.getStatus() == AsyncTask.Status.RUNNING) {
            mShowFriendshipTask.cancel(true);
        }
        mShowFriendshipTask = null;
        if (mAddListTask != null && mAddListTask.getStatus() == AsyncTask.Status.RUNNING) {
            mAddListTask.cancel(true);
        }
        mAddListTask = null;
        if (mFollowTask != null && mFollowTask.getStatus() == AsyncTask.Status.RUNNING) {
            mFollowTask.cancel(true);
        }
        mFollowTask = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before loading begins, because showUserInfo uses it to pick the circle or rounded
        // image transformation.
        mCircularImage = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("circular_image", true);
        // Inflate the layout for this fragment
        mRoot = inflater.inflate(R.layout.fragment_user, container, false);
        mFollowingYou = mRoot.findViewById(R.id.following_you);
        // Shows the edit button for the signed-in user, or the follow toggle for anyone else; the
        // other control stays as the layout left it.
        initButton(mRoot);
        // Below Lollipop the separating divider view is shown explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mRoot.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        }
        // Id mode can use the signed-in account row or the cached user tables; screen-name mode
        // goes through the user table's screen_name column.
        if (mIsId) {
            getUserWithId();
        } else {
            getUserWithScreenName();
        }
        return mRoot;
    }

    private void initTabs() {
        // Builds a new adapter on every call, so each showUserInfo pass starts with an empty
        // tab-view cache and fresh counts.
        mViewPager = (ViewPager) mRoot.findViewById(R.id.pager);

        // The child fragment manager ties the tab fragments to this fragment's lifecycle rather
        // than the activity's.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager(), getActivity(), mUserId);
        mViewPager.setAdapter(mPagerAdapter);

        mTabLayout = (TabLayout) mRoot.findViewById(R.id.tab_layout);
        mTabLayout.setTabsFromPagerAdapter(mPagerAdapter);
        // Tapping a tab moves the pager; only selection matters here, so the unselect and reselect
        // callbacks are left empty.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                mViewPager.setCurrentItem(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The reverse direction: swiping the pager updates the highlighted tab, keeping both in
        // step.
        mTabPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(mTabLayout);
        mViewPager.addOnPageChangeListener(mTabPageChangeListener);
    }

    private void setTabNumbers() {
        // Counts must reach the adapter before getCustomTabView builds the views, since a tab's
        // number text is set only when its view is first created.
        mPagerAdapter.setNumbers(mTweetNumber, mFollowingNumber, mFollowerNumber, mFavoriteNumber);
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(mPagerAdapter.getCustomTabView(i));
            }
        }
    }

    private void initMenus() {
        mOverflow = mRoot.findViewById(R.id.overflow);
        // The overflow menu exists only for other users; each option below acts on the displayed
        // user.
        if (mUserId != mLoginUserID) {
            mOverflow.setVisibility(View.VISIBLE);
            mOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(R.array.menu_user, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The index follows the order of the R.array.menu_user items: reply,
                            // direct message, add to list, mute, block.
                            switch (i) {
                                case 0:
                                    //reply to the user
                                    Intent intent = new Intent("com.selsatia.giza.broadcast.compose");
                                    intent.putExtra("reply_to_status_id", 0L);
                                    intent.putExtra("reply_text", mScreenName);
                                    intent.putExtra("origin_text", "");
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                    break;
                                case 1:
                                    //DM to the user
                                    mOpenChatListener.onOpenChat(mScreenName, mUserName, mImageUrl);
                                    break;
                                case 2:
                                    //add the user to the list
                                    createListDialog();
                                    break;
                                case 3:
                                    //mute
                                    confirmMuteUser();
                                    break;
                                case 4:
                                    //block
                                    confirmBlockUser();
                                    break;
                            }
                        }
                    });
                    builder.create().show();
                }
            });
        } else {
            mOverflow.setVisibility(View.GONE);
        }
    }

    /**
     * Blocking runs only after a positive confirmation; the negative button just closes the
     * dialog.
     */
    private void confirmBlockUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_block)
                .setPositiveButton(R.string.layout_block, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The task is not stored, so stopAsyncTask does not reach it; its
                        // callbacks check isAdded before showing a toast.
                        new BlockUserTask().execute();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Same confirm-then-run flow as blocking, but runs MuteTask.
     */
    private void confirmMuteUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_mute)
                .setPositiveButton(R.string.layout_mute, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        new MuteTask().execute();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void getUserWithScreenName() {
        Cursor cursor = checkUserInDb(mGivenScreenName);
        // A local hit supplies the id first, because ShowFriendshipTask needs mUserId before it
        // starts.
        if (cursor.moveToFirst()) {
            mUserId = cursor.getLong(cursor.getColumnIndex("_id"));
            saveUserToSharedPref(cursor);
            showUserInfo();
            mShowFriendshipTask = new ShowFriendshipTask().execute();
        } else {
            //get user from twitter server
            getUserFromTwitter(0, mGivenScreenName.substring(1), false);
        }
    }

    /**
     * UserTask writes into the same preferences file that showUserInfo reads, then reports the
     * resolved id; the success callback sets that id before drawing and before starting the
     * friendship lookup, which depends on it.
     */
    private void getUserFromTwitter(long id, String screenName, boolean isId) {
        mUserTask = new UserTask(mUserPref, id, screenName, getActivity());
        mUserTask.setOnSuccess(new UserTask.OnSuccessListener() {
            @Override
            public void onSuccess(long id) {
                mUserId = id;
                showUserInfo();
                // Starts only after the id is known, since the lookup compares mLoginUserID with
                // mUserId.
                mShowFriendshipTask = new ShowFriendshipTask().execute();
            }
        });
        mUserTask.execute(isId);
    }

    /**
     * For the signed-in user the account table is the source, and no friendship lookup is started;
     * that also matters because mFollowButton is only found for other users and ShowFriendshipTask
     * writes to it.
     */
    private void getUserWithId() {
        // When the local lookups miss, the server request is made by id instead.
        if (mUserId == mLoginUserID) {
            getLoginUserFromDb();
        } else {
            if (getUserFromDb()) {
                showUserInfo();
                mShowFriendshipTask = new ShowFriendshipTask().execute();
            } else {
                //get user from twitter server
                getUserFromTwitter(mUserId, null, true);
            }
        }
    }

    /**
     * Returns an open cursor over rows of the per-account user table whose screen_name equals the
     * argument.
     */
    private Cursor checkUserInDb(String screenName) {
        return GizaHelper.getUserDbInstance(getActivity(),
                TwitterRest.getLoginUserToken(getActivity()))
                .query("user", null, "screen_name = ?",
                        new String[]{screenName}, null, null, null);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id: R.id.edit exists only on one's own profile and R.id.follow only
        // on others, as initButton arranges.
        switch (v.getId()) {
            case R.id.edit:
                mEditUserListener.onEditUser();
                break;

            case R.id.follow:
                // A ToggleButton flips its checked state before the click listener runs, so
                // isChecked here is the new state; the task gets 0 when it is now checked and 1
                // when it is not.
                mFollowTask = new FollowTask(getActivity())
                        .execute(mUserId, mFollowButton.isChecked() ? 0L : 1L);
                break;
        }
    }

    private void initButton(View root) {
        // Leaves one of mEditUser and mFollowButton null, which later code relies on by only
        // touching the matching one.
        if (mUserId == mLoginUserID) {
            mEditUser = root.findViewById(R.id.edit);
            mEditUser.setOnClickListener(this);
            mEditUser.setVisibility(View.VISIBLE);
        } else {
            mFollowButton = (ToggleButton) root.findViewById(R.id.follow);
            mFollowButton.setOnClickListener(this);
            mFollowButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The login id is read before the arguments so that later comparisons with mUserId are
        // ready in onCreateView.
        mLoginUserID = getActivity()
                .getSharedPreferences("main_activity" + TwitterRest.getLoginUserToken(getActivity()),
                        Context.MODE_PRIVATE)
                .getLong("id", 0);

        // With no arguments the fragment keeps id mode off and its fields at their defaults.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mIsId = bundle.getBoolean(IS_ID);
            if (mIsId) {
                mUserId = bundle.getLong(ID);
            } else {
                mGivenScreenName = bundle.getString(SCREEN_NAME);
            }
        }
        // The file name decides which stored profile is used, e.g. id 42 gives "user_fragment42"
        // and screen name "@abc" gives "user_fragment@abc".
        mUserPref = getActivity().getSharedPreferences(mIsId ? SHARED_PREF + mUserId : SHARED_PREF + mGivenScreenName,
                Context.MODE_PRIVATE);
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The host activity must implement both listener interfaces; otherwise these casts throw
        // ClassCastException during attach.
        mOpenChatListener = (MessageFragment.OnOpenChatListener) getActivity();
        mEditUserListener = (OnEditUserListener) getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops listeners that hold references back to this fragment; each is checked for null
        // because the matching view or task may never have been created.
        if (mTabLayout != null) {
            mTabLayout.setOnTabSelectedListener(null);
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mTabPageChangeListener);
        }
        if (mUserImage != null) {
            mUserImage.setOnClickListener(null);
        }
        if (mOverflow != null) {
            mOverflow.setOnClickListener(null);
        }
        if (mUserTask != null) {
            // Stops a still-pending UserTask from calling back into a destroyed fragment.
            mUserTask.setOnSuccess(null);
        }
        if (mFollowButton != null) {
            mFollowButton.setOnClickListener(null);
        }
        if (mEditUser != null) {
            mEditUser.setOnClickListener(null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOpenChatListener = null;
        mEditUserListener = null;

        // Only a running user task is cancelled here; the broadcast then tells listeners that the
        // profile screen has gone.
        if (mUserTask != null && mUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUserTask.cancel(true);
        }

        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(new Intent(BROADCAST_REMOVE_FOLLOWER_NOTIFICATION));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The account menu is inflated only on one's own profile, and delete is hidden while the
        // account table has exactly one row, so deleteAccount always has another account to switch
        // to.
        if (mUserId == mLoginUserID) {
            inflater.inflate(R.menu.account, menu);
            //if the number of the accounts is one, do not show delete account menu
            if (DatabaseUtils.queryNumEntries(GizaHelper.getDbInstance(getActivity()),
                    "account") == 1) {
                GizaHelper.hideMenuItem(menu, R.id.action_delete_account);
            }
        } else {
            // Other users get no account menu inflated; hiding the delete item covers a menu
            // inflated elsewhere.
            GizaHelper.hideMenuItem(menu, R.id.action_delete_account);
        }

        //hide menus not used here
        GizaHelper.hideMenuItem(menu, R.id.action_search);
        GizaHelper.hideMenuItem(menu, R.id.action_save);
        GizaHelper.hideMenuItem(menu, R.id.action_change_location);
        GizaHelper.hideMenuItem(menu, R.id.action_list_create);
        GizaHelper.hideMenuItem(menu, R.id.action_list_edit);
        GizaHelper.hideMenuItem(menu, R.id.action_follow_tweet);
        GizaHelper.hideMenuItem(menu, R.id.action_list_reorder);
        // These menu ids come from menus inflated outside this fragment and do not apply to a
        // profile screen.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Only delete account is handled here; every other id goes to the default handling.
            case R.id.action_delete_account:
                deleteAccount();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Every step below uses getLoginUserToken, so all per-account data is removed while the token
     * still belongs to the account being deleted, and the token is replaced only afterwards.
     */
    private void deleteAccount() {
        //delete shared preferences regarding to the accounts
        clearSharedPreference("compose_fragment");
        clearSharedPreference("message_fragment");
        clearSharedPreference("search_fragment");
        clearSharedPreference("SuggestDmUserFragment");

        clearSharedPreference("home");
        clearSharedPreference("mention");
        clearSharedPreference("retweet_of_me");
        clearSharedPreference("notification_shared_preference");
        clearSharedPreference("main_activity");
        clearSharedPreference("discover_fragment");

        //delete database regarding to the account
        clearDatabase("home");
        clearDatabase("mention");
        clearDatabase("retweet_of_me");
        clearDatabase("dm_user");
        clearDatabase("message");
        clearDatabase("search");
        // Must run before the list table is emptied, because it reads the list ids from that table
        // to find each list's preferences and list_status rows.
        clearList();
        clearDatabase("list");

        //delete from account database as well
        GizaHelper.getDbInstance(getActivity())
                .delete("account", "_id =?",
                        new String[]{TwitterRest.getLoginUserToken(getActivity())});

        // After the delete, the first remaining account row becomes the active one; the menu rule
        // above ensures at least one row remains.
        Cursor cursor = GizaHelper.getDbInstance(getActivity())
                .query("account", null, null, null, null, null, null);
        try {
            cursor.moveToFirst();
            SharedPreferences preferences = getActivity()
                    .getSharedPreferences("shared_token", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // The account row's _id column holds the access token, which is why the same value is
            // used as the delete key above.
            editor.putString("access_token",
                    cursor.getString(cursor.getColumnIndex("_id")));
            editor.putString("access_token_secret",
                    cursor.getString(cursor.getColumnIndex("access_token_secret")));
            editor.apply();
        } finally {
            cursor.close();
        }

        //recreate TwitterRest instance for the remaining account
        TwitterRest.recreateInstance(getActivity());

        //clear the user database instance
        GizaHelper.clearUserDbInstance();

        //stop service if it is running
        if (!StreamService.isStreamOff()) {
            // The stream belongs to the deleted account, so it is stopped before the activity
            // restarts with the new one.
            GizaHelper.stopStreamService(getActivity());
        }

        ((MainActivity) getActivity()).restartApp();
    }

    /**
     * Passing null as the where clause deletes every row of the table.
     */
    private void clearDatabase(String table) {
        GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                .delete(table, null, null);
    }

    /**
     * Walks each list id, clears the preferences file named after that id plus the token, and
     * deletes that list's rows from list_status; with no lists the loop is skipped.
     */
    private void clearList() {
        Cursor cursor = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                .query("list", new String[]{"_id"},
                        null, null, null, null, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                long listId = cursor.getLong(cursor.getColumnIndex("_id"));
                clearSharedPreference(String.valueOf(listId));
                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                        .delete("list_status",
                                "list_id =?", new String[]{String.valueOf(listId)});
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Empties the preferences file named by the argument plus the login token, e.g.
     * "main_activity" plus the token, which holds mLoginUserID.
     */
    private void clearSharedPreference(String shared) {
        SharedPreferences preferences = getActivity()
                .getSharedPreferences(shared + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Four-page adapter whose pages are UserListFragment instances for the one user id; it also
     * builds the custom tab views that show a label with a count.
     */
    private static class PagerAdapter extends FragmentStatePagerAdapter {

        /**
         * One cached view per tab, filled lazily by getCustomTabView.
         */
        private View[] tabs = new View[4];
        /**
         * Counts shown on tabs until setNumbers supplies the formatted values.
         */
        private String tweet = "0", following = "0", follower = "0", favorite = "0";
        private Context context;
        private long userId;

        public PagerAdapter(FragmentManager fm, Context context, long userId) {
            super(fm);
            this.context = context;
            this.userId = userId;
        }

        /**
         * Builds a tab view once and returns the cached view afterwards, so its number text
         * reflects the counts at the time it was first built; later setNumbers calls do not change
         * an existing view.
         */
        public View getCustomTabView(int position) {
            if (tabs[position] == null) {
                View v = LayoutInflater.from(context).inflate(R.layout.row_tab_light, null);
                TextView label = (TextView) v.findViewById(R.id.tab_label);
                label.setText(getPageTitle(position));
                TextView number = (TextView) v.findViewById(R.id.tab_text);
                number.setText(getNumbers(position));
                tabs[position] = v;
            }
            return tabs[position];
        }

        private String getNumbers(int position) {
            String numbers;
            // Position is matched against the UserListFragment tab constants, and any position not
            // matching them falls to the tweet count.
            switch (position) {
                case UserListFragment.TAB_TWEET:
                default:
                    numbers = tweet;
                    break;
                case UserListFragment.TAB_FOLLOWING:
                    numbers = following;
                    break;
                case UserListFragment.TAB_FOLLOWER:
                    numbers = follower;
                    break;
                case UserListFragment.TAB_FAVORITE:
                    numbers = favorite;
                    break;
            }
            return numbers;
        }

        /**
         * Only stores the values; they appear on tabs whose views have not been built yet.
         */
        public void setNumbers(String tweet, String following, String follower, String favorite) {
            this.tweet = tweet;
            this.following = following;
            this.follower = follower;
            this.favorite = favorite;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            // Same position-to-constant mapping as getNumbers, giving the localized label, with
            // the tweet label as fallback.
            switch (position) {
                case UserListFragment.TAB_TWEET:
                default:
                    title = context.getString(R.string.user_tab_tweet);
                    break;
                case UserListFragment.TAB_FOLLOWING:
                    title = context.getString(R.string.user_tab_following);
                    break;
                case UserListFragment.TAB_FOLLOWER:
                    title = context.getString(R.string.user_tab_follower);
                    break;
                case UserListFragment.TAB_FAVORITE:
                    title = context.getString(R.string.user_tab_favorite);
                    break;
            }
            return title;
        }

        @Override
        public Fragment getItem(int i) {
            // The pager position is passed as the tab kind, so positions must line up with the
            // UserListFragment tab constants.
            return UserListFragment.newInstance(i, userId);
        }

        @Override
        public int getCount() {
            // Fixed at four, matching the size of the tabs array.
            return 4;
        }
    }

    /**
     * Tries the user table, then user_cache, then follower_cache, all keyed by this id; the first
     * table with a row fills the preferences file and the result is true, and false means the
     * server has to be asked.
     */
    private boolean getUserFromDb() {
        boolean result;
        Cursor cursor = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                .query("user", null, "_id =?",
                        new String[]{String.valueOf(mUserId)}, null, null, null);
        if (cursor.moveToFirst()) {
            saveUserToSharedPref(cursor);
            result = true;
        } else {
            // Each miss closes its cursor before the variable is reassigned; the close after the
            // branches handles whichever cursor is still open.
            cursor.close();
            cursor = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                    .query("user_cache", null, "cache_user_id =?",
                            new String[]{String.valueOf(mUserId)}, null, null, null);
            if (cursor.moveToFirst()) {
                saveUserToSharedPref(cursor);
                result = true;
            } else {
                cursor.close();
                //check in follower cache table
                cursor = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                        .query("follower_cache", null, "cache_user_id =?",
                                new String[]{String.valueOf(mUserId)}, null, null, null);
                if (cursor.moveToFirst()) {
                    saveUserToSharedPref(cursor);
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Reads the account row keyed by the login token from the main database and redraws from it;
     * nothing is drawn when no row matches.
     */
    private void getLoginUserFromDb() {
        Cursor cursor = GizaHelper.getDbInstance(getActivity())
                .query("account", null, "_id =?",
                        new String[]{TwitterRest.getLoginUserToken(getActivity())}, null, null, null);
        if (cursor.moveToFirst()) {
            saveUserToSharedPref(cursor);
            showUserInfo();
        }
        cursor.close();
    }

    /**
     * Copies one row into the preferences file; it is called with rows from user, user_cache,
     * follower_cache and account, so every one of those tables must have all these column names.
     */
    private void saveUserToSharedPref(Cursor cursor) {
        SharedPreferences.Editor editor = mUserPref.edit();
        editor.putString("name", cursor.getString(cursor.getColumnIndex("name")));
        editor.putString("screen_name",
                cursor.getString(cursor.getColumnIndex("screen_name")));
        editor.putString("image",
                cursor.getString(cursor.getColumnIndex("image")));
        editor.putString("description",
                cursor.getString(cursor.getColumnIndex("description")));
        editor.putInt("favorite",
                cursor.getInt(cursor.getColumnIndex("favorite_tweet_count")));
        editor.putInt("follower",
                cursor.getInt(cursor.getColumnIndex("follower_count")));
        editor.putInt("following",
                cursor.getInt(cursor.getColumnIndex("following_count")));
        editor.putInt("status",
                cursor.getInt(cursor.getColumnIndex("tweet_count")));
        editor.putString("location",
                cursor.getString(cursor.getColumnIndex("location")));
        editor.putString("website",
                cursor.getString(cursor.getColumnIndex("website")));
        editor.putString("real_website",
                cursor.getString(cursor.getColumnIndex("real_website")));
        editor.putInt("is_verified",
                cursor.getInt(cursor.getColumnIndex("is_verified")));
        // apply updates the in-memory preferences at once and writes to disk later, so
        // showUserInfo, called right after, already reads the new values.
        editor.apply();
    }

    /**
     * Draws everything from the preferences file alone, so it works the same whether the data came
     * from a local table or from UserTask.
     */
    private void showUserInfo() {
        // Rebuilding the tabs on each call means a redraw after an edit gets a fresh adapter with
        // a fresh view cache.
        initTabs();
        // The verified badge is shown only when the stored flag is exactly 1.
        mRoot.findViewById(R.id.verified)
                .setVisibility(mUserPref.getInt("is_verified", 0) == 1 ? View.VISIBLE : View.GONE);
        mUserImage = (ImageView) mRoot.findViewById(R.id.image);
        mImageUrl = mUserPref.getString("image", "");
        // Picasso is skipped for an empty image address, leaving the image view as it is.
        if (!"".equals(mImageUrl)) {
            Picasso.with(getActivity()).load(mImageUrl).fit()
                    .transform(mCircularImage ? new CircleTransformation() : new RoundedTransformation())
                    .into(mUserImage);
        }
        mUserName = mUserPref.getString("name", "");
        // The action bar may be missing if it was unavailable in onAttach, so it is fetched again
        // here.
        if (mActionBar == null) {
            mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        }

        //action bar can still be null
        if (mActionBar != null) {
            mActionBar.setTitle(mUserName);
        }

        // The screen name kept here is also what the reply and direct message options use.
        mScreenName = mUserPref.getString("screen_name", "");
        ((TextView) mRoot.findViewById(R.id.name))
                .setText(mScreenName);
        TextView textView = (TextView) mRoot.findViewById(R.id.location);
        String text = mUserPref.getString("location", "");
        // Location, description and website views are each hidden when their stored text is empty,
        // so a redraw for another user does not leave old text showing.
        if ("".equals(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }

        text = mUserPref.getString("description", "");
        textView = (TextView) mRoot.findViewById(R.id.description);
        if ("".equals(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            // The description goes through GizaHelper.changeTextColor before display, while the
            // website is only linkified.
            textView.setText(GizaHelper.changeTextColor(text, getActivity()));
        }

        text = mUserPref.getString("website", "");
        textView = (TextView) mRoot.findViewById(R.id.website);
        if ("".equals(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
            // Turns web addresses in the website text into clickable links.
            Linkify.addLinks(textView, Linkify.WEB_URLS);
        }

        //tab numbers
        mTweetNumber = GizaHelper.numberFormat(new DecimalFormat("#,###").format(mUserPref.getInt("status", 0)));
        // Each count uses the "#,###" pattern, so 12345 becomes "12,345" with the locale's
        // grouping separator, before GizaHelper.numberFormat reshapes it.
        mFollowingNumber = GizaHelper.numberFormat(new DecimalFormat("#,###").format(mUserPref.getInt("following", 0)));
        mFollowerNumber = GizaHelper.numberFormat(new DecimalFormat("#,###").format(mUserPref.getInt("follower", 0)));
        mFavoriteNumber = GizaHelper.numberFormat(new DecimalFormat("#,###").format(mUserPref.getInt("favorite", 0)));
        // Counts are ready only now, and setTabNumbers needs the adapter that initTabs created at
        // the start of this method.
        setTabNumbers();
        // Built last, once mUserId is known, so the overflow is shown or hidden for the right
        // user.
        initMenus();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Expects the adapter item to be a cursor with a cache_user_id column; that id is
        // broadcast so a new user screen can be opened.
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
        Intent intent = new Intent("com.selsatia.giza.broadcast.show.user");
        intent.putExtra("show_user_id",
                cursor.getLong(cursor.getColumnIndex("cache_user_id")));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Adds the displayed user to every ticked list on a background thread; a failure moves the
     * result to onCancelled instead of onPostExecute.
     */
    private class AddListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Twitter twitter = TwitterRest.getInstance(getActivity());
            try {
                // Lists are added one by one, so on an error the lists handled before it keep the
                // user and the rest are skipped.
                for (long listId : mSelectedList) {
                    twitter.createUserListMember(listId, mUserId);
                }
            } catch (TwitterException e) {
                Log.e("UserFragment", "AddListTask ERROR : " + e.toString());
                // Cancelling from inside doInBackground makes the framework call onCancelled and
                // skip onPostExecute.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Each result path clears the selection, but only while the fragment is still added,
            // because the toast needs the activity.
            if (isAdded()) {
                GizaHelper.makeToast(R.string.toast_add_list_success, getActivity(),
                        R.color.bg_green);
                mSelectedList.clear();
            }
        }

        @Override
        protected void onCancelled() {
            if (isAdded()) {
                GizaHelper.makeToast(R.string.toast_add_list_failed, getActivity(),
                        R.color.bg_red);
                mSelectedList.clear();
            }
        }
    }

    /**
     * Builds a multi-choice dialog of the account's lists; the positive button starts AddListTask
     * with the ticked ids and the negative button clears them.
     */
    private void createListDialog() {
        if (getActivity() != null) {
            // Each dialog starts with no list ticked, however the last one was closed.
            mSelectedList = new ArrayList<>();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing is sent when no list was ticked.
                    if (mSelectedList != null && mSelectedList.size() > 0) {
                        mAddListTask = new AddListTask().execute();
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mSelectedList != null) {
                        mSelectedList.clear();
                    }
                    dialog.cancel();
                }
            });

            // getListName also refills mListIds in the same order, which the checkbox callback
            // uses to map an index to a list id.
            ArrayList<String> names = getListName();
            builder.setMultiChoiceItems(names.toArray(new CharSequence[names.size()]), null,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            if (mSelectedList == null) {
                                mSelectedList = new ArrayList<>();
                            }

                            // which is the row index in the dialog, matching the position in
                            // mListIds.
                            long id = mListIds.get(which);
                            if (isChecked) {
                                mSelectedList.add(id);
                            } else if (mSelectedList.contains(id)) {
                                // id is a primitive long, which cannot narrow to an int index, so
                                // this calls remove(Object) with a boxed Long and removes by
                                // value, not by position.
                                mSelectedList.remove(id);
                            }
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Returns list names and rebuilds mListIds from the same cursor rows, so both stay
     * index-aligned; with no lists both come back empty and the dialog shows no items.
     */
    private ArrayList<String> getListName() {
        Cursor cursor = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                .query("list", new String[]{"_id", "name"},
                        null, null, null, null, null);
        cursor.moveToFirst();
        ArrayList<String> name = new ArrayList<>();
        mListIds = new ArrayList<>();
        // After a failed moveToFirst on an empty cursor isAfterLast is true, so the loop body
        // never runs.
        while (!cursor.isAfterLast()) {
            name.add(cursor.getString(cursor.getColumnIndex("name")));
            mListIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
            cursor.moveToNext();
        }
        cursor.close();
        return name;
    }

    /**
     * Mutes the displayed user in the background; a TwitterException cancels the task, so the
     * failure toast appears instead of the success one.
     */
    private class MuteTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Twitter twitter = TwitterRest.getInstance(getActivity());
            try {
                // The user id is read when the task runs, so it must already be resolved, which
                // showing the overflow menu ensures.
                twitter.createMute(mUserId);
            } catch (TwitterException e) {
                Log.e("UserFragment", "Report spam ERROR: " + e.toString());
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isAdded()) {
                GizaHelper.makeToast(R.string.toast_mute_success, getActivity(), R.color.bg_green);
            }
        }

        @Override
        protected void onCancelled() {
            if (isAdded()) {
                GizaHelper.makeToast(R.string.toast_mute_fail, getActivity(), R.color.bg_red);
            }
        }
    }

    /**
     * Blocks the displayed user and then reports it as spam; either call failing cancels the task
     * and leads to the failure toast.
     */
    private class BlockUserTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Twitter twitter = TwitterRest.getInstance(getActivity());
            try {
                // If createBlock throws, reportSpam is not attempted; if only reportSpam throws,
                // the block stays in place while the failure toast is shown.
                twitter.createBlock(mUserId);
                twitter.reportSpam(mUserId);
            } catch (TwitterException e) {
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isAdded()) {
                GizaHelper.makeToast(R.string.toast_block_success, getActivity(), R.color.bg_green);
            }
        }

        @Override
        protected void onCancelled() {
            if (isAdded()) {
                GizaHelper.makeToast(R.string.toast_block_fail, getActivity(), R.color.bg_red);
            }
        }
    }

    /**
     * Implemented by the host activity, which onAttach enforces with a cast; called when the edit
     * button is tapped.
     */
    public interface OnEditUserListener {
        void onEditUser();
    }

    /**
     * Callback carrying the id of a user whose profile should be shown.
     */
    public interface OnShowUserListener {
        void onShowUser(long userId);
    }

    /**
     * Fetches the relationship between the signed-in user and the displayed user; a
     * TwitterException gives null and cancels the task, so onPostExecute is skipped.
     */
    private class ShowFriendshipTask extends AsyncTask<Void, Void, Relationship> {

        @Override
        protected Relationship doInBackground(Void... voids) {
            Twitter twitter = TwitterRest.getInstance(getActivity());
            Relationship relationship;
            try {
                // Source is the signed-in user and target the displayed one, so "source following
                // target" means you follow them and "followed by target" means they follow you.
                relationship = twitter.showFriendship(mLoginUserID, mUserId);
            } catch (TwitterException e) {
                cancel(true);
                relationship = null;
            }
            return relationship;
        }

        @Override
        protected void onPostExecute(Relationship relationship) {
            // Only ever started for other users, so mFollowButton was found by initButton; a null
            // relationship changes nothing.
            if (isAdded() && relationship != null) {
                // Only switches the toggle on and shows the following-you marker; neither is
                // turned off here, so both keep their layout defaults when the answer is no.
                if (relationship.isSourceFollowingTarget()) {
                    mFollowButton.setChecked(true);
                }

                if (relationship.isSourceFollowedByTarget()) {
                    mFollowingYou.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
