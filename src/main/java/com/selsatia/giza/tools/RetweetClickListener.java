/*
 * Retweets a tweet, or deletes the user's own retweet of it. onClick starts an AsyncTask with the
 * status id, retweet id and retweeted flag. The task calls the Twitter API and writes the new
 * flag, retweet id and count into four tables of the logged-in user's database. It also stores the
 * new state back in the listener, and sends the shared tweet-change broadcast on success.
 */
package com.selsatia.giza.tools;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.selsatia.giza.twitter.TwitterRest;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class RetweetClickListener implements View.OnClickListener {

    private Context context;
    /**
     * This is the id of the user's own retweet status, which is needed to delete it; after an undo
     * it is stored as -1.
     */
    private long retweetId;
    private long statusId;
    private long isRetweetedByMe;
    int count;

    long listId;

    public RetweetClickListener(Context context, long listId) {
        super();
        this.context = context;
        this.listId = listId;
    }

    public void setArguments(long id, long retId, long retByMe, int count) {
        this.statusId = id;
        this.retweetId = retId;
        this.isRetweetedByMe = retByMe;
        this.count = count;
    }

    @Override
    public void onClick(View v) {
        new RetweetTask().execute(statusId, retweetId, isRetweetedByMe);
    }

    private class RetweetTask extends AsyncTask<Long, Void, Boolean> {

        /**
         * These shadow the outer fields, so the checks below use the values from click time even
         * after the outer fields are overwritten.
         */
        private long retweetId;
        private long isRetweetedByMe;

        @Override
        protected Boolean doInBackground(Long... params) {

            boolean result = false;

            long statusId = params[0];
            retweetId = params[1];
            isRetweetedByMe = params[2];

            twitter4j.Status status = null;

            Twitter twitter = TwitterRest.getInstance(context);

            try {
                // If the tweet is flagged as retweeted but retweetId is not positive, neither call
                // runs. status then stays null, nothing is written and result stays false.
                if (isRetweetedByMe == 0L) {
                    status = twitter.retweetStatus(statusId);
                    count ++;
                } else if (retweetId > 0) {
                    status = twitter.destroyStatus(retweetId);
                    count --;
                }

                if (status != null) {

                    ContentValues values = new ContentValues();
                    values.put("is_retweeted_by_me", isRetweetedByMe == 0 ? 1 : 0);
                    // Retweeting with id X stores retweet_id X so a later tap can delete that
                    // status; undoing stores -1.
                    values.put("retweet_id", isRetweetedByMe == 0 ? status.getId() : -1L);
                    values.put("retweet_count", count);
                    GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).update("home", values, "_id =?", new String[]{String.valueOf(statusId)});
                    GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).update("mention", values, "_id =?", new String[]{String.valueOf(statusId)});
                    GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).update("list_status", values, "_id =?", new String[]{String.valueOf(statusId)});
                    GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).update("tweet_cache", values, "_id =?", new String[]{String.valueOf(statusId)});
                    // The listener keeps the new state, so a second tap before the list rebinds
                    // undoes the retweet.
                    RetweetClickListener.this.isRetweetedByMe = isRetweetedByMe == 0 ? 1 : 0;
                    RetweetClickListener.this.retweetId = isRetweetedByMe == 0 ? status.getId() : -1L;
                    result = true;

                }

            } catch (TwitterException e) {
                Log.e("Create favorite error", e.toString());
                // After cancel, AsyncTask skips onPostExecute, so a failed call sends no
                // broadcast.
                cancel(true);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                context.sendBroadcast(new Intent(FavoriteClickListener.BROADCAST_TWEET_CHANGE));
            }
        }
    }
}
