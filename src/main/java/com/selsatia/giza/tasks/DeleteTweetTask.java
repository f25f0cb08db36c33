/*
 * Deletes one of the account's tweets through the Twitter API in the background. It then removes
 * the returned status's rows from four local tables and broadcasts a delete-success action. A
 * success toast shows whenever no Twitter error cancelled the task; a failure toast shows when one
 * did.
 */
package com.selsatia.giza.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.selsatia.giza.R;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class DeleteTweetTask extends AsyncTask<Long, Void, Void> {
	Context mContext;
	public static final String BROADCAST_DELETE_TWEET_SUCCESS = "com.selsatia.giza.broadcast.delete.success";

	public DeleteTweetTask(Context context) {
		mContext = context;
	}

	@Override
	protected Void doInBackground(Long... param) {
		Twitter twitter = TwitterRest.getInstance(mContext);
		// The id to delete is the first argument passed to execute.
		long deleteTweetId = param[0];
		try {
			twitter4j.Status status = twitter.destroyStatus(deleteTweetId);
			// Rows are matched by the id of the status the API returned.
			if (!isCancelled() && status != null) {
				GizaHelper.getUserDbInstance(
						mContext,
						TwitterRest.getLoginUserToken(mContext))
						.delete("home",
								"_id =?",
								new String[] { String.valueOf(status.getId()) });
				GizaHelper
						.getUserDbInstance(
								mContext,
								TwitterRest.getLoginUserToken(mContext))
						.delete("tweet_cache",
								"_id =?",
								new String[] { String.valueOf(status.getId()) });
				GizaHelper
						.getUserDbInstance(
								mContext,
								TwitterRest
										.getLoginUserToken(mContext))
						.delete("favorite_cache",
								"_id =?",
								new String[] { String.valueOf(status
										.getId()) });
				GizaHelper
						.getUserDbInstance(
								mContext,
								TwitterRest
										.getLoginUserToken(mContext))
						.delete("retweet_of_me",
								"_id =?",
								new String[] { String.valueOf(status
										.getId()) });
				LocalBroadcastManager
						.getInstance(mContext)
						.sendBroadcast(
								new Intent(BROADCAST_DELETE_TWEET_SUCCESS));
			}
		} catch (TwitterException ex) {
			cancel(true);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// onPostExecute runs whenever the task was not cancelled, so this toast also appears if
		// the API returned a null status and no rows were removed.
		GizaHelper.makeToast(R.string.delete_tweet_success, mContext,
				R.color.bg_green);
	}

	@Override
	protected void onCancelled() {
		GizaHelper.makeToast(R.string.delete_tweet_failed, mContext,
				R.color.bg_red);
	}
}
