/*
 * Checks the per-row actions: retweet and favourite toggles, and the extra menu's copy, share and
 * delete. rowStates scrolls through every row and records a short text prefix with each toggle's
 * checked state and label, so a test can compare the whole timeline before and after an action.
 * After each click, waitFor polls the server through twitter("alice").showStatus until the change
 * has landed, and only then are the rows compared.
 */
package com.selsatia.giza;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import twitter4j.TwitterException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class TweetActionsTest extends TweetJobsTestCase {

    /** "text | retweet checked count | favourite checked count" of every row, top to bottom. */
    private static List<String> rowStates(MainActivity main) throws Exception {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.timeline);
        List<String> states = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowIdle();
            // Scrolling first makes the list lay out position i, because findViewByPosition
            // returns only views that are attached.
            View row = list.getLayoutManager().findViewByPosition(i);
            ToggleButton rt = (ToggleButton) row.findViewById(R.id.status_retweet);
            ToggleButton fav = (ToggleButton) row.findViewById(R.id.status_favorite);
            // The first 8 characters identify a row, so every row's text must be at least that
            // long or substring throws.
            states.add(((TextView) row.findViewById(R.id.status_text)).getText().toString().substring(0, 8)
                    + " | " + rt.isChecked() + " " + rt.getText() + " | " + fav.isChecked() + " " + fav.getText());
        }
        // Returns to the top so that later lookups start from the first row.
        list.scrollToPosition(0);
        shadowIdle();
        return states;
    }

    @Test
    public void retweetAndFavouriteToggleOnServerAndOnTheRows() throws Exception {
        MainActivity main = start("alice", "My cat says hi");
        List<String> before = rowStates(main);
        // Alice and erin favourited the sunset: a favourited row shows the server's count.
        assertEquals("Sunset o | false 0 | true 2", before.get(7));

        click(main, "My cat says hi", R.id.status_retweet);
        click(main, "Trying out", R.id.status_favorite);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return twitter("alice").showStatus(7012000).isRetweetedByMe()
                        && twitter("alice").showStatus(7010000).isFavorited();
            }
        });
        shadowIdle();
        List<String> expected = new ArrayList<>(before);
        // Retweeting carol's tweet checks the first row and shows 1. Favouriting the second row
        // checks it and raises its count to 2.
        expected.set(0, "My cat s | true 1 | false 0");
        expected.set(1, "Trying o | false 1 | true 2");
        assertEquals(expected, rowStates(main));

        click(main, "My cat says hi", R.id.status_retweet);
        click(main, "Sunset over", R.id.status_favorite);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !twitter("alice").showStatus(7012000).isRetweetedByMe()
                        && twitter("alice").showStatus(7004000).getFavoriteCount() == 1;
            }
        });
        shadowIdle();
        expected.set(0, "My cat s | false 0 | false 0");
        // Unfavouriting the sunset unchecks it and drops its count from 2 to 1, while undoing the
        // retweet puts the first row back to 0.
        expected.set(7, "Sunset o | false 0 | false 1");
        assertEquals(expected, rowStates(main));
    }

    /**
     * The width qualifier and native graphics give a phone-sized layout with real measurements,
     * which the width check on the extra menu button depends on.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void extraMenuCopiesSharesAndDeletesOnlyOwnTweets() throws Exception {
        MainActivity main = start("alice", "My cat says hi");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The row's "More" shows its actions, the extra menu's button among them on a phone's width.
        click(main, "My cat says hi", R.id.status_overflow);
        assertTrue(row(main, "My cat says hi").findViewById(R.id.status_extra_menu).getWidth() > 0);

        Dialog menu = extraMenu(main, "My cat says hi");
        // Another's tweet offers no delete.
        assertEquals(View.GONE, menu.findViewById(R.id.dialog_menu_3).getVisibility());
        // The first entry copies the tweet's address, built from carol's screen name and the
        // status id 7012000.
        menu.findViewById(R.id.dialog_menu_1).performClick();
        assertEquals("https://twitter.com/carol/status/7012000",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        extraMenu(main, "My cat says hi").findViewById(R.id.dialog_menu_4).performClick();
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("@carol: My cat says hi"));
        // Sharing must pass, inside the chooser, the same text that the fourth entry just copied
        // to the clipboard.
        extraMenu(main, "My cat says hi").findViewById(R.id.dialog_menu_2).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(clipboard.getPrimaryClip().getItemAt(0).getText().toString(),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The delete entry on alice's own reply asks for confirmation, and the positive button of
        // the latest dialog confirms it.
        extraMenu(main, "@bob Yes, I'll be there").findViewById(R.id.dialog_menu_3).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.timeline);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row is gone once the list holds 10 items.
                return list.getAdapter().getItemCount() == 10;
            }
        });
        assertEquals(main.getString(R.string.delete_tweet_success), toastText());
        try {
            twitter("alice").showStatus(7003000);
            fail("still on the server");
        } catch (TwitterException e) {
            // A 404 from the server confirms the tweet was deleted there and not only hidden on
            // the device.
            assertEquals(404, e.getStatusCode());
        }
    }

    /**
     * Opens the row's extra menu through its button and returns the dialog that the click just
     * showed.
     */
    private static Dialog extraMenu(MainActivity main, String text) throws Exception {
        click(main, text, R.id.status_extra_menu);
        return ShadowDialog.getLatestDialog();
    }
}
