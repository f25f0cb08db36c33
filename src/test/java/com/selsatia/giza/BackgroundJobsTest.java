/*
 * Exercises the background machinery: the live stream service, the alarm-driven background sync,
 * and the reboot receiver that sets the alarm again. Robolectric records service starts without
 * running them, so each test waits for the app to request a start, then builds that service from
 * the recorded intent and calls startCommand itself. Keys in the default preference file switch
 * each feature on and lift its Wi-Fi-only limit. Another account posts through
 * TwitterRest.createComposeInstance, creating server activity that the signed-in user should then
 * see.
 */
package com.selsatia.giza;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.selsatia.giza.background.BackgroundSyncReceiver;
import com.selsatia.giza.background.BackgroundSyncService;
import com.selsatia.giza.background.RebootReceiver;
import com.selsatia.giza.background.StreamService;
import com.selsatia.giza.twitter.TwitterRest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import twitter4j.Twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundJobsTest extends AppTestCase {

    /**
     * Kept so that stopStream can destroy a stream a test has started; stays null in tests that
     * never start it.
     */
    private ServiceController<StreamService> mStream;

    @After
    public void stopStream() {
        // JUnit runs a subclass's @After methods before the inherited stopServer, so the service
        // is destroyed while the server is still up.
        if (mStream != null) mStream.destroy();
    }

    @Test
    public void theStreamBringsTweetsAndFavouritesWithoutARefresh() throws Exception {
        signIn("alice");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("stream", true)
                .putBoolean("stream_only_wifi", false).putBoolean("stream_activity", true).commit();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home timeline starts the stream once it has filled the gap; the device runs it.
        waitFor(() -> shadowOf(main.getApplication()).peekNextStartedService() != null);
        // The recorded start intent is replayed into a real service instance; startCommand(0, 1)
        // passes no flags and start id 1.
        mStream = Robolectric.buildService(StreamService.class,
                shadowOf(main.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Nothing signals that the stream is connected, so the test lets 1.5 seconds pass while
        // the looper keeps running.
        final long connected = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > connected);

        // Bob posts through his own client and nothing refreshes alice's timeline, so the tweet
        // can only reach her screen through the stream.
        Twitter bob = TwitterRest.createComposeInstance(server.tokenOf("bob"), server.secretOf("bob"));
        bob.updateStatus("Live from the meetup");
        waitForText(main, "Live from the meetup");

        // The favourite is expected to appear on the activity screen opened from the drawer, where
        // it is found by its text.
        bob.createFavorite(7003000L);
        main.findViewById(R.id.drawer_activity).performClick();
        waitForText(main, "Yes, I'll be there!");
    }

    @Test
    public void backgroundSyncNotifiesOfANewMention() throws Exception {
        signIn("alice");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sync_in_background", true)
                .putBoolean("sync_only_wifi", false).commit();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Carol mentions alice before any sync runs, so the sync has a new mention to fetch.
        TwitterRest.createComposeInstance(server.tokenOf("carol"), server.secretOf("carol"))
                .updateStatus("@alice the slides, please");

        new BackgroundSyncReceiver().setAlarm(context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Firing the scheduled alarm's PendingIntent by hand takes the place of waiting for its
        // time; setAlarm must have scheduled one, or getNextScheduledAlarm is null.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        waitFor(() -> shadowOf(main.getApplication()).peekNextStartedService() != null);
        Robolectric.buildService(BackgroundSyncService.class,
                shadowOf(main.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        final NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification under id 10001 is polled for because the sync does its work on
        // background threads.
        waitFor(() -> shadowOf(notifications).getNotification(10001) != null);
        Notification mention = shadowOf(notifications).getNotification(10001);
        assertEquals("@alice the slides, please",
                mention.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        TextView badge = (TextView) main.findViewById(R.id.mention_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The mention badge on the activity that is still open is updated too, and must be visible
        // and show 3.
        assertEquals("3", badge.getText().toString());
        // Only the last task releases the wake lock, once.
        letTasksFinish();
        // The wake lock is released asynchronously, so the test polls until it is no longer held;
        // afterwards nothing may have been logged under the WakefulBroadcastReceiver tag.
        waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(ShadowLog.getLogsForTag("WakefulBroadcastReceiver").isEmpty());
    }

    @Test
    public void backgroundSyncWithNothingDueReleasesTheWakeLock() throws Exception {
        signIn("alice");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sync_only_wifi", false).commit();
        String token = TwitterRest.getLoginUserToken(context);
        long now = System.currentTimeMillis();
        // Each file name is a kind followed by alice's token, so these fresh timestamps, together
        // with the user sync and general update times below, leave the sync nothing due.
        for (String kind : new String[]{"mention", "message_fragment", "retweet_of_me"}) {
            context.getSharedPreferences(kind + token, 0).edit().putLong("last_update", now).commit();
        }
        context.getSharedPreferences("main_activity" + token, 0).edit().putLong("last_user_sync_time", now).commit();
        context.getSharedPreferences("shared_pref" + token, 0).edit().putLong("last_update_time", now).commit();

        // The receiver is called directly instead of through an alarm; the test only checks that
        // the latest wake lock ends up released even though nothing is fetched.
        new BackgroundSyncReceiver().onReceive(context, new Intent());
        Robolectric.buildService(BackgroundSyncService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aRebootSetsTheSyncAlarmAgainOnlyWhileSyncIsOn() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sync_in_background", true).commit();
        new BackgroundSyncReceiver().setAlarm(context);
        // Setting the alarm must also enable the RebootReceiver component, so that it can receive
        // the boot broadcast.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, RebootReceiver.class)));

        // A reboot erases the alarm.
        ShadowAlarmManager.reset();
        // With sync on, the boot broadcast must schedule the alarm again.
        new RebootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sync_in_background", false).commit();
        // With sync off, the same broadcast must leave no alarm scheduled, not even the one set
        // just before.
        new RebootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
