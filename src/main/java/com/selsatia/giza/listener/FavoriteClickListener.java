/*
 * On a tap, favorites or unfavorites one status on Twitter in a background task, then mirrors the
 * new state into the logged-in user's local database and broadcasts a tweet-change notice.
 * setArguments must be called with the status id, its current favorite flag and its count before
 * the click. The task flips the flag and moves the count by one. Local rows are updated only when
 * the API call returns a status and the task was not cancelled.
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

public class FavoriteClickListener implements View.OnClickListener{
    private Context context;
    private long statusId;
    /**
     * 0 means not favorited; any other value is treated as favorited.
     */
    private long isFavorite;
    int count;
    public final static String BROADCAST_TWEET_CHANGE = "com.selsatia.giza.broadcast.tweet.change";
    long listId;

    public FavoriteClickListener(Context context,long listId){
        this.context = context;
        this.listId = listId;
    }

    public void setArguments(long statusId,long isFavorite, int count){
        this.statusId = statusId;
        this.isFavorite = isFavorite;
        this.count = count;
    }
    @Override
    public void onClick(View view) {
        new FavoriteTask().execute(statusId, isFavorite);
    }

    private class FavoriteTask extends AsyncTask<Long, Void, Boolean> {


        @Override
        protected Boolean doInBackground(Long... params) {
            Long statusId = params[0];
            Long isFavorite = params[1];
            Twitter twitter = TwitterRest.getInstance(context);
            twitter4j.Status twitterStatus = null;
            try {
                // For example, isFavorite 0 with count 5 creates the favorite and stores
                // is_favorite 1 and favorite_count 6; isFavorite 1 destroys it and stores 0 and 4.
                if (isFavorite == 0) {
                    twitterStatus = twitter.createFavorite(statusId);
                    ++count;
                } else {
                    twitterStatus = twitter.destroyFavorite(statusId);
                    --count;
                }

                if (!isCancelled()) {
                    if (twitterStatus != null) {
                        ContentValues values = new ContentValues();
                        values.put("is_favorite",isFavorite == 0 ? 1 : 0);
                        values.put("favorite_count",count);

                        // The same values go to five tables keyed by the status id; a table
                        // without that row is left unchanged by its update.
                        GizaHelper.getUserDbInstance(context,TwitterRest.getLoginUserToken(context)).update("home", values,"_id =?", new String[]{String.valueOf(statusId)});

                        GizaHelper.getUserDbInstance(context,TwitterRest.getLoginUserToken(context)).update("list_status",values,"_id =?", new String[]{String.valueOf(statusId)});


                        GizaHelper.getUserDbInstance(context,TwitterRest.getLoginUserToken(context)).update("tweet_cache", values,"_id =?", new String[]{String.valueOf(statusId)});

                        GizaHelper.getUserDbInstance(context,TwitterRest.getLoginUserToken(context)).update("favorite_cache", values,"_id =?", new String[]{String.valueOf(statusId)});

                        GizaHelper.getUserDbInstance(context,TwitterRest.getLoginUserToken(context)).update("mention",values,"_id =?", new String[]{String.valueOf(statusId)});

                        return true;
                    }
                }
            }catch (TwitterException e){
                // A Twitter error cancels the task, so onPostExecute does not run and no database
                // write or broadcast happens.
                cancel(true);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success){
            if(success){
                // tell listeners that the tweet changed
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_TWEET_CHANGE));
            }

        }
    }
}
