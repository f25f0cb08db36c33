package com.selsatia.giza;

import android.widget.EditText;

import org.junit.Test;

import java.util.concurrent.Callable;

import twitter4j.Status;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ComposeJobsTest extends TweetJobsTestCase {

    @Test
    public void composeSendsTheTextAndNothingWhenEmpty() throws Exception {
        MainActivity main = start("alice", "My cat says hi");
        main.findViewById(R.id.fab_compose).performClick();
        shadowIdle();
        send(main, "");
        assertEquals(ComposeFragment.class, shownFragment(main).getClass());
        send(main, "Fresh from the composer");
        Status posted = waitForPost("alice", "Fresh from the composer");
        assertEquals(-1, posted.getInReplyToStatusId());
        assertEquals(4, twitter("alice").getUserTimeline().size());
    }

    @Test
    public void replyAddressesTheMentionedAndQuoteCarriesTheLink() throws Exception {
        final MainActivity main = start("alice", "My cat says hi");
        click(main, "@erin @carol count me in", R.id.status_reply);
        EditText editor = (EditText) main.findViewById(R.id.compose_editor);
        assertEquals("@dave @erin @carol ", editor.getText().toString());
        send(main, editor.getText() + "sounds good");
        assertEquals(7009000, waitForPost("alice", "@dave @erin @carol sounds good").getInReplyToStatusId());

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownFragment(main) instanceof TimelineTabsFragment;
            }
        });
        click(main, "My cat says hi", R.id.status_quote);
        send(main, "So cute");
        waitForPost("alice", "So cute https://twitter.com/carol/status/7012000");
    }

    private static void send(MainActivity main, String text) throws Exception {
        ((EditText) main.findViewById(R.id.compose_editor)).setText(text);
        shadowIdle();
        shadowOf(main).clickMenuItem(R.id.action_send);
        shadowIdle();
    }

    /** Waits until the user's newest tweet on the server has the text. */
    private Status waitForPost(final String screenName, final String text) throws Exception {
        final Status[] newest = new Status[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                newest[0] = twitter(screenName).getUserTimeline().get(0);
                return newest[0].getText().equals(text);
            }
        });
        return newest[0];
    }
}
