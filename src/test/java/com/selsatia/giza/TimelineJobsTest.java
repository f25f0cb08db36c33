/*
 * Checks the timeline screens: paging and gap filling on home, the mentions and retweets-of-me
 * pages, list tabs with their stored tweets and shortcut, quote loading on a reused row, the
 * saved-tab fallback, and link spans beside a photo. Tests first create server state by posting as
 * other users through twitter, then start MainActivity as alice with start. Rows are found with
 * row, which scrolls the RecyclerView until the text appears. waitForRow repeats that through
 * waitFor, treating row's AssertionError as "not yet".
 */
package com.selsatia.giza;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimelineJobsTest extends TweetJobsTestCase {

    @Test
    public void homeReadsRefreshesLoadsOlderAndFillsAGap() throws Exception {
        // Bob posts "older 1" through "older 110", more than one page, so the first load cannot
        // reach the oldest.
        post("bob", "older ", 110);
        final MainActivity main = start("alice", "older 110");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.timeline);
        // The first load stops at 100 rows although more tweets exist.
        assertEquals(100, list.getAdapter().getItemCount());

        // Scrolling near the end loads the older page.
        list.scrollToPosition(99);
        // After the scroll to the last loaded row, setScrollState is called by reflection because
        // it is not public. That fires the scroll listeners the way a drag would, and they request
        // the older page.
        shadowIdle();
        ReflectionHelpers.callInstanceMethod(list, "setScrollState",
                ClassParameter.from(int.class, RecyclerView.SCROLL_STATE_DRAGGING));
        waitForRow(main, "older 1");
        // Both the oldest of bob's posts and "Good morning" must appear once the older page is in.
        waitForRow(main, "Good morning");

        // A pull brings the new tweets; more than a page leaves a divider at the gap.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("back_to_top", false).commit();
        // 105 new posts are more than one pull fetches. The pull brings "gap 105" down to "gap 6"
        // (100 tweets), leaving "gap 1" to "gap 5" behind a divider, which is why "gap 5" must be
        // absent until the divider is clicked.
        post("bob", "gap ", 105);
        pull(main);
        waitForRow(main, "gap 105");
        assertNull(findText(main.getWindow().getDecorView(), "gap 5"));
        click(main, main.getString(R.string.layout_divider), R.id.status_divider);
        waitForRow(main, "gap 5");
        // The expected count is bob's 110 and 105 posts plus 11 further rows, which shows the
        // older page and the filled gap added no duplicates.
        assertEquals(110 + 105 + 11, list.getAdapter().getItemCount());
    }

    @Test
    public void mentionsAndRetweetsOfMeShowTheirTweetsAndRetweeters() throws Exception {
        // Carol's retweet of alice's tweet gives it a second retweeter, so the count reads 2 and
        // both bob and carol must be listed.
        twitter("carol").retweetStatus(7010000);
        MainActivity main = start("alice", "My cat says hi");
        main.findViewById(R.id.drawer_mention).performClick();
        waitForRow(main, "Hello @alice, are you coming");
        waitForRow(main, "My cat says hi to @alice");
        // Alice's own tweet is not a mention of her, so the mentions page must not show it.
        assertNull(findText(main.getWindow().getDecorView(), "Trying out"));

        main.findViewById(R.id.drawer_retweet).performClick();
        waitForText(main, "Trying out the new giza client");
        assertEquals("2", ((TextView) row(main, "Trying out").findViewById(R.id.retweet_count))
                .getText().toString().trim());
        click(main, "Trying out", R.id.retweet_tab);
        waitForText(main, "Bob Brown");
        waitForText(main, "Carol Clark");
        assertEquals(RetweeterFragment.class, shownFragment(main).getClass());
    }

    @Test
    public void listsShowEachListOnceAndTheShortcutOpensIt() throws Exception {
        final MainActivity main = start("alice", "My cat says hi");
        main.findViewById(R.id.drawer_list).performClick();
        waitForText(main, "Friends");
        waitForRow(main, "My cat says hi");
        // Lets the background loads write their list_status rows before they are counted.
        letTasksFinish();
        final SQLiteDatabase db = GizaHelper.getUserDbInstance(main, TwitterRest.getLoginUserToken(main));
        // Rows stored while only the first list exists, used as the baseline for the other lists.
        long friendsRows = DatabaseUtils.queryNumEntries(db, "list_status");
        // Bob is in both lists, so his tweets are stored for each.
        long zoo = twitter("alice").createUserList("Zoo", true, "").getId();
        twitter("alice").createUserListMember(zoo, twitter("alice").showUser("bob").getId());
        // The refresh menu item fetches the lists again, so "Zoo" appears as a second tab.
        shadowOf(main).clickMenuItem(R.id.action_list_refresh);
        waitForText(main, "Zoo");
        final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Zoo", pager.getAdapter().getPageTitle(1));
        // The new list's first start keeps the other list's tweets.
        letTasksFinish();
        String[] zooId = {String.valueOf(zoo)};
        // Rows of every list other than Zoo keep their earlier count, while Zoo gains rows of its
        // own even though its tweets are also stored for the first list.
        assertEquals(friendsRows, DatabaseUtils.queryNumEntries(db, "list_status", "list_id != ?", zooId));
        assertTrue(DatabaseUtils.queryNumEntries(db, "list_status", "list_id = ?", zooId) > 0);

        pager.setCurrentItem(1);
        // The shortcut records the page shown, here index 1, and the drawer entry then carries
        // that list's name.
        shadowOf(main).clickMenuItem(R.id.action_list_shortcut);
        shadowIdle();
        main.findViewById(R.id.drawer_timeline).performClick();
        shadowIdle();
        assertEquals("Zoo", ((TextView) main.findViewById(R.id.drawer_list_shortcut)).getText());
        main.findViewById(R.id.drawer_list_shortcut).performClick();
        // Clicking the shortcut must bring back the pager with its adapter set and page 1 shown.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewPager shown = (ViewPager) main.findViewById(R.id.pager);
                return shown != null && shown.getAdapter() != null && shown.getCurrentItem() == 1;
            }
        });
    }

    @Test
    public void aRowReboundBeforeItsQuoteLoadsShowsNoQuote() throws Exception {
        MainActivity main = start("alice", "My cat says hi");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.timeline);
        // One holder is bound to the quoting row and then to the photo row before its quote lookup
        // ends, which is what a fast scroll does.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(main, "So true"));
        int quote = holder.getAdapterPosition();
        int photo = list.getChildAdapterPosition(row(main, "Sunset over the pyramids"));
        // A fast scroll binds the holder to the quoting row and, before its quote is looked up,
        // to a row with a photo.
        list.getAdapter().bindViewHolder(holder, quote);
        list.getAdapter().bindViewHolder(holder, photo);
        letTasksFinish();
        shadowIdle();
        // The quote that finishes loading late belongs to the earlier binding, so the photo row
        // must keep its quote view hidden.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.quoted_status).getVisibility());
    }

    private void post(String screenName, String prefix, int count) throws Exception {
        // Posts prefix plus 1, 2 and so on up to count, oldest first, so the highest number is the
        // newest tweet.
        for (int i = 1; i <= count; i++) {
            twitter(screenName).updateStatus(prefix + i);
        }
    }

    /** Pulls the shown timeline down, as the swipe gesture does. */
    private static void pull(MainActivity main) {
        // Calls SwipeRefreshLayout's private listener field directly, since that listener is what
        // a finished swipe calls.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    private static void waitForRow(final MainActivity main, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // row throws AssertionError once it has scrolled through every row without a
                // match, and this turns that into false so waitFor keeps polling.
                try {
                    return row(main, text) != null;
                } catch (AssertionError e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void aSavedTabThatNoLongerExistsHighlightsHome() throws Exception {
        signIn("alice");
        // Saves tab index 5 under the token-keyed preferences, a tab that does not exist when only
        // Home and Friends are shown.
        context.getSharedPreferences("timeline_tab_shared" + server.tokenOf("alice"), 0).edit()
                .putInt(TimelineTabsFragment.LAST_TAB, 5).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForText(main, "Friends");
        // A white label marks the highlighted tab, so Home must be the one chosen.
        assertEquals(Color.WHITE,
                findText(main.findViewById(R.id.tab_layout), "Home").getCurrentTextColor());
    }

    @Test
    public void aLinkBesideAPhotoOpensItsOwnAddress() throws Exception {
        File photo = new File(context.getCacheDir(), "photo.png");
        // A 4x4 bitmap is saved as a PNG in the cache folder so that bob can upload it as the
        // tweet's media.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        Twitter bob = twitter("bob");
        StatusUpdate update = new StatusUpdate("Venue https://example.com/venue");
        update.setMediaIds(new long[]{bob.uploadMedia(photo).getMediaId()});
        bob.updateStatus(update);
        MainActivity main = start("alice", "Venue");
        TextView text = (TextView) row(main, "Venue").findViewById(R.id.status_text);
        Spanned spanned = (Spanned) text.getText();
        // The span is read at the first character of "example.com", so its URL must be the tweet's
        // own address and not the media's.
        int start = spanned.toString().indexOf("example.com");
        URLSpan[] links = spanned.getSpans(start, start + 1, URLSpan.class);
        assertEquals("https://example.com/venue", links[0].getURL());
    }
}
