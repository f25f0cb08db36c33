package com.selsatia.giza.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.selsatia.giza.R;
import com.selsatia.giza.background.BackgroundSyncService;
import com.selsatia.giza.twitter.TwitterRest;

/**
 * Class to check new user notifications
 */
public class GizaNotification {

    public static final String NEW_MENTION_COUNT = "new_mention_count";
    public static final String NEW_MESSAGE_COUNT = "new_message_count";
    public static final String NEW_FOLLOWER_COUNT = "new_follower_count";
    public static final String NEW_RETWEET_COUNT = "new_retweet_count";
    public static final String NEW_CONVERSATION_COUNT = "new_conversation_count";
    public static final String NEW_ACTIVITY_COUNT = "new_activity_count";

    public static final int MAX_DISPLAY_COUNT = 99;

    public static final String SHARED_PREFERENCE = "notification_shared_preference";

    private Context mContext;
    private View mRoot;
    private BroadcastReceiver mNotificationReceiver;
    private SharedPreferences mSharedNotification;
    private View mBluePoint;
    private TextView mMentionCount;
    private TextView mMessageCount;
    private TextView mRetweetCount;
    private TextView mActivityCount;
    private TextView mConversationCount;
    private View mNewFollower;
    private View mMentionWhitePoint;
    private View mMessageWhitePoint;
    private View mRetweetWhitePoint;
    private View mActivityWhitePoint;

    /**
     * The preference file name ends with the logged-in user's token, so counts are kept per
     * account. The root view must already contain all the badge views, since they are looked up
     * here.
     */
    public GizaNotification(Context context, View view) {
        mContext = context;
        mRoot = view;
        mSharedNotification = context.getSharedPreferences(SHARED_PREFERENCE
                + TwitterRest.getLoginUserToken(context), Context.MODE_PRIVATE);
        initNotificationViews();
        createBroadcastReceiver();
    }

    /**
     * Optional tab indicators. Any of them may be null and is then skipped; conversations and
     * followers have no tab indicator.
     */
    public void setNotificationTabsWhitePoint(
            View mentionWhitePoint, View messageWhitePoint, View retweetWhitePoint, View activityWhitePoint) {
        mMentionWhitePoint = mentionWhitePoint;
        mMessageWhitePoint = messageWhitePoint;
        mRetweetWhitePoint = retweetWhitePoint;
        mActivityWhitePoint = activityWhitePoint;
    }

    private void createBroadcastReceiver() {
        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ids 10001 to 10006 choose which count to refresh. A missing or unknown id
                // refreshes nothing, but the blue point is still recomputed.
                int id = intent.getIntExtra("notification_id", 0);

                switch (id) {
                    case BackgroundSyncService.MENTION_NOTIFICATION_ID:
                        checkNewMention();
                        break;
                    case BackgroundSyncService.MESSAGE_NOTIFICATION_ID:
                        checkNewMessage();
                        break;
                    case BackgroundSyncService.FOLLOWER_NOTIFICATION_ID:
                        checkNewFollower();
                        break;
                    case BackgroundSyncService.RETWEETER_NOTIFICATION_ID:
                        checkNewRetweet();
                        break;
                    case BackgroundSyncService.CONVERSATION_NOTIFICATION_ID:
                        checkNewConversation();
                        break;
                    case BackgroundSyncService.ACTIVITY_NOTIFICATION_ID:
                        checkNewActivity();
                        break;
                }
                setBluePoint();
            }
        };
    }

    /**
     * Each call must be matched by unregisterReceiver, for example in the host's pause and resume,
     * or the receiver keeps the context and views alive.
     */
    public void registerReceiver() {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mNotificationReceiver,
                new IntentFilter("com.selsatia.giza.broadcast.notification.state"));
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mNotificationReceiver);
    }

    private void initNotificationViews() {
        mBluePoint = mRoot.findViewById(R.id.blue_point);
        mMentionCount = (TextView) mRoot.findViewById(R.id.mention_count);
        mMessageCount = (TextView) mRoot.findViewById(R.id.message_count);
        mConversationCount = (TextView) mRoot.findViewById(R.id.conversation_count);
        mRetweetCount = (TextView) mRoot.findViewById(R.id.retweet_count);
        mActivityCount = (TextView) mRoot.findViewById(R.id.activity_count);
        mNewFollower = mRoot.findViewById(R.id.new_follower);
    }

    /**
     * Refreshes every badge before computing the blue point, since the blue point reads their
     * visibility.
     */
    public void checkNotifications() {
        checkNewMention();
        checkNewMessage();
        checkNewFollower();
        checkNewConversation();
        checkNewRetweet();
        checkNewActivity();
        setBluePoint();
    }

    /**
     * The blue point shows when at least one badge is visible, and hides when none are.
     */
    private void setBluePoint() {
        mBluePoint.setVisibility(View.GONE);
        if (mMentionCount.getVisibility() == View.VISIBLE ||
                mMessageCount.getVisibility() == View.VISIBLE ||
                mConversationCount.getVisibility() == View.VISIBLE ||
                mRetweetCount.getVisibility() == View.VISIBLE ||
                mActivityCount.getVisibility() == View.VISIBLE ||
                mNewFollower.getVisibility() == View.VISIBLE) {
            mBluePoint.setVisibility(View.VISIBLE);
        }
    }

    private void checkNewFollower() {
        int newFollowerCount = mSharedNotification.getInt(NEW_FOLLOWER_COUNT, 0);
        // Followers only get a dot, not a number.
        mNewFollower.setVisibility(newFollowerCount > 0 ? View.VISIBLE : View.GONE);
    }

    private void checkNewMessage() {
        int count = mSharedNotification.getInt(NEW_MESSAGE_COUNT, 0);
        mMessageCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        mMessageCount.setText(limitCount(count));
        if (mMessageWhitePoint != null)
            mMessageWhitePoint.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void checkNewMention() {
        int count = mSharedNotification.getInt(NEW_MENTION_COUNT, 0);
        mMentionCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        mMentionCount.setText(limitCount(count));
        if (mMentionWhitePoint != null)
            mMentionWhitePoint.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void checkNewConversation() {
        int count = mSharedNotification.getInt(NEW_CONVERSATION_COUNT, 0);
        mConversationCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        mConversationCount.setText(limitCount(count));
    }

    private void checkNewRetweet() {
        int count = mSharedNotification.getInt(NEW_RETWEET_COUNT, 0);
        mRetweetCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        mRetweetCount.setText(limitCount(count));
        if (mRetweetWhitePoint != null)
            mRetweetWhitePoint.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void checkNewActivity() {
        int count = mSharedNotification.getInt(NEW_ACTIVITY_COUNT, 0);
        mActivityCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        mActivityCount.setText(limitCount(count));
        if (mActivityWhitePoint != null)
            mActivityWhitePoint.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Caps the shown number at two digits, for example 150 is shown as "99". Zero and negative
     * counts are never seen because their badges are hidden.
     */
    private String limitCount(int count) {
        return count > MAX_DISPLAY_COUNT ? String.valueOf(MAX_DISPLAY_COUNT) : String.valueOf(count);
    }
}
