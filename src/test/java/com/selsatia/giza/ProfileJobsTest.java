/*
 * Robolectric tests of user profiles opened inside MainActivity. They cover another user's profile
 * and its follow button and tabs, retweeter rows, and the overflow actions: reply, message, add to
 * list, mute and block. They also cover editing one's own profile, including an edit that
 * completes while the activity is stopped. Profiles are opened by broadcast intents or the drawer,
 * and each result is checked both on screen and on the server through alice's twitter4j client.
 * overflowItem, selectTab and visible are the local helpers; overflow items and tabs are picked by
 * index, so their order is part of what these tests rely on.
 */
package com.selsatia.giza;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import twitter4j.Twitter;
import twitter4j.UserList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17, J18: profiles, as a user reaches them through MainActivity.
 */
public class ProfileJobsTest extends JobTestCase {

    @Test
    public void profileShowsTheUserFollowsUnfollowsAndItsListsOpenUsers() throws Exception {
        final MainActivity main = startAs("alice");
        // The broadcast carries a user id, 1005, whose profile shows @erin.
        send(main, new Intent(BROADCAST + "show.user").putExtra("show_user_id", 1005L));
        waitForText(main, "Music and lunch.");
        final View root = shownFragment(main).getView();
        assertEquals("@erin", ((TextView) root.findViewById(R.id.name)).getText().toString());
        // The "following you" mark depends on a friendship lookup, so it is polled instead of
        // checked once.
        waitFor(visible(root.findViewById(R.id.following_you)));
        // Edit is hidden on someone else's profile.
        assertEquals(View.GONE, root.findViewById(R.id.edit).getVisibility());

        Twitter alice = twitterOf("alice");
        // The same button follows and then unfollows, and each step is confirmed both by toast and
        // by the server's friendship between 1001 and 1005.
        root.findViewById(R.id.follow).performClick();
        waitFor(toastShows(R.string.toast_follow_success));
        assertTrue(alice.showFriendship(1001, 1005).isSourceFollowingTarget());
        root.findViewById(R.id.follow).performClick();
        waitFor(toastShows(R.string.toast_unfollow_success));
        assertFalse(alice.showFriendship(1001, 1005).isSourceFollowingTarget());

        // Each tab lists its own rows: tweets, following, favourites, followers.
        waitForText(main, "@carol @dave lunch tomorrow?");
        // Tabs are chosen by index, so changing the tab order breaks these steps.
        selectTab(root, 1);
        waitForText(main, "Android developer.");
        RecyclerView following = (RecyclerView) rowShowing(main, "Android developer.").getParent();
        // Scrolling to the last following row makes that row bind, so text further down the list
        // can be found.
        following.scrollToPosition(following.getAdapter().getItemCount() - 1);
        waitForText(main, "Coffee, code and pyramids.");
        selectTab(root, 3);
        waitForText(main, "Sunset over the pyramids today");
        selectTab(root, 2);
        waitForText(main, "Photographer.");
        // settle lets the follower list finish loading before its row is clicked; the click opens
        // that user's profile in place.
        settle();
        rowShowing(main, "Photographer.").findViewById(R.id.account_layout).performClick();
        waitForText(main, "Luxor");
        assertEquals("@carol", ((TextView) shownFragment(main).getView().findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void retweeterRowsOpenTheirProfiles() throws Exception {
        MainActivity main = startAs("alice");
        // The broadcast opens the list of users who retweeted the given status.
        send(main, new Intent(BROADCAST + "open.retweeter").putExtra("status_id", 7010000L));
        waitForText(main, "Meetup organiser.");
        tapRow(main, "Meetup organiser.");
        waitForText(main, "Cairo");
        assertEquals("@bob", ((TextView) shownFragment(main).getView().findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void overflowRepliesMessagesAddsToListMutesAndBlocks() throws Exception {
        final MainActivity main = startAs("alice");
        // The test waits until at least one list is stored in the user database before using the
        // add-to-list item.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DatabaseUtils.queryNumEntries(userDb(), "list") > 0;
            }
        });
        Twitter alice = twitterOf("alice");
        // The first of alice's lists is Friends; its id is used below to count members.
        UserList friends = alice.getUserLists(1001).get(0);
        assertEquals("Friends", friends.getName());

        send(main, new Intent(BROADCAST + "show.user").putExtra("show_user_id", 1005L));
        waitForText(main, "Music and lunch.");
        // Overflow item 0 opens a reply in ComposeFragment; after Back the test waits for the
        // profile text before using the menu again.
        overflowItem(main, 0);
        assertEquals(ComposeFragment.class, shownFragment(main).getClass());
        settle();
        main.onBackPressed();
        waitForText(main, "Music and lunch.");
        // Item 1 opens a chat with the user.
        overflowItem(main, 1);
        assertEquals(ChatFragment.class, shownFragment(main).getClass());
        settle();
        main.onBackPressed();
        waitForText(main, "Music and lunch.");

        // A tick in a dialog closed with Back is dropped, so Add with nothing ticked sends
        // nothing; ticking Friends adds erin to it.
        overflowItem(main, 2);
        AlertDialog lists = ShadowAlertDialog.getLatestAlertDialog();
        // A tick is made and the dialog is cancelled, so the next dialog must open with nothing
        // ticked.
        shadowOf(lists).clickOnItem(0);
        lists.cancel();
        overflowItem(main, 2);
        lists = ShadowAlertDialog.getLatestAlertDialog();
        lists.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The member count stays at 2, so Add with nothing ticked changed nothing.
        assertEquals(2, alice.getUserListMembers(friends.getId(), -1).size());
        overflowItem(main, 2);
        lists = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(lists).clickOnItem(0);
        lists.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(toastShows(R.string.toast_add_list_success));
        // With Friends ticked, erin joins and the member count goes from 2 to 3.
        assertEquals(3, alice.getUserListMembers(friends.getId(), -1).size());

        // Item 3 mutes after a confirmation.
        overflowItem(main, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(toastShows(R.string.toast_mute_success));
        assertTrue(alice.showFriendship(1001, 1005).isSourceMutingTarget());

        overflowItem(main, 4);
        // The negative button of the block confirmation must leave the user unblocked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(alice.showFriendship(1001, 1005).isSourceBlockingTarget());
        overflowItem(main, 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(toastShows(R.string.toast_block_success));
        assertTrue(alice.showFriendship(1001, 1005).isSourceBlockingTarget());
    }

    @Test
    public void ownProfileEditsTheAccount() throws Exception {
        final MainActivity main = startAs("alice");
        // On one's own profile, follow and overflow are hidden and edit is offered.
        main.findViewById(R.id.drawer_profile).performClick();
        waitForText(main, "Coffee, code and pyramids.");
        View root = shownFragment(main).getView();
        assertEquals(View.GONE, root.findViewById(R.id.follow).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.overflow).getVisibility());

        root.findViewById(R.id.edit).performClick();
        idle();
        // The edit dialog is a fragment tagged edit_user; it is looked up by that tag.
        final EditUserFragment edit = (EditUserFragment) main.getSupportFragmentManager().findFragmentByTag("edit_user");
        View dialog = edit.getView();
        // Save with nothing changed sends nothing and keeps the dialog open.
        dialog.findViewById(R.id.user_editor_save).performClick();
        // Progress staying hidden shows the unchanged save started no request.
        assertEquals(View.GONE, dialog.findViewById(R.id.progress).getVisibility());
        ((TextView) dialog.findViewById(R.id.user_location_editor)).setText("Cairo");
        ((TextView) dialog.findViewById(R.id.user_description_editor)).setText("Tea now.");
        dialog.findViewById(R.id.user_editor_save).performClick();
        waitFor(toastShows(R.string.toast_edit_profile_success));
        waitForText(main, "Tea now.");
        assertEquals("Cairo", ((TextView) root.findViewById(R.id.location)).getText().toString());
        // The new location must be on the server too, read for user 1001, and the dialog fragment
        // is gone afterwards.
        assertEquals("Cairo", twitterOf("alice").showUser(1001).getLocation());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("edit_user"));
    }

    @Test
    public void profileEditThatEndsWhileTheAppIsStoppedIsKept() throws Exception {
        final MainActivity main = startAs("alice");
        main.findViewById(R.id.drawer_profile).performClick();
        waitForText(main, "Coffee, code and pyramids.");
        shownFragment(main).getView().findViewById(R.id.edit).performClick();
        idle();
        View dialog = main.getSupportFragmentManager().findFragmentByTag("edit_user").getView();
        ((TextView) dialog.findViewById(R.id.user_location_editor)).setText("Cairo");
        dialog.findViewById(R.id.user_editor_save).performClick();
        // The app goes to the background once the server has the edit, before the task reports back.
        waitWithoutLooper(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "Cairo".equals(twitterOf("alice").showUser(1001).getLocation());
            }
        });
        // pause and stop move the activity to the background while the save's result is still on
        // its way.
        mController.pause().stop();
        settle();
        // The task's last report reaches the main looper after its thread is free.
        idle();
        // The success toast is still shown even though the activity was stopped.
        assertEquals(context.getString(R.string.toast_edit_profile_success), lastToast());
        // After coming back to the foreground the edit dialog must already be dismissed.
        mController.restart().resume();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("edit_user"));
    }

    /**
     * Opens the profile's overflow and clicks the given row in the latest alert dialog, so the
     * index follows the menu's order.
     */
    private static void overflowItem(MainActivity main, int item) throws Exception {
        shownFragment(main).getView().findViewById(R.id.overflow).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /**
     * Selecting the tab then idling runs the load that the tab change starts.
     */
    private static void selectTab(View root, int position) throws Exception {
        ((TabLayout) root.findViewById(R.id.tab_layout)).getTabAt(position).select();
        idle();
    }

    /**
     * The condition reads the view's visibility each time it is called, so it can be polled with
     * waitFor.
     */
    private static Callable<Boolean> visible(final View view) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        };
    }

}
