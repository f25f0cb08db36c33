/*
 * Exercises the conversation screen end to end. Tapping a tweet opens RepliesFragment with its
 * thread, oldest first. Following a thread stores it, so it survives a restart and appears in the
 * followed list. The list can be refreshed for new replies, and a reply can be written from the
 * thread. Replies are posted on the server before or during each test, and rows are read back by
 * scrolling the RecyclerView.
 */
package com.selsatia.giza;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import twitter4j.StatusUpdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ConversationJobsTest extends TweetJobsTestCase {

    @Test
    public void tappingATweetShowsItsThreadAndFollowingListsIt() throws Exception {
        // Bob's reply to 7009000 is posted before the app starts, so it is already on the server
        // when the thread loads.
        reply("bob", "@dave see you there", 7009000);
        signIn("carol");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        waitForText(main, "My cat says hi");
        click(main, "count me in", R.id.status_text);
        waitForText(main, "see you there");
        assertEquals(RepliesFragment.class, shownFragment(main).getClass());
        // Oldest first: the tweet replied to, the opened one, its reply.
        assertEquals("[@carol @dave lunch, @erin @carol count, @dave see you ther]", threadRows(main).toString());
        // The reply box starts with the thread's other authors. Carol, the signed-in user, is left
        // out, and a trailing space follows the last name.
        assertEquals("@dave @erin ", ((TextView) main.findViewById(R.id.chat_editor)).getText().toString());

        // Leaving the app and coming back keeps the thread to follow.
        controller.pause().stop().restart().start().resume();
        // The lifecycle calls queue work on the main looper; idling runs it before the follow item
        // is tapped.
        shadowIdle();
        follow(main);
        main.findViewById(R.id.drawer_conversation).performClick();
        waitForText(main, "count me in");
        assertEquals(main.getString(R.string.title_followed), main.getSupportActionBar().getTitle());

        // The list's tap opens the stored thread.
        ((View) findText(main.getWindow().getDecorView(), "count me in")).performClick();
        waitForText(main, "see you there");
        // The stored thread opens with the same three rows it had when it was followed.
        assertEquals(3, threadRows(main).size());
        main.onBackPressed();
        waitForText(main, "count me in");

        // A new reply shows as a count after a refresh; a second refresh within 5 minutes is refused.
        reply("erin", "@dave me too", 7009000);
        // A new reply by erin to the same tweet is on the server, so this refresh should report
        // one unseen reply on the followed row.
        refresh(main);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView count = (TextView) main.findViewById(R.id.status_number);
                return count != null && "1".equals(count.getText().toString());
            }
        });
        // This second refresh comes right after the first, inside the five-minute window, so it is
        // refused and only a toast shows.
        refresh(main);
        assertEquals(main.getString(R.string.toast_five_min), toastText());

        main.findViewById(R.id.unfollow).performClick();
        shadowIdle();
        // The thread was the only one followed in this test, so unfollowing it should leave the
        // followed_notification view shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.followed_notification).getVisibility());
    }

    @Test
    public void aReplyFromTheThreadAddsTappedAuthorsAndShowsOnReturn() throws Exception {
        reply("bob", "@dave see you there", 7009000);
        final MainActivity main = start("carol", "My cat says hi");
        click(main, "count me in", R.id.status_text);
        waitForText(main, "see you there");
        follow(main);

        // Tapping a row adds its author once; the login user is left out of the reply.
        TextView box = (TextView) main.findViewById(R.id.chat_editor);
        ((View) findText(main.getWindow().getDecorView(), "see you there")).performClick();
        ((View) findText(main.getWindow().getDecorView(), "see you there")).performClick();
        shadowIdle();
        // Two taps on bob's row add him once. The box already ends in a space, and " @bob" is
        // appended after it, which gives the double space before @bob.
        assertEquals("@dave @erin  @bob", box.getText().toString());
        // Tapping the box opens the compose editor, prefilled from the box text.
        box.performClick();
        shadowIdle();
        EditText editor = (EditText) main.findViewById(R.id.compose_editor);
        // Each name once, also those already in the box.
        assertEquals("@dave @erin  @bob ", editor.getText().toString());

        editor.setText("@dave @bob on my way");
        shadowIdle();
        shadowOf(main).clickMenuItem(R.id.action_send);
        // After sending, the app should return to the thread rather than stay in the composer.
        waitFor(() -> shownFragment(main) instanceof RepliesFragment);
        waitForText(main, "on my way");
        // The reply is sent to the opened tweet, 7009000, the same id bob's reply answers.
        assertEquals(7009000, twitter("carol").getUserTimeline().get(0).getInReplyToStatusId());
        // The thread grows from three rows to four with carol's reply.
        assertEquals(4, threadRows(main).size());
    }

    @Test
    public void aTweetOpenedFromSearchShowsAboveItsReplies() throws Exception {
        // Alice follows neither erin nor sees her tweets before the search.
        long drums = twitter("erin").updateStatus("Drums at the #giza gig").getId();
        // Dave answers erin's tweet by the id returned from her post.
        reply("dave", "@erin I will come", drums);
        MainActivity main = start("alice", "My cat says hi");
        // Tapping the #giza span in alice's timeline opens the search that finds erin's tweet.
        tapSpan(main, "Trying out the new giza client", "#giza");
        waitForText(main, "Drums at the");
        click(main, "Drums at the", R.id.status_text);
        waitForText(main, "I will come");
        // Erin's tweet answers nothing, so it is the first row, with dave's reply below it and
        // nothing above.
        assertEquals("[Drums at the #giza, @erin I will come]", threadRows(main).toString());
    }

    /** Taps the toolbar's follow-conversation item. */
    private static void follow(MainActivity main) throws Exception {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_follow_tweet, 0);
        // The menu action only queues its work; idling lets it run before the caller checks the
        // screen.
        shadowIdle();
    }

    private void reply(String screenName, String text, long toId) throws Exception {
        // Posts as the named user, with text, as a reply to status toId.
        twitter(screenName).updateStatus(new StatusUpdate(text).inReplyToStatusId(toId));
    }

    /** The first 18 characters of each thread row's text, top to bottom. */
    private static List<String> threadRows(MainActivity main) throws Exception {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.reply_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling first makes the RecyclerView lay out row i, because findViewByPosition
            // returns null for a row that is not laid out.
            list.scrollToPosition(i);
            shadowIdle();
            String text = ((TextView) list.getLayoutManager().findViewByPosition(i).findViewById(R.id.status_text))
                    .getText().toString();
            // Texts shorter than 18 characters are kept whole. For example, "Drums at the #giza
            // gig" becomes "Drums at the #giza".
            rows.add(text.substring(0, Math.min(18, text.length())));
        }
        return rows;
    }

    /** Pulls the followed list down, as the swipe gesture does. */
    private static void refresh(MainActivity main) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        shadowIdle();
    }
}
