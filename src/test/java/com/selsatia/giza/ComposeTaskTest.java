/*
 * Checks that a tweet sent through ComposeTask reaches the server's home timelines. The test
 * registers a local receiver for the task's send broadcast, runs the task, and waits for that
 * broadcast. It then reads the signed-in user's home timeline and bob's, expecting the new text
 * first in each.
 */
package com.selsatia.giza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selsatia.giza.tasks.ComposeTask;
import com.selsatia.giza.twitter.TwitterRest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Status;

import static org.junit.Assert.assertEquals;

public class ComposeTaskTest extends AppTestCase {

    @Test
    public void aPostedTweetComesBackInTheHomeTimelines() throws Exception {
        signIn("alice");
        final List<String> sent = new ArrayList<>();
        // The receiver is registered before the task runs so that the send broadcast cannot fire
        // before anyone listens; each action it receives is recorded in sent.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                sent.add(intent.getAction());
            }
        }, new IntentFilter(ComposeTask.BROADCAST_SEND));
        new ComposeTask(context, ComposeTask.ComposeType.Compose, true, "", "", "Pyramids at noon",
                new ArrayList<String>(), 0).execute();
        // The list fills only from the receiver, so this wait ends once ComposeTask has sent its
        // BROADCAST_SEND action.
        waitFor(() -> !sent.isEmpty());

        // Page 1 with 20 tweets is enough, since only the newest tweet at index 0 is checked.
        List<Status> home = TwitterRest.getInstance(context).getHomeTimeline(new Paging(1, 20));
        assertEquals("Pyramids at noon", home.get(0).getText());
        // Bob follows alice.
        List<Status> bobsHome = TwitterRest.createComposeInstance(server.tokenOf("bob"), server.secretOf("bob"))
                .getHomeTimeline(new Paging(1, 20));
        // Bob's client is built from his own server token and secret, so this timeline is read as
        // bob and not through the signed-in instance.
        assertEquals("Pyramids at noon", bobsHome.get(0).getText());
    }
}
