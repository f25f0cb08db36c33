package com.selsatia.giza.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.selsatia.giza.ActivityFragment;
import com.selsatia.giza.R;
import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tasks.UserTask;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.GizaNotification;
import com.selsatia.giza.twitter.TwitterRest;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.TwitterException;
import twitter4j.TwitterStream;
import twitter4j.User;
import twitter4j.UserMentionEntity;
import twitter4j.UserStreamAdapter;

/**
 * Keeps the login user's stream open while the "stream" setting is on.
 * GizaHelper.startStreamService starts it once StartStreamTask has stored the REST page that
 * fills the gap, and stopStreamService ends it. Everything that arrives is stored and announced
 * the way the REST code does it, so the fragments read it without knowing its source. twitter4j
 * calls the listener on its own thread, so the database work runs there; local broadcasts may be
 * sent from any thread.
 */
public class StreamService extends Service {

    /**
     * Connects and disconnects in call order, off the main thread: closing the connection reads
     * from its socket, which Android forbids there. A stop followed at once by a start therefore
     * cannot close the new connection, even though both use the same cached TwitterStream.
     */
    private static final ExecutorService CONNECTION = Executors.newSingleThreadExecutor();

    /** True while no stream runs. Only the main thread writes it. */
    private static boolean sStreamOff = true;

    /** The stream this instance opened, or null before onStartCommand. */
    private TwitterStream mStream;

    public static boolean isStreamOff() {
        return sStreamOff;
    }

