/*
 * Toggles the current account's retweet of one status on click, then mirrors the new state into
 * the local database. A caller passes the status's current retweet state to setArguments before
 * the click. onClick hands those values to a background RetweetTask. The task either retweets or
 * deletes the existing retweet through twitter4j, writes the flipped flag, retweet id and adjusted
 * count into five tables keyed by the status id, and sends a local tweet-change broadcast on
 * success.
 */
package com.selsatia.giza.listener;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class RetweetClickListener implements View.OnClickListener {
	private Context context;
	long listId;
	private long statusId;
	private long retweetId;
	/**
	 * Zero means the account has not retweeted the status, and a click retweets it; any other
	 * value means it has, and a click undoes it.
	 */
	private long isRetweetedByMe;
	/**
	 * The background task adjusts this by one after a successful call and writes it back, so it
	 * carries over across clicks until setArguments is called again.
	 */
	int count;

	public RetweetClickListener(Context context, long listId) {
		super();
		this.context = context;
		this.listId = listId;
	}

	public void setArguments(long statusId, long retweetId,
			long isRetweetedByMe, int count) {
		this.statusId = statusId;
		this.retweetId = retweetId;
		this.isRetweetedByMe = isRetweetedByMe;
		this.count = count;
	}

	@Override
	public void onClick(View v) {
		// Each click starts a new task with the values from the last setArguments call. Before
		// that call all three are zero, which takes the retweet branch for status id 0.
		new RetweetTask().execute(this.statusId, this.retweetId,
				this.isRetweetedByMe);
	}

	private class RetweetTask extends AsyncTask<Long, Void, Boolean> {
		private long retweetId;
		private long isRetweetedByMe;

		@Override
		protected Boolean doInBackground(Long... params) {
			long statusId = params[0];
			this.retweetId = params[1];
			this.isRetweetedByMe = params[2];
			twitter4j.Status status = null;
			Twitter twitter = TwitterRest.getInstance(context);
			try {
				// Example: flag 0 and count 4 retweets and makes count 5; flag 1 with retweetId
				// 987 deletes status 987 and makes count 3. With a nonzero flag but retweetId of 0
				// or less, no call is made, status stays null and the task returns false.
				if (this.isRetweetedByMe == 0) {
					status = twitter.retweetStatus(statusId);
					count += 1;
				} else if (this.retweetId > 0) {
					status = twitter.destroyStatus(this.retweetId);
					count -= 1;
				}
				// The rows are written only when a call returned a status. Each row gets the
				// flipped flag, retweet_id set to the new retweet's id (or -1 after undoing) and
				// the updated count.
				if (!isCancelled() && status != null) {
					ContentValues values = new ContentValues();
					values.put("is_retweeted_by_me",
							isRetweetedByMe == 0 ? 1 : 0);
					values.put("retweet_id", isRetweetedByMe == 0 ? status
							.getId() : -1L);
					values.put("retweet_count", count);
					GizaHelper
							.getUserDbInstance(
									context,
									TwitterRest.getLoginUserToken(context))
							.update("home", values,
									"_id =?",
									new String[] { String.valueOf(statusId) });
					GizaHelper
							.getUserDbInstance(
									context,
									TwitterRest.getLoginUserToken(context))
							.update("mention", values,
									"_id =?",
									new String[] { String.valueOf(statusId) });
					GizaHelper
							.getUserDbInstance(
									context,
									TwitterRest.getLoginUserToken(context))
							.update("list_status",
									values, "_id =?",
									new String[] { String.valueOf(statusId) });
					GizaHelper
							.getUserDbInstance(
									context,
									TwitterRest.getLoginUserToken(context))
							.update("tweet_cache",
									values, "_id =?",
									new String[] { String.valueOf(statusId) });
					GizaHelper
							.getUserDbInstance(
									context,
									TwitterRest.getLoginUserToken(context))
							.update("favorite_cache",
									values, "_id =?",
									new String[] { String.valueOf(statusId) });
					return true;
				}
			} catch (TwitterException ex) {
				// The exception can only come from the API call, before count or any table
				// changes. Cancelling makes AsyncTask call onCancelled instead of onPostExecute,
				// so nothing is broadcast.
				cancel(true);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// UI Update
			if (result) {
				// Sent only after the rows were updated; the intent carries no extras, only the
				// action.
				Intent intent = new Intent(
						"com.selsatia.giza.broadcast.tweet.change");
				LocalBroadcastManager.getInstance(context)
						.sendBroadcast(intent);
			}
		}
	}
}
