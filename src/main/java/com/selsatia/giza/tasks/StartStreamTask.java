/*
 * Fetches the logged-in user's home timeline on a background thread, starting after the last saved
 * id, and stores the matching tweets and their users in the per-user database. It then records the
 * newest id, tells listeners that the home table changed, and calls GizaHelper.startStreamService.
 * doInBackground runs the steps in order: getPaging reads the "since_id" that saveId wrote on an
 * earlier run, and saveStatusesToDb writes all rows in one transaction. saveId and the broadcasts
 * run only if the task was not cancelled in the meantime. On a Twitter or SQL error the "stream"
 * preference is turned off and the service is not started.
 */
package com.selsatia.giza.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.selsatia.giza.R;
import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

import java.util.HashSet;
import java.util.Set;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class StartStreamTask extends AsyncTask<Void, Void, Void> {

    /**
     * Used for every API, preference, resource and database lookup for the whole life of the task.
     */
    private Context context;

    public StartStreamTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... args) {
        try {
            Twitter twitter = TwitterRest.getInstance(context);
            // Makes a single request, for page 1 with up to max_per_page_background tweets,
            // limited by since_id when one is stored.
            ResponseList<twitter4j.Status> statuses = twitter.getHomeTimeline(getPaging());
            if(statuses != null && !isCancelled()) {
                // An empty batch skips saving and broadcasting, but the service is still started
                // below.
                if(statuses.size() > 0) {
                    saveStatusesToDb(statuses);
                    if(!isCancelled()) {
                        // Runs only after the database write has returned. If replaceOrThrow
                        // throws an SQLException, since_id does not advance and the next run asks
                        // for the same tweets again.
                        saveId(statuses);
                        broadcastHomeReload();
                    }
                }
                // Started even when no new tweets arrived.
                if(!isCancelled())
                    GizaHelper.startStreamService(context);
            }
        } catch (TwitterException | SQLException e) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            // Turns off the "stream" preference on failure. cancel(true) makes AsyncTask call
            // onCancelled instead of onPostExecute.
            editor.putBoolean("stream", false);
            editor.apply();
            cancel(true);
        }
        return null;
    }

    private void broadcastHomeReload() {
        // Sent through LocalBroadcastManager, so only receivers registered in this app process get
        // it.
        Intent updateIntent = new Intent("com.selsatia.giza.broadcast.background.update");
        updateIntent.putExtra("updated_table", "home");
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
        Intent newTab = new Intent("com.selsatia.giza.broadcast.timeline.tab.update");
        newTab.putExtra("tab_notify", true);
        newTab.putExtra("tab_updated", 0L);
        LocalBroadcastManager.getInstance(context).sendBroadcast(newTab);
    }

    private Paging getPaging() {
        // The preference file is "home" followed by the login token, so each account keeps its own
        // since_id. The default of 0 leaves since_id unset, and the request then returns the
        // latest page.
        long sinceId = context.getSharedPreferences("home" + TwitterRest.getLoginUserToken(context), Context.MODE_PRIVATE).getLong("since_id", 0L);
        Paging paging = new Paging(1, context.getResources().getInteger(R.integer.max_per_page_background));
        if (sinceId > 0)
            paging.setSinceId(sinceId);
        return paging;
    }

    private void saveId(ResponseList<twitter4j.Status> statuses) {
        // The home timeline lists tweets newest first, so index 0 holds the highest id. new_count
        // stores the full batch size, including tweets the filter later dropped.
        long sinceId = statuses.get(0).getId();
        if(sinceId > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("home" + TwitterRest.getLoginUserToken(context), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("since_id", sinceId);
            editor.putInt("new_count", statuses.size());
            editor.putLong("last_update", GizaHelper.getTimeNow());
            editor.apply();
        }
    }

    private void saveStatusesToDb(ResponseList<twitter4j.Status> statuses) {
        // The last element is the oldest tweet in the batch and is used for the divider row below.
        twitter4j.Status oldestStatus = statuses.get(statuses.size() - 1);
        SharedPreferences sharedPref = context.getSharedPreferences("filterfragment", Context.MODE_PRIVATE);
        // An empty set is the default when no filter words are saved.
        Set<String> filterWords = sharedPref.getStringSet("filter_words", new HashSet<String>());
        // All replaces commit together. If setTransactionSuccessful is not reached, for example
        // because replaceOrThrow threw, endTransaction in the finally block rolls everything back.
        GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).beginTransaction();
        try {
            for (twitter4j.Status status : statuses) {
                // Only tweets for which GizaHelper.checkFilter returns true are stored. The rest
                // are skipped but still counted in new_count.
                if (GizaHelper.checkFilter(status, filterWords)) {
                    boolean isRetweet = status.isRetweet();
                    // For a retweet the quote id comes from the original tweet. The linked id
                    // passed to mapStatus is the quote id when positive, otherwise the reply id;
                    // for example, quote 0 and reply 42 give 42.
                    long quoteId = isRetweet ? status.getRetweetedStatus().getQuotedStatusId() : status.getQuotedStatusId();
                    long replyId = status.getInReplyToStatusId();
                    String retweeter = context.getString(R.string.layout_retweeter);
                    ContentValues tweetValues = TwitterDbHelper.mapStatus(status, isRetweet,  retweeter, quoteId > 0 ? quoteId : replyId);
                    // replaceOrThrow replaces a row that conflicts on a unique key, so a tweet
                    // fetched again is not duplicated.
                    GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).replaceOrThrow("home", null, tweetValues);
                    // For a retweet the stored user is the original author, not the retweeter.
                    ContentValues userValues = TwitterDbHelper.mapUser(status.isRetweet() ? status.getRetweetedStatus().getUser() : status.getUser());
                    GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).replaceOrThrow("user", null, userValues);
                    if (quoteId > 0) {
                        twitter4j.Status quoted = isRetweet ? status.getRetweetedStatus().getQuotedStatus() : status.getQuotedStatus();
                        // The quoted tweet can be null even when its id is positive; nothing is
                        // stored for it then.
                        if (quoted != null) {
                            ContentValues quotedValues = TwitterDbHelper.mapStatus(quoted, false, "", quoted.getInReplyToStatusId());
                            GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).replaceOrThrow("quoted", null, quotedValues);
                            ContentValues quotedUserValues = TwitterDbHelper.mapUser(quoted.getUser());
                            GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).replaceOrThrow("user", null, quotedUserValues);
                        }
                    }
                }
                // After a break the divider is skipped, because isCancelled is true, but the
                // transaction is still marked successful, so rows written so far are kept.
                if (isCancelled())
                    break;
            }
            if(statuses.size() > context.getResources().getInteger(R.integer.min_per_page_background) && !isCancelled()) {
                // The divider gets an id one below the oldest tweet; an oldest id of 1000 gives
                // 999. It is written only when the batch is larger than min_per_page_background.
                ContentValues values = TwitterDbHelper.mapStatusDivider(oldestStatus.getId() - 1, oldestStatus.getUser().getId(), context.getString(R.string.layout_divider));
                GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).replaceOrThrow("home", null, values);
            }
            GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).setTransactionSuccessful();
        } finally {
            GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).endTransaction();
        }
    }
}
