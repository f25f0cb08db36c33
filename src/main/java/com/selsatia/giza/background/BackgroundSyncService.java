/*
 * Runs a background sync of the logged-in account's mentions, direct messages, follower count,
 * replies to followed tweets and retweets of the user's tweets, gated by user settings and network
 * type. onHandleIntent checks connectivity, then startBackgroundSync launches one AsyncTask per
 * enabled feed whose last-run timestamp is older than four minutes. Each task stamps its timestamp
 * in onPreExecute, fetches through twitter4j in doInBackground, writes rows into the per-user
 * SQLite database, and in onPostExecute adds to stored notification counts, sends local broadcasts
 * and may post a system notification. The wake lock from the wakeful intent is handed along the
 * task order (mention, message, user, conversation, retweet) and released by the last enabled
 * task.
 */
package com.selsatia.giza.background;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.selsatia.giza.MainActivity;
import com.selsatia.giza.R;
import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tasks.UserTask;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * IntentService whose work is pushed onto AsyncTasks, so the wakeful intent is kept and passed to
 * each task rather than released when onHandleIntent returns.
 */
public class BackgroundSyncService extends IntentService {
    /**
     * Local broadcast action sent by every task that finds new items, with NOTIFICATION_ID set to
     * one of the ids below so receivers know which feed changed.
     */
    public static final String BROADCAST_NOTIFICATION_STATE = "com.selsatia.giza.broadcast.notification.state";
    public static final String NOTIFICATION_ID = "notification_id";
    /**
     * Each id is used three ways: as the NotificationManager id, so a new notification of the same
     * kind replaces the old one; as the PendingIntent request code; and as the broadcast extra
     * value.
     */
    public static final int MENTION_NOTIFICATION_ID = 10001;
    public static final int MESSAGE_NOTIFICATION_ID = 10002;
    public static final int FOLLOWER_NOTIFICATION_ID = 10003;
    public static final int RETWEETER_NOTIFICATION_ID = 10004;
    public static final int CONVERSATION_NOTIFICATION_ID = 10005;
    public static final int ACTIVITY_NOTIFICATION_ID = 10006;

    public BackgroundSyncService() {
        super("BackgroundSyncService");
    }

    /**
     * Sync runs only on Wi-Fi while "sync_only_wifi" is on, which is its default; with it off,
     * Wi-Fi or mobile data is enough. With no usable network no task starts, so the wake lock has
     * to be released here or it would stay held.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (settings.getBoolean("sync_only_wifi", true)) {
            if (isWifiConnected()) {
                startBackgroundSync(settings, intent);
            } else {
                releaseWakeLock(intent);
            }
        } else {
            if (isWifiConnected() || isMobileConnected()) {
                startBackgroundSync(settings, intent);
            } else {
                releaseWakeLock(intent);
            }
        }
    }

    /**
     * Each feed runs only if its setting is on (every setting defaults to true) and its own
     * last-run time, kept in a per-user preferences file named by prefix plus login token, is
     * stale. The key names must match what the tasks write in onPreExecute, or the throttle never
     * sees the stamp and the feed runs every time.
     */
    private void startBackgroundSync(SharedPreferences settings, Intent intent) {
        boolean started = false;
        if (settings.getBoolean("sync_mention", true)) {
            final SharedPreferences mentionShared = getSharedPreferences("mention" +
                    TwitterRest.getLoginUserToken(this), Context.MODE_PRIVATE);
            final long lastUpdate = mentionShared.getLong("last_update", 0);
            if (isLastUpdateTooLong(lastUpdate)) {
                new MentionSyncTask(this, intent).execute();
                started = true;
            }
        }

        if (settings.getBoolean("sync_dm", true)) {
            final SharedPreferences messageShared = getSharedPreferences("message_fragment" +
                    TwitterRest.getLoginUserToken(this), Context.MODE_PRIVATE);
            final long lastUpdate = messageShared.getLong("last_update", 0);
            if (isLastUpdateTooLong(lastUpdate)) {
                new MessageSyncTask(this, intent).execute();
                started = true;
            }
        }

        // The follower check shares the "main_activity" preferences file with the user profile
        // data that UserSyncTask saves.
        if (settings.getBoolean("sync_follower", true)) {
            final SharedPreferences userShared = getSharedPreferences("main_activity" +
                    TwitterRest.getLoginUserToken(this), Context.MODE_PRIVATE);
            final long lastUpdate = userShared.getLong("last_user_sync_time", 0);
            if (isLastUpdateTooLong(lastUpdate)) {
                new UserSyncTask(this, intent).execute();
                started = true;
            }
        }

        // ConversationTask is started before RetweetSyncTask, matching the release order in which
        // only the retweet task releases the wake lock unconditionally.
        if (settings.getBoolean("sync_conversation", true)) {
            final SharedPreferences timelineShared = getSharedPreferences("shared_pref" +
                    TwitterRest.getLoginUserToken(this), Context.MODE_PRIVATE);
            final long lastUpdate = timelineShared.getLong("last_update_time", 0);
            if (isLastUpdateTooLong(lastUpdate)) {
                new ConversationTask(this, intent).execute();
                started = true;
            }
        }

        if (settings.getBoolean("sync_retweeter", true)) {
            final SharedPreferences retweetShared = getSharedPreferences("retweet_of_me" +
                    TwitterRest.getLoginUserToken(this), Context.MODE_PRIVATE);
            final long lastUpdate = retweetShared.getLong("last_update", 0);
            if (isLastUpdateTooLong(lastUpdate)) {
                new RetweetSyncTask(this, intent).execute();
                started = true;
            }
        }
        // With no task started, none will release the wake lock, so it is released here.
        if (!started) releaseWakeLock(intent);
    }

