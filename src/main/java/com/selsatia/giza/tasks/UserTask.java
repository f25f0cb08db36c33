/*
 * Loads one Twitter user on a background thread, either by id or by screen name depending on the
 * first execute argument. The profile is written to a given SharedPreferences and stored in the
 * database. When the id is -1 the logged-in user is fetched and the "account" row for the current
 * login token is updated; otherwise the user's row in the per-user database is replaced.
 * onPostExecute passes the fetched id once to the listener set through setOnSuccess. Both the
 * success and cancel callbacks drop the listener and the preferences reference.
 */
package com.selsatia.giza.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class UserTask extends AsyncTask<Boolean, Void, Long> {

    /**
     * Preference keys written by both saveUserProfile overloads, so readers see the same keys
     * whichever source filled them.
     */
    public static final String NAME = "name";
    public static final String SCREEN_NAME = "screen_name";
    public static final String IMAGE = "image";
    public static final String DESCRIPTION = "description";
    public static final String FAVORITE_COUNT = "favorite";
    public static final String FOLLOWER_COUNT = "follower";
    public static final String FOLLOWING_COUNT = "following";
    public static final String STATUS_COUNT = "status";
    public static final String ID = "id";
    public static final String LOCATION = "location";
    public static final String WEBSITE = "website";
    public static final String REAL_WEBSITE = "real_website";
    public static final String IS_VERIFIED = "is_verified";

    private SharedPreferences mSharedPref;
    /**
     * -1 selects the logged-in user. It also decides, even in a fetch by screen name, whether the
     * account table or the user table is written.
     */
    private long mUserId;
    private String mScreenName;
    private Context mContext;
    private OnSuccessListener mOnSuccessListener;

    public interface OnSuccessListener {
        void onSuccess(long userId);
    }

    public UserTask(SharedPreferences sharedPref, long userId, String screenName, Context context) {
        this.mSharedPref = sharedPref;
        this.mUserId = userId;
        this.mScreenName = screenName;
        this.mContext = context;
    }

    public void setOnSuccess(OnSuccessListener onSuccessListener) {
        this.mOnSuccessListener = onSuccessListener;
    }

    /**
     * Expects at least one Boolean: true fetches by mUserId, false by mScreenName.
     */
    @Override
    protected Long doInBackground(Boolean... byId) {
        Twitter twitter = TwitterRest.getInstance(mContext);
        try {
            User user;
            if(byId[0]) {
                if(mUserId == -1)
                    user = twitter.showUser(twitter.getId());
                else
                    user = twitter.showUser(mUserId);
            } else
                user = twitter.showUser(mScreenName);
            // If the task was cancelled after the fetch, nothing is saved and null is returned.
            if(!isCancelled()) {
                saveUserProfile(user, mSharedPref);
                if(mUserId == -1) {
                    ContentValues accountValues = TwitterDbHelper.mapAccountUser(user);
                    // Updates the account row whose _id equals the login token string.
                    GizaHelper.getDbInstance(mContext).update("account", accountValues, "_id =?", new String[] { TwitterRest.getLoginUserToken(mContext) });
                }
                else
                    saveUserToDb(user);
                // This id reaches onPostExecute. The result is null after a cancel or a
                // TwitterException.
                return user.getId();
            }
        } catch(TwitterException e) {
            // Makes AsyncTask call onCancelled instead of onPostExecute.
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Long userId) {
        // The listener fires only for a positive id and is cleared afterwards, so it runs at most
        // once.
        if(userId != null && userId > 0 && mOnSuccessListener != null) {
            mOnSuccessListener.onSuccess(userId);
            mOnSuccessListener = null;
        }
        mSharedPref = null;
    }

    private void saveUserToDb(User user) {
        ContentValues userValues = TwitterDbHelper.mapUser(user);
        GizaHelper.getUserDbInstance(mContext, TwitterRest.getLoginUserToken(mContext)).replaceOrThrow("user", null, userValues);
    }

    @Override
    protected void onCancelled() {
        mOnSuccessListener = null;
        mSharedPref = null;
    }

    /**
     * Prepends "@" to the screen name, while the cursor overload copies screen_name as stored. The
     * display URL and the expanded URL go under separate keys. Verification is stored as 1 or 0 to
     * match the integer column the cursor overload reads. apply writes asynchronously.
     */
    public static void saveUserProfile(User user, SharedPreferences sharedPref) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(NAME, user.getName());
        editor.putString(SCREEN_NAME, "@" + user.getScreenName());
        editor.putString(IMAGE, user.getOriginalProfileImageURLHttps());
        editor.putString(DESCRIPTION, user.getDescription());
        editor.putInt(FAVORITE_COUNT, user.getFavouritesCount());
        editor.putInt(FOLLOWER_COUNT, user.getFollowersCount());
        editor.putInt(FOLLOWING_COUNT, user.getFriendsCount());
        editor.putInt(STATUS_COUNT, user.getStatusesCount());
        editor.putLong(ID, user.getId());
        editor.putString(LOCATION, user.getLocation());
        editor.putString(WEBSITE, user.getURLEntity().getDisplayURL());
        editor.putString(REAL_WEBSITE, user.getURLEntity().getExpandedURL());
        editor.putInt(IS_VERIFIED, user.isVerified() ? 1 : 0);
        editor.apply();
    }

    /**
     * The cursor must be positioned on a row that has every column named here.
     */
    public static void saveUserProfile(Cursor user, SharedPreferences sharedPref) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(NAME, user.getString(user.getColumnIndex("name")));
        editor.putString(SCREEN_NAME, user.getString(user.getColumnIndex("screen_name")));
        editor.putString(IMAGE, user.getString(user.getColumnIndex("image")));
        editor.putString(DESCRIPTION, user.getString(user.getColumnIndex("description")));
        editor.putInt(FAVORITE_COUNT, user.getInt(user.getColumnIndex("favorite_tweet_count")));
        editor.putInt(FOLLOWER_COUNT, user.getInt(user.getColumnIndex("follower_count")));
        editor.putInt(FOLLOWING_COUNT, user.getInt(user.getColumnIndex("following_count")));
        editor.putInt(STATUS_COUNT, user.getInt(user.getColumnIndex("tweet_count")));
        editor.putLong(ID, user.getLong(user.getColumnIndex("_id")));
        editor.putString(LOCATION, user.getString(user.getColumnIndex("location")));
        editor.putString(WEBSITE, user.getString(user.getColumnIndex("website")));
        editor.putString(REAL_WEBSITE, user.getString(user.getColumnIndex("real_website")));
        editor.putInt(IS_VERIFIED, user.getInt(user.getColumnIndex("is_verified")));
        editor.apply();
    }

}