    /**
     * startService arrives again on every setting change, network change or opening of the home
     * timeline, so only the first call opens a connection. Not sticky: after the process dies,
     * StartStreamTask must fill the gap again before the stream restarts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mStream == null) {
            final TwitterStream stream = TwitterRest.getStream(this);
            final StreamListener listener = new StreamListener();
            mStream = stream;
            sStreamOff = false;
            CONNECTION.execute(new Runnable() {
                @Override
                public void run() {
                    stream.addListener(listener);
                    stream.user();
                }
            });
        }
        return START_NOT_STICKY;
    }

    /**
     * shutdown() includes cleanUp(); calling both would count the closed connection twice in
     * twitter4j's handler count.
     */
    @Override
    public void onDestroy() {
        sStreamOff = true;
        if (mStream != null) {
            final TwitterStream stream = mStream;
            mStream = null;
            CONNECTION.execute(new Runnable() {
                @Override
                public void run() {
                    stream.clearListeners();
                    stream.shutdown();
                }
            });
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String getToken() {
        return TwitterRest.getLoginUserToken(this);
    }

    private SQLiteDatabase getDb() {
        return GizaHelper.getUserDbInstance(this, getToken());
    }

    /**
     * The login user's id as UserTask stores it. It is 0 until the profile has been loaded once;
     * until then nothing is recognised as the user's own.
     */
    private long getMyId() {
        return getSharedPreferences("main_activity" + getToken(), Context.MODE_PRIVATE)
                .getLong(UserTask.ID, 0L);
    }

    /**
     * Every status goes into home unless a filter word hides it, as StartStreamTask stores its
     * page. A status naming the user, not written by the user and not a retweet also goes into
     * mention, as MentionSyncTask stores it. Someone else's retweet of the user's tweet updates
     * retweet_of_me.
     */
    private void saveStatus(Status status) {
        final long myId = getMyId();
        if (status.isRetweet() && status.getUser().getId() != myId
                && status.getRetweetedStatus().getUser().getId() == myId) {
            final Status mine = status.getRetweetedStatus();
            // The embedded count already includes this retweet.
            saveRetweetOfMe(mine, mine.getRetweetCount() - 1, mine.getFavoriteCount());
            notifyNew(GizaNotification.NEW_RETWEET_COUNT,
                    BackgroundSyncService.RETWEETER_NOTIFICATION_ID, R.drawable.retweet_white,
                    getString(R.string.notification_retweeter), mine.getText());
        }

        final Set<String> filterWords = getSharedPreferences("filterfragment", Context.MODE_PRIVATE)
                .getStringSet("filter_words", new HashSet<String>());
        if (GizaHelper.checkFilter(status, filterWords)) {
            saveHomeStatus(status);
            saveId("home", status.getId());
            BackgroundSyncService.sendBackgroundUpdateBroadcast(this, "home");
            final Intent newTab = new Intent("com.selsatia.giza.broadcast.timeline.tab.update");
            newTab.putExtra("tab_notify", true);
            newTab.putExtra("tab_updated", 0L);
            LocalBroadcastManager.getInstance(this).sendBroadcast(newTab);
        }

        if (!status.isRetweet() && status.getUser().getId() != myId && isMentioned(status, myId)) {
            getDb().replaceOrThrow("mention", null, TwitterDbHelper.mapStatus(status, false,
                    getString(R.string.layout_retweeter), status.getInReplyToStatusId()));
            getDb().replaceOrThrow("user", null, TwitterDbHelper.mapUser(status.getUser()));
            saveId("mention", status.getId());
            BackgroundSyncService.sendBackgroundUpdateBroadcast(this, "mention");
            notifyNew(GizaNotification.NEW_MENTION_COUNT,
                    BackgroundSyncService.MENTION_NOTIFICATION_ID,
                    R.drawable.ic_action_mention_white,
                    getString(R.string.notification_mention), status.getText());
        }
    }

    private static boolean isMentioned(Status status, long myId) {
        for (UserMentionEntity mention : status.getUserMentionEntities()) {
            if (mention.getId() == myId) return true;
        }
        return false;
    }

    /**
     * The same rows as StartStreamTask.saveStatusesToDb: the status, its author (the original
     * author for a retweet) and the quoted status with its author.
     */
    private void saveHomeStatus(Status status) {
        final boolean isRetweet = status.isRetweet();
        final Status current = isRetweet ? status.getRetweetedStatus() : status;
        final long quoteId = current.getQuotedStatusId();
        final long replyId = status.getInReplyToStatusId();
        getDb().replaceOrThrow("home", null, TwitterDbHelper.mapStatus(status, isRetweet,
                getString(R.string.layout_retweeter), quoteId > 0 ? quoteId : replyId));
        getDb().replaceOrThrow("user", null, TwitterDbHelper.mapUser(current.getUser()));
        final Status quoted = current.getQuotedStatus();
        if (quoteId > 0 && quoted != null) {
            getDb().replaceOrThrow("quoted", null,
                    TwitterDbHelper.mapStatus(quoted, false, "", quoted.getInReplyToStatusId()));
            getDb().replaceOrThrow("user", null, TwitterDbHelper.mapUser(quoted.getUser()));
        }
    }

    /**
     * Moves since_id of the table's preferences up to the new status, so TimelineFragment's
     * window (max_id to since_id) includes it, and adds it to new_count for the unread position.
     * tab_notify marks the tab; home also stamps last_update, as StartStreamTask does.
     */
    private void saveId(String table, long statusId) {
        final SharedPreferences shared =
                getSharedPreferences(table + getToken(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = shared.edit();
        if (statusId > shared.getLong("since_id", 0L)) editor.putLong("since_id", statusId);
        editor.putInt("new_count", shared.getInt("new_count", 0) + 1);
        editor.putBoolean("tab_notify", true);
        if ("home".equals(table)) editor.putLong("last_update", GizaHelper.getTimeNow());
        editor.apply();
    }

    /**
     * Stores one of the user's tweets in retweet_of_me after someone retweeted or favorited it.
     * shared_stream keeps "<retweets>-<favorites>" from before the first such event since the
     * timeline last cleared it; RetweetAdapter shows the gain as "120+30". favorite_since_id
     * widens TimelineFragment's window so a tweet newer than since_id still shows.
     */
    private void saveRetweetOfMe(Status mine, int retweetsBefore, int favoritesBefore) {
        getDb().replaceOrThrow("retweet_of_me", null, TwitterDbHelper.mapStatus(mine, false,
                getString(R.string.layout_retweeter), mine.getInReplyToStatusId()));
        getDb().replaceOrThrow("user", null, TwitterDbHelper.mapUser(mine.getUser()));

        final SharedPreferences streamShared =
                getSharedPreferences("shared_stream" + getToken(), Context.MODE_PRIVATE);
        final String key = String.valueOf(mine.getId());
        if (!streamShared.contains(key)) {
            streamShared.edit().putString(key,
                    Math.max(0, retweetsBefore) + "-" + Math.max(0, favoritesBefore)).apply();
        }
        final SharedPreferences retweetShared =
                getSharedPreferences("retweet_of_me" + getToken(), Context.MODE_PRIVATE);
        if (mine.getId() > retweetShared.getLong("favorite_since_id", 0L)) {
            retweetShared.edit().putLong("favorite_since_id", mine.getId()).apply();
        }
        BackgroundSyncService.sendBackgroundUpdateBroadcast(this, "retweet_of_me");
    }

    /**
     * Removes a deleted status from home and mention, and reloads each table that held it.
     */
    private void deleteStatus(long statusId) {
        final String[] args = {String.valueOf(statusId)};
        for (String table : new String[]{"home", "mention"}) {
            if (getDb().delete(table, "_id = ?", args) > 0) {
                BackgroundSyncService.sendBackgroundUpdateBroadcast(this, table);
            }
        }
    }

    /**
     * Both directions go into message, as MessageSyncTask stores them. Only a received message
     * counts as new.
     */
    private void saveMessage(DirectMessage message) {
        final int sentByMe = message.getSenderId() == getMyId() ? 1 : 0;
        getDb().replaceOrThrow("message", null, TwitterDbHelper.mapMessage(message, sentByMe));
        if (sentByMe == 0) {
            notifyNew(GizaNotification.NEW_MESSAGE_COUNT,
                    BackgroundSyncService.MESSAGE_NOTIFICATION_ID, R.drawable.ic_action_email_light,
                    getString(R.string.notification_message), message.getText());
        }
    }

    /**
     * Records what another user did to the user (target) in the activity table, which
     * ActivityFragment joins with user on user_id. Skipped unless "stream_activity" is on.
     * tweet is the user's tweet the event is about (null for follows) and quote the text that
     * quoted it.
     */
    private void saveActivity(int type, User source, User target, Status tweet, String quote) {
        final long myId = getMyId();
        if (target.getId() != myId || source.getId() == myId) return;
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("stream_activity", false)) return;
        // The tags are indexed by ActivityFragment's types.
        String tag = getResources().getStringArray(R.array.activity_tag)[type];
        getDb().insertOrThrow("activity", null, TwitterDbHelper.mapActivity(source.getId(), type,
                tweet == null ? null : tweet.getUser().getName(),
                tweet == null ? null : tweet.getText(), tag, quote));
        getDb().replaceOrThrow("user", null, TwitterDbHelper.mapUser(source));
        notifyNew(GizaNotification.NEW_ACTIVITY_COUNT,
                BackgroundSyncService.ACTIVITY_NOTIFICATION_ID, R.drawable.ic_action_add_person,
                getString(R.string.notification_activity), source.getName() + ": " + tag);
    }

    /**
     * Adds one to the unread count, sends notification.state so GizaNotification and the
     * fragments refresh, and posts the system notification titled "<unread total> <label>", as
     * the sync tasks do (makeNotification honours "system_notification").
     */
    private void notifyNew(String countName, int notificationId, int drawId, String label,
                           String text) {
        BackgroundSyncService.saveNotificationCount(this, countName, 1);
        final Intent intent = new Intent(BackgroundSyncService.BROADCAST_NOTIFICATION_STATE);
        intent.putExtra(BackgroundSyncService.NOTIFICATION_ID, notificationId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        final int count = getSharedPreferences(GizaNotification.SHARED_PREFERENCE + getToken(),
                Context.MODE_PRIVATE).getInt(countName, 1);
        BackgroundSyncService.makeNotification(drawId, count + " " + label, text, notificationId,
                this);
    }

    /**
     * twitter4j catches what a callback throws (an SQLException, say) and passes it to
     * onException, so a failed write costs that one event only.
     */
    private class StreamListener extends UserStreamAdapter {
        @Override
        public void onStatus(Status status) {
            saveStatus(status);
        }

        @Override
        public void onDeletionNotice(StatusDeletionNotice notice) {
            deleteStatus(notice.getStatusId());
        }

        @Override
        public void onDirectMessage(DirectMessage message) {
            saveMessage(message);
        }

        /**
         * A favorite of the user's tweet also updates retweet_of_me; its embedded count already
         * includes this favorite.
         */
        @Override
        public void onFavorite(User source, User target, Status favoritedStatus) {
            if (target.getId() == getMyId() && source.getId() != target.getId()) {
                saveRetweetOfMe(favoritedStatus, favoritedStatus.getRetweetCount(),
                        favoritedStatus.getFavoriteCount() - 1);
            }
            saveActivity(ActivityFragment.TYPE_FAVORITE, source, target, favoritedStatus, null);
        }

        @Override
        public void onFollow(User source, User followedUser) {
            saveActivity(ActivityFragment.TYPE_FOLLOW, source, followedUser, null, null);
        }

        @Override
        public void onUnfollow(User source, User unfollowedUser) {
            saveActivity(ActivityFragment.TYPE_UNFOLLOW, source, unfollowedUser, null, null);
        }

        @Override
        public void onQuotedTweet(User source, User target, Status quotingTweet) {
            saveActivity(ActivityFragment.TYPE_QUOTE, source, target,
                    quotingTweet.getQuotedStatus(), quotingTweet.getText());
        }

        /**
         * Rejected credentials would only be retried forever, so the stream setting is turned
         * off as StartStreamTask does after a failed fetch, and the service stops.
         */
        @Override
        public void onException(Exception e) {
            if (e instanceof TwitterException && ((TwitterException) e).getStatusCode() == 401) {
                PreferenceManager.getDefaultSharedPreferences(StreamService.this).edit()
                        .putBoolean("stream", false).apply();
                GizaHelper.stopStreamService(StreamService.this);
            }
        }
    }
}