    /**
     * A zero timestamp means the feed has never synced and counts as stale. Otherwise the feed is
     * stale once more than four minutes have passed: last update 5 minutes ago gives 300000 >
     * 240000, true; 3 minutes ago gives 180000, false. Exactly 240000 ms is not stale.
     */
    private boolean isLastUpdateTooLong(long lastUpdate) {
        boolean tooLong = lastUpdate == 0;
        if (!tooLong) {
            long timeNow = GizaHelper.getTimeNow();
            long passed = timeNow - lastUpdate;
            long threshold = TimeUnit.MINUTES.toMillis(4);
            tooLong = passed > threshold;
        }
        return tooLong;
    }

    /**
     * Checks only the active network's type; a null NetworkInfo (no active network) reads as not
     * connected.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private boolean isMobileConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Ends the wakeful intent started by BackgroundSyncReceiver; the tasks call this through their
     * own intent field only when it is non-null.
     */
    public static void releaseWakeLock(Intent intent) {
        BackgroundSyncReceiver.completeWakefulIntent(intent);
    }

    /**
     * Builds and posts one auto-cancelling notification that opens MainActivity with the
     * notification id as an extra. Does nothing when "system_notification" is off.
     */
    public static void makeNotification(int drawId, String contentTitle, String contentText,
                                        int notificationId, Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (!settings.getBoolean("system_notification", true)) return;
        final NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context);
        notifyBuilder.setSmallIcon(drawId);
        notifyBuilder.setContentTitle(contentTitle);
        notifyBuilder.setContentText(contentText);
        notifyBuilder.setAutoCancel(true);

        final boolean vibrateOn = settings.getBoolean("vibration", true);
        // DEFAULT_ALL includes vibration; the else branch keeps lights and sound but leaves
        // vibration out.
        if (vibrateOn) {
            notifyBuilder.setDefaults(Notification.DEFAULT_ALL);
        } else {
            notifyBuilder.setDefaults(Notification.DEFAULT_LIGHTS |
                    Notification.DEFAULT_SOUND);
        }

        final Intent targetIntent = new Intent(context, MainActivity.class);
        targetIntent.putExtra(NOTIFICATION_ID, notificationId);
        // Using the notification id as request code keeps a separate PendingIntent per feed, and
        // FLAG_UPDATE_CURRENT refreshes its extras when it already exists.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notifyBuilder.setContentIntent(contentIntent);

