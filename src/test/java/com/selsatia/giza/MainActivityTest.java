/*
 * Checks how MainActivity chooses its screen. Without a token it sends the user to login; signed
 * in, it shows the home timeline. Drawer rows, notification ids, local broadcasts and the search
 * menu each switch the shown fragment. Each case signs in through the shared base, builds the
 * activity with Robolectric, triggers one entry point, and compares the class of shownFragment, or
 * looks up a dialog by its tag.
 */
package com.selsatia.giza;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selsatia.giza.tasks.UserTask;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    @Test
    public void withoutTokenOpensLogin() {
        // A finished activity is not resumed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startsOnTheUsersHomeTimeline() throws Exception {
        signIn("alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForText(main, "Trying out the new giza client");
        assertTrue(shownFragment(main) instanceof TimelineTabsFragment);
        // The activity stores alice's id, 1001, under UserTask.ID in preferences named
        // "main_activity" plus her token.
        assertEquals(1001, context.getSharedPreferences("main_activity" + server.tokenOf("alice"), 0)
                .getLong(UserTask.ID, 0));
    }

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        signIn("alice");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownFragment(main) != null;
            }
        });
        // Rows and screens are parallel arrays: the row at index i should open the class at the
        // same index. Mention and retweet both open a TimelineFragment.
        int[] rows = {R.id.drawer_mention, R.id.drawer_retweet, R.id.drawer_message, R.id.drawer_activity,
                R.id.drawer_conversation, R.id.drawer_discover, R.id.drawer_list, R.id.drawer_profile,
                R.id.drawer_setting, R.id.drawer_timeline};
        Class<?>[] screens = {TimelineFragment.class, TimelineFragment.class, MessageFragment.class,
                ActivityFragment.class, ConversationFragment.class, DiscoverTabsFragment.class,
                ListTabsFragment.class, UserFragment.class, SettingFragment.class, TimelineTabsFragment.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // Each screen finishes loading before the next row is tapped.
            letTasksFinish();
            assertEquals(screens[i], shownFragment(main).getClass());
        }
        main.findViewById(R.id.drawer_filter).performClick();
        waitFor(alwaysTrue());
        // Filter opens as a fragment tagged "filter" rather than replacing the shown fragment, so
        // it is looked up by tag.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("filter") instanceof FilterFragment);

        shadowOf(main).clickMenuItem(R.id.action_search);
        waitFor(alwaysTrue());
        assertEquals(SearchTabsFragment.class, shownFragment(main).getClass());
    }

    @Test
    public void aNotificationTapOpensItsSection() throws Exception {
        signIn("alice");
        // The test pairs notification_id 10002 with the message screen and, below, 10006 with the
        // activity screen.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("notification_id", 10002)).setup().get();
        waitFor(() -> shownFragment(main) != null);
        assertEquals(MessageFragment.class, shownFragment(main).getClass());
        // A second notification reaches the running activity through onNewIntent and switches its
        // screen.
        main.onNewIntent(new Intent(context, MainActivity.class).putExtra("notification_id", 10006));
        waitFor(alwaysTrue());
        assertEquals(ActivityFragment.class, shownFragment(main).getClass());
    }

    @Test
    public void broadcastsOpenTheirScreens() throws Exception {
        signIn("alice");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForText(main, "Trying out the new giza client");
        // This prefix is the one the app's broadcast actions start with, the same string
        // JobTestCase uses for BROADCAST.
        String prefix = "com.selsatia.giza.broadcast.";
        // Each case is an intent paired with the fragment class it should show.
        Object[][] cases = {
                {new Intent(prefix + "show.user").putExtra("show_user_id", 1002L), UserFragment.class},
                {new Intent(prefix + "compose").putExtra("reply_to_status_id", 0L), ComposeFragment.class},
                {new Intent(prefix + "open.photo").putExtra("photo_url", new ArrayList<>(Arrays.asList(
                        server.getBaseUrl() + "media/7004000.png"))).putExtra("tweet_url", "t"), PictureFragment.class},
                {new Intent(prefix + "open.tweet.detail").putExtra("status_id", 7010000L).putExtra("table", "home"),
                        RepliesFragment.class},
                {new Intent(prefix + "open.retweeter").putExtra("status_id", 7010000L), RetweeterFragment.class},
                {new Intent(prefix + "text.click").putExtra("clicked_text", "@bob"), UserFragment.class},
                {new Intent(prefix + "text.click").putExtra("clicked_text", "#giza"), SearchTabsFragment.class},
                {new Intent(prefix + "in.app.browser").putExtra("url", "http://example.com/"),
                        MainActivity.BrowserFragment.class},
                {new Intent(prefix + "list.edit").putExtra("list_id", 0), ListEditFragment.class},
                {new Intent("com.selsatia.giza.broadcase.list.saved"), TimelineTabsFragment.class},
        };
        for (Object[] c : cases) {
            LocalBroadcastManager.getInstance(main).sendBroadcast((Intent) c[0]);
            waitFor(alwaysTrue());
            // The intent's action is the assertion message, so a failure names the broadcast that
            // went wrong.
            assertEquals(((Intent) c[0]).getAction(), c[1], shownFragment(main).getClass());
        }
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(prefix + "reorder"));
        waitFor(alwaysTrue());
        // Like filter, reorder shows as a fragment found by its tag "reorder".
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("reorder") instanceof ReorderTabsFragment);
    }

    private static Callable<Boolean> alwaysTrue() {
        // The condition holds at once; the test uses it where only the pass through waitFor is
        // wanted, with nothing to wait for.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        };
    }
}
