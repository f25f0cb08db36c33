/*
 * Robolectric tests of direct messages reached from the drawer: the conversation list, a chat,
 * copying and deleting a message, and picking a mutual follower for a new conversation. Each test
 * starts MainActivity as alice and drives it through clicks, menu items and raw touch events. The
 * checks cover the screen, the clipboard, dialogs, the partners' twitter4j accounts and the user
 * database. Sends and loads finish after the click, so most checks poll with waitFor or
 * waitForText.
 */
package com.selsatia.giza;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import twitter4j.DirectMessage;
import twitter4j.Twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J19 to J21: the conversation list, a chat, and a new conversation with a mutual follower.
 */
public class MessageJobsTest extends JobTestCase {

    @Test
    public void conversationListOpensAChatThatSendsAndDeletes() throws Exception {
        MainActivity main = startAs("alice");
        // The drawer item opens the conversation list; idle runs the fragment change before
        // waiting for rows.
        main.findViewById(R.id.drawer_message).performClick();
        idle();
        waitForText(main, "Can you send me the slides?");
        waitForText(main, "Bob Brown");
        // Sent messages load after received ones; then each partner's row shows the newest message.
        waitForText(main, "Yes, see you there");
        assertNull(findText(main.getWindow().getDecorView(), "Did you see the meetup details?"));

        tapRow(main, "Bob Brown");
        assertEquals(ChatFragment.class, shownFragment(main).getClass());
        waitForText(main, "Did you see the meetup details?");
        waitForText(main, "Yes, see you there");
        // A long press copies the message and asks nothing.
        longPress(rowShowing(main, "Yes, see you there"));
        assertEquals("Yes, see you there", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        View chat = shownFragment(main).getView();
        TextView editor = (TextView) chat.findViewById(R.id.chat_editor);
        // An empty message is not sent.
        chat.findViewById(R.id.chat_send).performClick();
        idle();
        assertEquals(View.GONE, chat.findViewById(android.R.id.empty).getVisibility());
        editor.setText("See you at seven");
        // Sending is asynchronous, so the test waits for the editor to clear before looking for
        // the new bubble.
        chat.findViewById(R.id.chat_send).performClick();
        // The editor clears once the message is sent; then its bubble shows.
        waitFor(cleared(editor));
        waitForText(main, "See you at seven");
        Twitter bob = twitterOf("bob");
        // The message must have reached the server: bob's received messages hold it at index 0.
        assertEquals("See you at seven", bob.getDirectMessages().get(0).getText());

        // Tapping one's own message asks for confirmation, and the positive button deletes it.
        tapRow(main, "See you at seven");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The bubble's removal is polled because the delete finishes after the dialog closes.
        waitFor(gone(main, "See you at seven"));
        // Deleting hides the message for the deleter only.
        for (DirectMessage message : twitterOf("alice").getSentDirectMessages()) {
            assertFalse("See you at seven".equals(message.getText()));
        }
    }

    @Test
    public void newMessageMenuPicksAMutualFollower() throws Exception {
        MainActivity main = startAs("alice");
        main.findViewById(R.id.drawer_message).performClick();
        idle();
        // clickMenuItem triggers the activity's menu item as if it were selected in the toolbar.
        shadowOf(main).clickMenuItem(R.id.action_new_message);
        idle();
        assertEquals(SuggestDmUserFragment.class, shownFragment(main).getClass());
        waitForText(main, "@dave");
        waitForText(main, "@bob");
        // erin follows alice, but alice does not follow erin.
        assertTrue(findText(main.getWindow().getDecorView(), "@erin") == null);
        ((TextView) shownFragment(main).getView().findViewById(R.id.friend_search)).setText("Dav");
        // Typing a prefix filters the list, and the test waits until bob's row drops out.
        waitFor(gone(main, "@bob"));

        tapRow(main, "@dave");
        assertEquals(ChatFragment.class, shownFragment(main).getClass());
        View chat = shownFragment(main).getView();
        TextView editor = (TextView) chat.findViewById(R.id.chat_editor);
        editor.setText("Hi Dave");
        chat.findViewById(R.id.chat_send).performClick();
        waitFor(cleared(editor));
        waitForText(main, "Hi Dave");
        // The first message of the new conversation must have reached dave's account.
        assertEquals("Hi Dave", twitterOf("dave").getDirectMessages().get(0).getText());
    }

    @Test
    public void theNewMessageScreenLeftAtOnceStillStoresMutualFollowers() throws Exception {
        MainActivity main = startAs("alice");
        main.findViewById(R.id.drawer_message).performClick();
        idle();
        shadowOf(main).clickMenuItem(R.id.action_new_message);
        idle();
        // Back is pressed right after the screen opens, before its load can finish.
        main.onBackPressed();
        // settle lets the pending work finish; the dm_user table must still end up with three
        // rows.
        settle();
        assertEquals(3, DatabaseUtils.queryNumEntries(userDb(), "dm_user"));
    }

    /** Holds a finger on the row past the long-press time, then lifts it. */
    private static void longPress(View row) throws Exception {
        // The events go to the parent list; getLeft and getTop are relative to that parent, so x
        // and y are the row's centre in the list's coordinates.
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Both events share one down time so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper's clock by one second lets the long-press timeout fire before
        // the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The condition holds once the editor has no text, which the chat does after a send.
     */
    private static Callable<Boolean> cleared(final TextView editor) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.getText().length() == 0;
            }
        };
    }
}