        final NotificationManager notifyMgr =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.notify(notificationId, notifyBuilder.build());
    }

    /**
     * Writes each status and its author with replace semantics, so refetched rows overwrite
     * instead of duplicating. replaceOrThrow throws SQLException on failure. The mention and
     * retweet tasks catch it.
     */
    public static void saveStatusesToDb(ResponseList<twitter4j.Status> statuses,
                                         Context context, String dbTable, int pageLimitation) {
        // The whole batch of status and user rows is written in one transaction, so a failure part
        // way rolls back every row of the batch; endTransaction in finally runs whether the loop
        // finishes or throws.
        GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                .beginTransaction();
        try {
            // Each status row is followed by its author's row in "user", so later joins on user_id
            // find the author.
            for (twitter4j.Status status : statuses) {
                ContentValues insertStatus = TwitterDbHelper.mapStatus(status, false,
                        context.getString(R.string.layout_retweeter), status.getInReplyToStatusId());
                GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                        .replaceOrThrow(dbTable, null, insertStatus);

                ContentValues insertUser = TwitterDbHelper.mapUser(status.getUser());
                GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                        .replaceOrThrow("user", null, insertUser);
            }

            // More statuses than pageLimitation means there may be older ones that were not
            // fetched, so a divider row is written one id below the last (oldest) status in the
            // list. Example: with a limit of 20, a batch of 21 statuses gets a divider, while a
            // batch of 20 does not.
            if (statuses.size() > pageLimitation) {
                twitter4j.Status lastStatus = statuses.get(statuses.size() - 1);
                ContentValues insertDivider =
                        TwitterDbHelper.mapStatusDivider(lastStatus.getId() - 1,
                                lastStatus.getUser().getId(),
                                context.getString(R.string.layout_divider));
                GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                        .replaceOrThrow(dbTable, null, insertDivider);
            }

            // Marks the batch for commit only after every replaceOrThrow, including the divider,
            // has succeeded.
            GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                    .setTransactionSuccessful();
        } finally {
            GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                    .endTransaction();
        }
    }

    /**
     * Tells in-app listeners which table got new rows; in this class only the mention and retweet
     * tasks send it.
     */
    public static void sendBackgroundUpdateBroadcast(Context context, String table) {
        Intent intent = new Intent("com.selsatia.giza.broadcast.background.update");
        intent.putExtra("updated_table", table);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Adds newCount to the stored count, so unread totals build up across syncs until something
     * else resets them. Example: stored "new_mention_count" 3 plus 2 new gives 5.
     * "new_conversation_count" is the exception: the stored value is treated as 0, so it is
     * overwritten (3 stored, 2 new gives 2).
     */
    public static void saveNotificationCount(Context context, String countName, int newCount) {
        final SharedPreferences shared =
                context.getSharedPreferences("notification_shared_preference" +
                        TwitterRest.getLoginUserToken(context), Context.MODE_PRIVATE);
        int storedCount;
        if ("new_conversation_count".equals(countName)) storedCount = 0;
        else storedCount = shared.getInt(countName, 0);
        final SharedPreferences.Editor editor = shared.edit();
        editor.putInt(countName, newCount + storedCount);
        editor.apply();
    }

    /**
     * Fetches mention statuses newer than the saved since_id, saves them with their authors into
     * the "mention" table, and notifies. It passes the wake lock on unless dm, follower, retweeter
     * and conversation sync are all off.
     */
    public static class MentionSyncTask extends AsyncTask<Void, Void, ResponseList<twitter4j.Status>> {
        private Context context;
        private SharedPreferences mMentionShared;
        private Intent intent;

        /**
         * Ids loaded from the "mention" preferences; both are reset to 0 in getPaging when the
         * mention table is empty, which makes saveId treat the run as a first sync.
         */
        private long mSinceId;
        private long mMaxId;

        public MentionSyncTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        /**
         * Runs on the thread that calls execute, before doInBackground. The last_update stamp is
         * written before any fetch, so a failed fetch still holds off the next attempt for four
         * minutes.
         */
        @Override
        protected void onPreExecute() {
            settings = PreferenceManager.getDefaultSharedPreferences(context);
            mMentionShared = context.getSharedPreferences("mention" +
                    TwitterRest.getLoginUserToken(context), Context.MODE_PRIVATE);
            mSinceId = mMentionShared.getLong("since_id", 0);
            mMaxId = mMentionShared.getLong("max_id", 0);
            final SharedPreferences.Editor editor = mMentionShared.edit();
            editor.putLong("last_update", GizaHelper.getTimeNow());
            editor.apply();
        }

        /**
         * Empty or null results become null so onPostExecute skips notifying. Ids are saved before
         * the rows, so if the database write throws, the preferences already point past this
         * batch.
         */
        @Override
        protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
            Twitter twitter = TwitterRest.getInstance(context);
            ResponseList<twitter4j.Status> mentions = null;
            try {
                mentions = twitter.getMentionsTimeline(getPaging());
                if (!isCancelled() && mentions != null && mentions.size() > 0) {
                    saveId(mentions);
                    saveStatusesToDb(mentions, context, "mention",
                            context.getResources().getInteger(R.integer.min_per_page_background));
                } else {
                    mentions = null;
                }
            } catch (TwitterException | SQLException e) {
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the
                // wake lock handoff is done there.
                cancel(true);
            }
            return mentions;
        }

        /**
         * Adds the batch size to the stored count, broadcasts the state and table update, and
         * posts a notification only for wakeful runs.
         */
        @Override
        protected void onPostExecute(ResponseList<twitter4j.Status> mentions) {
            if (mentions != null && mentions.size() > 0) {
                saveNotificationCount(context, "new_mention_count", mentions.size());
                final Intent intent = new Intent(BROADCAST_NOTIFICATION_STATE);
                intent.putExtra(NOTIFICATION_ID, MENTION_NOTIFICATION_ID);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                sendBackgroundUpdateBroadcast(context, "mention");
                if (this.intent != null) {
                    // The title count comes from "new_count", which saveId has already raised by
                    // this batch on non-first syncs; on a first sync the key may be missing and
                    // the batch size is used instead.
                    makeNotification(R.drawable.ic_action_mention_white,
                            mMentionShared.getInt("new_count", mentions.size()) + " " +
                                    context.getString(R.string.notification_mention),
                            mentions.get(0).getText(), MENTION_NOTIFICATION_ID, context);
                }
            }
            // Runs only for wakeful intents (non-null intent). Releases only when none of the
            // later tasks is enabled. Those checks default to true, as startBackgroundSync does.
            if (this.intent != null && !settings.getBoolean("sync_dm", true) &&
                    !settings.getBoolean("sync_follower", true) &&
                    !settings.getBoolean("sync_retweeter", true) &&
                    !settings.getBoolean("sync_conversation", true)) {
                releaseWakeLock(this.intent);
            }
        }

        @Override
        protected void onCancelled() {
            if (this.intent != null && !settings.getBoolean("sync_dm", true) &&
                    !settings.getBoolean("sync_follower", true) &&
                    !settings.getBoolean("sync_retweeter", true) &&
                    !settings.getBoolean("sync_conversation", true)) {
                releaseWakeLock(intent);
            }
        }

        /**
         * Asks for page 1 with the background page size. With rows already stored and a saved
         * since_id, only newer mentions are requested; with an empty table the newest page is
         * fetched in full.
         */
        private Paging getPaging() {
            final Paging paging = new Paging(1,
                    context.getResources().getInteger(R.integer.max_per_page_background));
            if (DatabaseUtils.queryNumEntries(GizaHelper.getUserDbInstance(context,
                    TwitterRest.getLoginUserToken(context)), "mention", null, null) == 0) {
                mSinceId = 0;
                mMaxId = 0;
            } else {
                // A since_id of 0 means none is saved, so no lower bound is set.
                if (mSinceId > 0) {
                    paging.setSinceId(mSinceId);
                }
            }
            return paging;
        }

        /**
         * Expects a non-empty list ordered newest first: index 0 gives the new since_id and the
         * last index the oldest id.
         */
        private void saveId(ResponseList<twitter4j.Status> mentions) {
            final SharedPreferences.Editor editor = mMentionShared.edit();
            long currentSinceId = mentions.get(0).getId();
            long currentMaxId = mentions.get(mentions.size() - 1).getId();
            // First sync: both ids are stored, but new_count and tab_notify are left unchanged, so
            // an initial fill does not count as new mentions.
            if (mSinceId == 0 && mMaxId == 0) {
                if (currentSinceId > 0 && currentMaxId > 0) {
                    editor.putLong("since_id", currentSinceId);
                    editor.putLong("max_id", currentMaxId);
                }
            } else {
                // Later syncs move since_id forward and add the batch size to new_count, for
                // example 2 stored plus 3 fetched gives 5; max_id is only ever written on the
                // first sync.
                if (currentSinceId > 0) {
                    editor.putLong("since_id", currentSinceId);
                    editor.putInt("new_count", mMentionShared.getInt("new_count", 0) + mentions.size());
                    editor.putBoolean("tab_notify", true);
                }
            }
            editor.apply();
        }

        /**
         * Default preferences, read in onPreExecute and used afterwards to decide whether this
         * task is the last enabled one in the chain.
         */
        private SharedPreferences settings;
    }

    /**
     * Fetches sent direct messages first, then received ones, storing both in the "message" table
     * with a sent-by-me flag (1 or 0). Only received messages count toward the notification; the
     * wake lock passes on unless follower, retweeter and conversation sync are all off.
     */
    public static class MessageSyncTask extends AsyncTask<Void, Void, ResponseList<DirectMessage>> {
        private Context context;
        private SharedPreferences mSharedPref;
        private Intent intent;

        /**
         * Oldest known ids for sent and received messages; 0 marks a first sync in saveSentIds and
         * saveIds.
         */
        private long mSentMaxId;
        private long mMaxId;

        public MessageSyncTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        /**
         * Stamps last_update before fetching so the four-minute throttle holds even if this run
         * fails.
         */
        @Override
        protected void onPreExecute() {
            settings = PreferenceManager.getDefaultSharedPreferences(context);
            mSharedPref =
                    context.getSharedPreferences("message_fragment" +
                            TwitterRest.getLoginUserToken(context), Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putLong("last_update", GizaHelper.getTimeNow());
            editor.apply();
        }

        @Override
        protected ResponseList<DirectMessage> doInBackground(Void... params) {
            Twitter twitter = TwitterRest.getInstance(context);
            ResponseList<DirectMessage> messages = null;
            try {
                // Sent messages are saved before received ones are fetched. If the received
                // request throws, the sent rows and ids are kept and the task is cancelled.
                ResponseList<DirectMessage> sentMessages =
                        twitter.getSentDirectMessages(getSentPaging());
                if (!isCancelled() && sentMessages != null && sentMessages.size() > 0) {
                    saveSentIds(sentMessages);
                    saveMessageToDb(sentMessages, 1);
                }

                // Cancellation is checked again between the two network calls so a cancelled task
                // does not start the second request.
                if (!isCancelled()) {
                    messages = twitter.getDirectMessages(getPaging());
                    if (!isCancelled() && messages != null && messages.size() > 0) {
                        saveIds(messages);
                        saveMessageToDb(messages, 0);
                    } else {
                        messages = null;
                    }
                }
            } catch (TwitterException | SQLException e) {
                // Both Twitter and SQLite failures end up in onCancelled.
                cancel(true);
            }
            return messages;
        }

        /**
         * Runs only when the task was not cancelled; messages is null when nothing new was
         * received, even if sent messages were saved.
         */
        @Override
        protected void onPostExecute(ResponseList<DirectMessage> messages) {
            if (messages != null && messages.size() > 0) {
                saveNotificationCount(context, "new_message_count", messages.size());
                final Intent intent = new Intent(BROADCAST_NOTIFICATION_STATE);
                intent.putExtra(NOTIFICATION_ID, MESSAGE_NOTIFICATION_ID);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                if (this.intent != null) {
                    makeNotification(R.drawable.ic_action_email_light,
                            messages.size() + " " + context.getString(R.string.notification_message),
                            messages.get(0).getText(), MESSAGE_NOTIFICATION_ID, context);
                }
            }
            // Passes the wake lock on to a later task whenever any of follower, retweeter or
            // conversation sync is enabled.
            if (this.intent != null && !settings.getBoolean("sync_follower", true) &&
                    !settings.getBoolean("sync_retweeter", true) &&
                    !settings.getBoolean("sync_conversation", true)) {
                releaseWakeLock(this.intent);
            }
        }

        @Override
        protected void onCancelled() {
            if (this.intent != null && !settings.getBoolean("sync_follower", true) &&
                    !settings.getBoolean("sync_retweeter", true) &&
                    !settings.getBoolean("sync_conversation", true)) {
                releaseWakeLock(this.intent);
            }
        }

        /**
         * With an empty "message" table the received-message bounds are reset, so the newest page
         * is fetched and saveIds follows its first-sync branch. Otherwise "recipient_since" limits
         * the request to newer messages.
         */
        private Paging getPaging() {
            long recipientSince = 0;
            final Paging paging = new Paging(1,
                    context.getResources().getInteger(R.integer.max_per_page_background));
            // Both paging methods test the same shared table. Once sent messages have been
            // written, the received-side check finds rows even if no received message was ever
            // stored.
            if (DatabaseUtils.queryNumEntries(GizaHelper.getUserDbInstance(context,
                    TwitterRest.getLoginUserToken(context)), "message", null, null) == 0) {
                recipientSince = 0;
                mMaxId = 0;
            } else {
                recipientSince = mSharedPref.getLong("recipient_since", 0);
                mMaxId = mSharedPref.getLong("recipient_max", 0);
            }
            if (recipientSince > 0) {
                paging.setSinceId(recipientSince);
            }
            return paging;
        }

        /**
         * Same scheme as getPaging but with the "sender_since" and "sender_max" keys.
         */
        private Paging getSentPaging() {
            long senderSince = 0;
            final Paging paging = new Paging(1,
                    context.getResources().getInteger(R.integer.max_per_page_background));
            if (DatabaseUtils.queryNumEntries(GizaHelper.getUserDbInstance(context,
                    TwitterRest.getLoginUserToken(context)), "message", null, null) == 0) {
                senderSince = 0;
                mSentMaxId = 0;
            } else {
                senderSince = mSharedPref.getLong("sender_since", 0);
                mSentMaxId = mSharedPref.getLong("sender_max", 0);
            }
            if (senderSince > 0) {
                paging.setSinceId(senderSince);
            }
            return paging;
        }

        /**
         * Takes index 0 as the newest id and the last index as the oldest. The first-sync branch
         * always writes "recipient_max"; later syncs move "recipient_since" forward.
         */
        private void saveIds(ResponseList<DirectMessage> messages) {
            SharedPreferences.Editor editor = mSharedPref.edit();
            final long currentSinceId = messages.get(0).getId();
            final long currentMaxId = messages.get(messages.size() - 1).getId();
            if (mMaxId == 0) {
                if (currentSinceId > 0 && currentMaxId > 0) {
                    editor.putLong("recipient_since", currentSinceId);
                }
                editor.putLong("recipient_max", currentMaxId);
            } else {
                if (currentSinceId > 0) {
                    editor.putLong("recipient_since", currentSinceId);
                    // "recipient_max" moves only when the batch is larger than
                    // min_per_page_background. Example: with a limit of 20, 25 new messages update
                    // it and 10 do not.
                    if (messages.size() > context.getResources().
                            getInteger(R.integer.min_per_page_background)) {
                        if (currentMaxId > 0) editor.putLong("recipient_max", currentMaxId);
                    }
                }
            }
            editor.apply();
        }

        /**
         * Mirrors saveIds for sent messages, except that on a first sync both keys are written
         * only when both ids are positive.
         */
        private void saveSentIds(ResponseList<DirectMessage> sentMessages) {
            final SharedPreferences.Editor editor = mSharedPref.edit();
            final long currentSentSinceId = sentMessages.get(0).getId();
            final long currentSentMaxId = sentMessages.get(sentMessages.size() - 1).getId();
            if (mSentMaxId == 0) {
                if (currentSentSinceId > 0 && currentSentMaxId > 0) {
                    editor.putLong("sender_since", currentSentSinceId);
                    editor.putLong("sender_max", currentSentMaxId);
                }
            } else {
                if (currentSentSinceId > 0) {
                    editor.putLong("sender_since", currentSentSinceId);
                    if (sentMessages.size() > context.getResources().
                            getInteger(R.integer.min_per_page_background)) {
                        if (currentSentMaxId > 0) editor.putLong("sender_max", currentSentMaxId);
                    }
                }
            }
            editor.apply();
        }

        /**
         * All messages of one batch are replaced in a single transaction; sendByMe is passed
         * through to TwitterDbHelper.mapMessage unchanged.
         */
        private void saveMessageToDb(ResponseList<DirectMessage> messages, int sendByMe) {
            GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                    .beginTransaction();
            try {
                for (DirectMessage message : messages) {
                    ContentValues insert = TwitterDbHelper.mapMessage(message, sendByMe);
                    GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                            .replaceOrThrow("message", null, insert);
                }
                GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                        .setTransactionSuccessful();
            } finally {
                GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                        .endTransaction();
            }
        }

        private SharedPreferences settings;
    }

    /**
     * Compares the account's current follower count with the stored "follower" value and notifies
     * when it grew. Passes the wake lock on unless both retweeter and conversation sync are off.
     */
    public static class UserSyncTask extends AsyncTask<Void, Void, Integer> {
        private Context context;
        private SharedPreferences mSharedPref;
        private Intent intent;

        /**
         * Follower count read in onPreExecute, before saveUserProfile may overwrite the
         * preferences during doInBackground.
         */
        private int mLastFollowerNumber;

        public UserSyncTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        protected void onPreExecute() {
            settings = PreferenceManager.getDefaultSharedPreferences(context);
            mSharedPref =
                    context.getSharedPreferences("main_activity" +
                            TwitterRest.getLoginUserToken(context), Context.MODE_PRIVATE);
            mLastFollowerNumber =
                    mSharedPref.getInt("follower", 0);
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putLong("last_user_sync_time", GizaHelper.getTimeNow());
            editor.apply();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Twitter twitter = TwitterRest.getInstance(context);
            User user = null;
            try {
                // Profile is saved before the difference is returned. A drop in followers yields a
                // negative value, and the error path returns 0; neither passes the newFollower > 0
                // test.
                user = twitter.showUser(twitter.getId());
                if (!isCancelled() && user != null) {
                    UserTask.saveUserProfile(user, mSharedPref);
                    // Example: stored 120, fetched 125 returns 5; stored 0 on a first run returns
                    // the full follower count.
                    return user.getFollowersCount() - mLastFollowerNumber;
                }
            } catch (TwitterException e) {
                cancel(true);
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer newFollower) {
            // The Integer is unboxed; doInBackground never returns null, so this is always a
            // number.
            if (newFollower > 0) {
                saveNotificationStatus(newFollower);
                final Intent intent = new Intent(BROADCAST_NOTIFICATION_STATE);
                intent.putExtra(NOTIFICATION_ID, FOLLOWER_NOTIFICATION_ID);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                if (this.intent != null) {
                    makeNotification(R.drawable.ic_action_add_person,
                            newFollower + " " + context.getString(R.string.notification_follower),
                            context.getString(R.string.notification_text),
                            FOLLOWER_NOTIFICATION_ID, context);
                }
            }
            if (this.intent != null && !settings.getBoolean("sync_retweeter", true) &&
                    !settings.getBoolean("sync_conversation", true)) {
                releaseWakeLock(this.intent);
            }
        }

        @Override
        protected void onCancelled() {
            if (this.intent != null && !settings.getBoolean("sync_retweeter", true) &&
                    !settings.getBoolean("sync_conversation", true)) {
                releaseWakeLock(this.intent);
            }
        }

        /**
         * Unlike saveNotificationCount, this overwrites "new_follower_count" with the latest
         * difference rather than adding to it.
         */
        private void saveNotificationStatus(int newFollower) {
            final SharedPreferences shared =
                    context.getSharedPreferences("notification_shared_preference" +
                            TwitterRest.getLoginUserToken(context), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();
            editor.putInt("new_follower_count", newFollower);
            editor.apply();
        }

        private SharedPreferences settings;
    }

    /**
     * For each tweet tagged "is_followed", searches recent tweets by the author's screen name,
     * stores replies to that tweet that are not yet stored, and raises its has_new counter. Stops
     * early when the search rate limit runs out or the task is cancelled. Only sync_retweeter
     * decides whether it passes the wake lock on.
     */
    public static class ConversationTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final Intent intent;
        private SharedPreferences conversationShared;

        public ConversationTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        protected void onPreExecute() {
            settings = PreferenceManager.getDefaultSharedPreferences(context);
            conversationShared =
                    context.getSharedPreferences("shared_pref" +
                            TwitterRest.getLoginUserToken(context), Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = conversationShared.edit();
            editor.putLong("last_update_time", GizaHelper.getTimeNow());
            editor.apply();
        }

        /**
         * Returns followed tweets joined with their authors. Both tables have _id, so each is
         * aliased (status_id_alias, user_id_alias) to tell them apart in the cursor.
         */
        private Cursor getFollowed() {
            final String followedTable = "followed_tweet";
            final String userTable = "user";
            final List<String> selectionArg = new ArrayList<>();
            final String sql = "SELECT " + followedTable + "._id AS status_id_alias " +
                    ", " +
                    followedTable + ".*" + " ," +
                    userTable + "._id AS user_id_alias " +
                    ", " + userTable + ".* " +
                    " FROM " + followedTable +
                    " INNER JOIN " + userTable + " ON " +
                    followedTable + ".user_id = " +
                    userTable + "._id";
            // The tag is bound through a selection argument rather than pasted into the SQL.
            final String where = " WHERE " + followedTable + ".tag" + " =?";
            selectionArg.add("is_followed");
            return GizaHelper.
                    getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).
                            rawQuery(sql + where, selectionArg.toArray(
                                    new String[selectionArg.size()]));
        }

        /**
         * The cursor is closed in finally on every exit, including the early returns inside the
         * loop.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursor = getFollowed();
            try {
                if (cursor.moveToFirst()) {
                    Twitter twitter = TwitterRest.getInstance(context);
                    while (!cursor.isAfterLast()) {
                        final long statusId = cursor.getLong(cursor.getColumnIndex("status_id_alias"));
                        final String screenName = cursor.getString(cursor.getColumnIndex("screen_name"));
                        // The query text is just the screen name, so results can include tweets
                        // that are not replies; the filter below keeps only direct replies to this
                        // status.
                        final Query query = new Query(screenName);
                        query.setCount(context.getResources().getInteger(R.integer.max_search_per_page));
                        QueryResult result = twitter.search(query);
                        if (!isCancelled()) {
                            List<twitter4j.Status> searchResults = result.getTweets();
                            if (searchResults != null) {
                                List<twitter4j.Status> finalResults = new ArrayList<>();
                                for (twitter4j.Status searchResult : searchResults) {
                                    if (searchResult.getInReplyToStatusId() == statusId) {
                                        finalResults.add(searchResult);
                                    }
                                }
                                if (finalResults.size() > 0) {
                                    // hasNew starts from the stored counter, so new replies add to
                                    // any count not yet cleared. A positive stored value also
                                    // counts this tweet as updated even when no reply is new.
                                    int hasNew = cursor.getInt(cursor.getColumnIndex("has_new"));
                                    GizaHelper.getUserDbInstance(context,
                                            TwitterRest.getLoginUserToken(context)).
                                            beginTransaction();
                                    try {
                                        for (twitter4j.Status finalResult : finalResults) {
                                            // Assumes search results come newest first: the first
                                            // reply already stored ends the loop, on the view that
                                            // the older ones were saved on an earlier run.
                                            boolean isExist = DatabaseUtils.queryNumEntries(GizaHelper.
                                                    getUserDbInstance(context,
                                                            TwitterRest.getLoginUserToken(context)),
                                                    "followed_tweet", BaseColumns._ID + " =?",
                                                    new String[]{String.valueOf(finalResult.getId())}) == 1;
                                            if (!isExist) {
                                                saveTweet(finalResult, statusId);
                                                hasNew ++;
                                            } else {
                                                break;
                                            }
                                        }
                                        // updatedCount counts followed tweets, not replies.
                                        // Example: two followed tweets gaining 3 and 1 new replies
                                        // give updatedCount 2.
                                        if (hasNew > 0) {
                                            updatedCount ++;
                                            ContentValues update = new ContentValues();
                                            update.put("has_new", hasNew);
                                            GizaHelper.getUserDbInstance(context,
                                                    TwitterRest.getLoginUserToken(context)).
                                                    update("followed_tweet", update,
                                                    BaseColumns._ID + " =?",
                                                    new String[]{String.valueOf(statusId)});
                                        }
                                        GizaHelper.getUserDbInstance(context,
                                                TwitterRest.getLoginUserToken(context)).
                                                setTransactionSuccessful();
                                    } finally {
                                        GizaHelper.getUserDbInstance(context,
                                                TwitterRest.getLoginUserToken(context)).endTransaction();
                                    }

                                }
                            }
                        }
                        // Remaining search quota of zero ends the whole pass; later followed
                        // tweets are skipped until the next run.
                        if (result.getRateLimitStatus().getRemaining() == 0) return null;
                        if (isCancelled()) return null;
                        cursor.moveToNext();
                    }
                }
            } catch (TwitterException | SQLException e) {
                cancel(true);
            } finally {
                cursor.close();
            }
            return null;
        }

        /**
         * updatedCount is stored with the conversation rule of saveNotificationCount, which
         * overwrites the previous count instead of adding to it.
         */
        @Override
        protected void onPostExecute(Void params) {
            if (updatedCount > 0) {
                saveNotificationCount(context, "new_conversation_count", updatedCount);
                final Intent intent = new Intent(BROADCAST_NOTIFICATION_STATE);
                intent.putExtra(NOTIFICATION_ID, CONVERSATION_NOTIFICATION_ID);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                if (this.intent != null) {
                    makeNotification(R.drawable.ic_action_followed_white,
                            updatedCount + " " + context.getString(R.string.notification_conversation),
                            context.getString(R.string.notification_text),
                            CONVERSATION_NOTIFICATION_ID, context);
                }
            }
            if (this.intent != null && !settings.getBoolean("sync_retweeter", true)) {
                releaseWakeLock(this.intent);
            }
        }

        @Override
        protected void onCancelled() {
            // Even a cancelled run stores its partial count, so a zero count here resets the
            // stored conversation count.
            saveNotificationCount(context, "new_conversation_count", updatedCount);
            if (this.intent != null && !settings.getBoolean("sync_retweeter", true)) {
                releaseWakeLock(this.intent);
            }
        }

        /**
         * Writes the reply and its author; runs only inside the open transaction in
         * doInBackground.
         */
        private void saveTweet(twitter4j.Status status, long parentId) {
            ContentValues insertStatus = TwitterDbHelper.mapFollowed(status, parentId);
            GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                    .replaceOrThrow("followed_tweet", null, insertStatus);
            ContentValues insertUser = TwitterDbHelper.mapUser(status.getUser());
            GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context))
                    .replaceOrThrow("user", null, insertUser);
        }

        /**
         * Written on the background thread and read in onPostExecute or onCancelled, which
         * AsyncTask runs after doInBackground has finished.
         */
        private int updatedCount = 0;
        private SharedPreferences settings;
    }

    /**
     * Fetches the user's tweets that others have retweeted, saves them into "retweet_of_me" and
     * notifies. As the last task in the order, it releases a wakeful intent whether it succeeds or
     * is cancelled.
     */
    public static class RetweetSyncTask extends AsyncTask<Void, Void, ResponseList<twitter4j.Status>> {
        private Context context;
        private SharedPreferences mRetweetShared;
        private Intent intent;

        private long mSinceId;
        private long mMaxId;

        public RetweetSyncTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        /**
         * No default preferences are loaded here, because this task never checks other sync
         * settings before releasing the wake lock.
         */
        @Override
        protected void onPreExecute() {
            mRetweetShared = context.getSharedPreferences("retweet_of_me" +
                    TwitterRest.getLoginUserToken(context), Context.MODE_PRIVATE);
            mSinceId = mRetweetShared.getLong("since_id", 0);
            mMaxId = mRetweetShared.getLong("max_id", 0);
            final SharedPreferences.Editor editor = mRetweetShared.edit();
            editor.putLong("last_update", GizaHelper.getTimeNow());
            editor.apply();
        }

        @Override
        protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
            Twitter twitter = TwitterRest.getInstance(context);
            ResponseList<twitter4j.Status> retweets = null;
            try {
                retweets = twitter.getRetweetsOfMe(getPaging());
                if (!isCancelled() && retweets != null && retweets.size() > 0) {
                    saveId(retweets);
                    // The divider threshold is min_per_page here, not the background value used
                    // for mentions.
                    saveStatusesToDb(retweets, context, "retweet_of_me",
                            context.getResources().getInteger(R.integer.min_per_page));
                } else {
                    retweets = null;
                }
            } catch (TwitterException | SQLException e) {
                cancel(true);
            }
            return retweets;
        }

        @Override
        protected void onPostExecute(ResponseList<twitter4j.Status> retweets) {
            if (retweets != null && retweets.size() > 0) {
                saveNotificationCount(context, "new_retweet_count", retweets.size());
                final Intent intent = new Intent(BROADCAST_NOTIFICATION_STATE);
                intent.putExtra(NOTIFICATION_ID, RETWEETER_NOTIFICATION_ID);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                sendBackgroundUpdateBroadcast(context, "retweet_of_me");
                if (this.intent != null) {
                    makeNotification(R.drawable.retweet_white,
                            retweets.size() + " " + context.getString(R.string.notification_retweeter),
                            retweets.get(0).getText(),
                            RETWEETER_NOTIFICATION_ID, context);
                }
            }
            // Released unconditionally for wakeful runs because no task after this one would do
            // it.
            if (this.intent != null) releaseWakeLock(this.intent);
        }

        @Override
        protected void onCancelled() {
            if (this.intent != null) releaseWakeLock(this.intent);
        }

        /**
         * Page size comes from max_per_page. An empty table resets the ids so the run counts as a
         * first sync, and a saved since_id otherwise limits results to newer retweets.
         */
        private Paging getPaging() {
            final Paging paging = new Paging(1,
                    context.getResources().getInteger(R.integer.max_per_page));
            if (DatabaseUtils.queryNumEntries(GizaHelper.getUserDbInstance(context,
                    TwitterRest.getLoginUserToken(context)), "retweet_of_me", null, null) == 0) {
                mSinceId = 0;
                mMaxId = 0;
            } else {
                if (mSinceId > 0) {
                    paging.setSinceId(mSinceId);
                }
            }
            return paging;
        }

        /**
         * Same id handling as the mention task: the first sync stores since_id and max_id without
         * counting, and later syncs move since_id and add the batch size to "new_count" with
         * tab_notify set.
         */
        private void saveId(ResponseList<twitter4j.Status> retweets) {
            final SharedPreferences.Editor editor = mRetweetShared.edit();
            long currentSinceId = retweets.get(0).getId();
            long currentMaxId = retweets.get(retweets.size() - 1).getId();
            if (mSinceId == 0 && mMaxId == 0) {
                if (currentSinceId > 0 && currentMaxId > 0) {
                    editor.putLong("since_id", currentSinceId);
                    editor.putLong("max_id", currentMaxId);
                }
            } else {
                if (currentSinceId > 0) {
                    editor.putLong("since_id", currentSinceId);
                    editor.putInt("new_count", mRetweetShared.getInt("new_count", 0) + retweets.size());
                    editor.putBoolean("tab_notify", true);
                }
            }
            editor.apply();
        }
    }
}
