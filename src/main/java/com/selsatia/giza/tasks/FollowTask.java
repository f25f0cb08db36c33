/*
 * Follows or unfollows a user in the background depending on the current state passed to execute.
 * On the main thread it then flips is_following in two user caches, broadcasts a follow-status
 * change and shows a toast. A Twitter error cancels the task, which shows the matching failure
 * toast instead.
 */
package com.selsatia.giza.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.selsatia.giza.R;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class FollowTask extends AsyncTask<Long, Void, User> {
	public static final String BROADCAST_FOLLOW_STATUS_CHANGE = "com.selsatia.giza.broadcast.follow.status.change";
	private Context mContext;
	private long mUserId;
	private long mIsFollowing;

	public FollowTask(Context context) {
		mContext = context;
	}

	@Override
	protected User doInBackground(Long... param) {
		Twitter twitter = TwitterRest.getInstance(mContext);
		mUserId = param[0];
		// Arguments are the user id, then the current state: 1 means following and leads to an
		// unfollow, any other value to a follow. Both are kept in fields for the main-thread
		// callbacks.
		mIsFollowing = param[1];
		User user = null;
		try {
			user = mIsFollowing == 1 ? twitter.destroyFriendship(mUserId)
					: twitter.createFriendship(mUserId);
		} catch (TwitterException e) {
			cancel(true);
		}
		return user;
	}

	@Override
	protected void onPostExecute(User result) {
		if (result != null) {
			ContentValues values = new ContentValues();
			// Stores 1 when the state was 0 and 0 otherwise; state 1 after a successful unfollow
			// stores 0.
			values.put("is_following",
					mIsFollowing == 0 ? 1 : 0);
			GizaHelper
					.getUserDbInstance(
							mContext,
							TwitterRest.getLoginUserToken(mContext))
					.update("user_cache", values,
							"cache_user_id =?",
							new String[] { String.valueOf(mUserId) });
			GizaHelper
					.getUserDbInstance(
							mContext,
							TwitterRest.getLoginUserToken(mContext))
					.update("follower_cache", values,
							"cache_user_id =?",
							new String[] { String.valueOf(mUserId) });

			LocalBroadcastManager.getInstance(mContext).sendBroadcast(
					new Intent(BROADCAST_FOLLOW_STATUS_CHANGE));
			GizaHelper.makeToast(mIsFollowing == 1?R.string.toast_unfollow_success:R.string.toast_follow_success,
					mContext, R.color.bg_green);
		}
	}

	@Override
	protected void onCancelled() {
		GizaHelper.makeToast(mIsFollowing == 1?R.string.toast_unfollow_failed:R.string.toast_follow_failed,
				mContext, R.color.bg_red);
	}
}
