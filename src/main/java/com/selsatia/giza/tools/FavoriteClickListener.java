/*
 * Favorites or unfavorites one tweet. onClick starts an AsyncTask with the status id and flag
 * stored by setArguments. The task calls the Twitter API, then writes the flipped flag and the
 * adjusted count into the home, list_status, tweet_cache and mention tables of the logged-in
 * user's database. On success it sends a broadcast so views showing the tweet can reload.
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

public class FavoriteClickListener implements View.OnClickListener {

    /**
     * RetweetClickListener sends the same action, so one receiver can handle both kinds of change.
     */
    public static final String BROADCAST_TWEET_CHANGE = "com.selsatia.giza.broadcast.tweet.change";

    private Context context;
    private long statusId;
    /**
     * 0 means not favorited; any other value is treated as already favorited.
     */
    private long isFavorite;
    int count;
    long listId;

    public FavoriteClickListener(Context context, long listId) {
        super();
        this.context = context;
        this.listId = listId;
    }

    public void setArguments(long id, long fav, int count) {
        this.statusId = id;
        this.isFavorite = fav;
        this.count = count;
    }

    @Override
    public void onClick(View v) {
        // The id and flag are passed as task parameters at click time. count, however, is a field
        // that the background thread changes directly.
        new FavoriteTask().execute(statusId, isFavorite);
    }

    private class FavoriteTask extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Long... params) {

            boolean result = false;
            long id = params[0];
            long favorite = params[1];
            twitter4j.Status status = null;

            Twitter twitter = TwitterRest.getInstance(context);

            try {
                // With favorite 0 and count 4, createFavorite runs, count becomes 5, and every
                // table's row gets is_favorite 1 and favorite_count 5.
                if (favorite == 0L) {
                    status = twitter.createFavorite(id);
                    count ++;
                } else {
                    status = twitter.destroyFavorite(id);
                    count --;
                }

            if (status != null) {

                ContentValues values = new ContentValues();
                values.put("is_favorite", favorite == 0 ? 1 : 0);
                values.put("favorite_count", count);
                // Rows are matched on _id, so a table that lacks this tweet simply updates no
                // rows.
                GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).update("home", values, "_id =?", new String[]{String.valueOf(id)});
                GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).update("list_status", values, "_id =?", new String[]{String.valueOf(id)});
                GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).update("tweet_cache", values, "_id =?", new String[]{String.valueOf(id)});
                GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).update("mention", values, "_id =?", new String[]{String.valueOf(id)});
                result = true;

            }

            } catch (TwitterException e) {
                Log.e("Create favorite error", e.toString());
                // AsyncTask runs onCancelled instead of onPostExecute after cancel, so no
                // broadcast goes out when the API call fails.
                cancel(true);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // context.sendBroadcast is a system-wide broadcast, not the LocalBroadcastManager
                // used elsewhere.
                context.sendBroadcast(new Intent(BROADCAST_TWEET_CHANGE));
            }
        }
    }
}
