/*
 * Drives the list editor and the tab reorder dialog as alice, checking the results against the
 * server and the user database. Each test starts the app through startAs and waits for the Friends
 * list. Screens are opened through menu items and list.edit broadcasts, and server-side effects
 * are awaited with waitFor, toastShows or settle. Two tests pause the activity or press Back while
 * a task is still running, to check that the app survives this and that no duplicate list is made.
 */
package com.selsatia.giza;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.Callable;

import twitter4j.Twitter;
import twitter4j.UserList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J24, J25: lists created, edited, emptied of a member and deleted through the editor, and the
 * list tabs reordered.
 */
public class ListJobsTest extends JobTestCase {

    @Test
    public void editorCreatesEditsRemovesAMemberAndDeletes() throws Exception {
        // A server client acting as alice, used to check what the app sent, independent of the
        // app's own state.
        final Twitter alice = twitterOf("alice");
        MainActivity main = startWithLists();
        shadowOf(main).clickMenuItem(R.id.action_list_create);
        idle();
        assertEquals(ListEditFragment.class, shownFragment(main).getClass());
        // A list without a name is not sent.
        shadowOf(main).clickMenuItem(R.id.action_list_save);
        // Running the looper lets the save check the empty name before lastToast reads the latest
        // toast.
        idle();
        assertEquals(context.getString(R.string.toast_list_title_empty), lastToast());
        View editor = shownFragment(main).getView();
        ((TextView) editor.findViewById(R.id.list_editor_name)).setText("Coworkers");
        ((TextView) editor.findViewById(R.id.list_editor_description)).setText("From work");
        shadowOf(main).clickMenuItem(R.id.action_list_save);
        // The save runs in the background, so the test polls until the success toast shows.
        waitFor(toastShows(R.string.toast_save_list_success));
        // Alice's id is 1001, the id MainActivity stores for her. Her lists are the existing
        // Friends plus the new Coworkers, which makes two.
        assertEquals(2, alice.getUserLists(1001).size());
        // The saved list rebuilds the timeline tabs with its tab.
        waitForText(main, "Coworkers");
        assertEquals(TimelineTabsFragment.class, shownFragment(main).getClass());

        // Read from the server, because the editor broadcast needs the list's id.
        long friends = listId(alice, "Friends");
        // send broadcasts through LocalBroadcastManager and then idles, so the editor is shown on
        // the next line.
        send(main, new Intent(BROADCAST + "list.edit").putExtra("list_id", friends));
        editor = shownFragment(main).getView();
        assertEquals("Friends", ((TextView) editor.findViewById(R.id.list_editor_name)).getText().toString());
        editor.findViewById(R.id.list_button).performClick();
        waitForText(main, "Photographer.");
        // The delete button is found inside the row that shows the member's description.
        rowShowing(main, "Photographer.").findViewById(R.id.list_member_delete).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The id is looked up again on each poll; the wait ends once Friends has one
                // member left.
                return alice.getUserListMembers(listId(alice, "Friends"), -1).size() == 1;
            }
        });
        ((TextView) editor.findViewById(R.id.list_editor_name)).setText("Close friends");
        shadowOf(main).clickMenuItem(R.id.action_list_save);
        waitFor(toastShows(R.string.toast_save_list_success));
        // The renamed list keeps its id, so the save edits the list in place instead of creating
        // one.
        assertEquals(friends, listId(alice, "Close friends"));

        send(main, new Intent(BROADCAST + "list.edit").putExtra("list_id", friends));
        shadowOf(main).clickMenuItem(R.id.action_list_delete);
        waitFor(toastShows(R.string.toast_delete_list_success));
        // One list is left, and the local list table no longer has a row with that id.
        assertEquals(1, alice.getUserLists(1001).size());
        assertEquals(0, DatabaseUtils.queryNumEntries(userDb(), "list", "_id = ?", new String[]{String.valueOf(friends)}));
    }

    @Test
    public void reorderMovesAListTabUp() throws Exception {
        // Coworkers is created on the server before the app starts, so it gets its own tab beside
        // Friends.
        twitterOf("alice").createUserList("Coworkers", true, "");
        MainActivity main = startWithLists();
        waitForText(main, "Coworkers");
        // Tab order is read from screen x positions, and the newer list starts to the right.
        assertTrue(tabX(main, "Friends") < tabX(main, "Coworkers"));

        shadowOf(main).clickMenuItem(R.id.action_list_reorder);
        idle();
        // The reorder dialog is looked up by its fragment tag rather than read from shownFragment.
        DialogFragment reorder = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("reorder");
        View coworkers = findExact(reorder.getDialog().getWindow().getDecorView(), "Coworkers");
        ((View) coworkers.getParent()).findViewById(R.id.reorder_up).performClick();
        // The move only shows in the tabs once the dialog is dismissed and the tabs are rebuilt.
        reorder.dismiss();
        idle();
        waitForText(main, "Coworkers");
        assertTrue(tabX(main, "Coworkers") < tabX(main, "Friends"));
    }

    @Test
    public void savingAgainAfterAStopDuringCreateMakesNoSecondList() throws Exception {
        final Twitter alice = twitterOf("alice");
        MainActivity main = startWithLists();
        shadowOf(main).clickMenuItem(R.id.action_list_create);
        idle();
        ((TextView) shownFragment(main).getView().findViewById(R.id.list_editor_name)).setText("Coworkers");
        shadowOf(main).clickMenuItem(R.id.action_list_save);
        // The app goes to the background once the list is made, before the save reports back.
        waitWithoutLooper(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The loop waits without running the main looper, so the save's callback stays
                // queued while the list already exists on the server.
                return alice.getUserLists(1001).size() == 2;
            }
        });
        // The activity stops with the save's callback still pending; settle lets the background
        // task finish while it is stopped.
        mController.pause().stop();
        settle();
        mController.restart().resume();
        // Saving again after the restart must not send a second create.
        shadowOf(main).clickMenuItem(R.id.action_list_save);
        waitFor(toastShows(R.string.toast_save_list_success));
        // Still two lists: Friends and one Coworkers.
        assertEquals(2, alice.getUserLists(1001).size());
    }

    @Test
    public void leavingTheEditorWhileAMemberOrTheListIsRemovedKeepsTheApp() throws Exception {
        Twitter alice = twitterOf("alice");
        MainActivity main = startWithLists();
        long friends = listId(alice, "Friends");
        send(main, new Intent(BROADCAST + "list.edit").putExtra("list_id", friends));
        shownFragment(main).getView().findViewById(R.id.list_button).performClick();
        waitForText(main, "Photographer.");
        rowShowing(main, "Photographer.").findViewById(R.id.list_member_delete).performClick();
        // Back is pressed right after the delete tap, while its task may still be running; settle
        // waits for it to finish.
        main.onBackPressed();
        settle();
        // Leaving the editor does not cancel the member removal on the server.
        assertEquals(1, alice.getUserListMembers(friends, -1).size());

        send(main, new Intent(BROADCAST + "list.edit").putExtra("list_id", friends));
        shadowOf(main).clickMenuItem(R.id.action_list_delete);
        // Back is pressed again while the list delete may still be running; the app must stay on
        // the timeline tabs.
        main.onBackPressed();
        settle();
        assertEquals(TimelineTabsFragment.class, shownFragment(main).getClass());
    }

    @Test
    public void listMenuWithoutListsKeepsTheApp() throws Exception {
        // Carol is used for the case with no lists, so the edit and shortcut items have nothing to
        // act on.
        MainActivity main = startAs("carol");
        main.findViewById(R.id.drawer_list).performClick();
        settle();
        shadowOf(main).clickMenuItem(R.id.action_list_edit);
        shadowOf(main).clickMenuItem(R.id.action_list_shortcut);
        idle();
        // Neither item leaves the list tabs screen.
        assertEquals(ListTabsFragment.class, shownFragment(main).getClass());
    }

    private MainActivity startWithLists() throws Exception {
        MainActivity main = startAs("alice");
        // Waiting for the Friends tab means alice's lists have loaded before the test goes on.
        waitForText(main, "Friends");
        return main;
    }

    private static long listId(Twitter twitter, String name) throws Exception {
        // 1001 is alice's user id; this helper only finds her lists.
        for (UserList list : twitter.getUserLists(1001)) {
            if (list.getName().equals(name)) {
                return list.getId();
            }
        }
        // Zero means no list has that name.
        return 0;
    }

    private static int tabX(MainActivity main, String name) {
        int[] location = new int[2];
        findExact(main.getWindow().getDecorView(), name).getLocationOnScreen(location);
        // Only the x coordinate is returned, which is enough to compare tabs placed left to right.
        return location[0];
    }
}
