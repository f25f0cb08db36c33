/*
 * Drives sign-in, adding a second account, switching and removal through the real activities under
 * Robolectric, against the server that AppTestCase starts afresh for each test. A user signs in
 * either through LoginActivity's web page, where StartApp.chooseUser picks the user and returns
 * the next intent, or through signIn, which stores a token directly. Results are read back from
 * the account table in the shared database, from TwitterRest's stored login token, and from the
 * views of a MainActivity opened by startMain.
 */
package com.selsatia.giza;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.selsatia.giza.tasks.UserTask;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

import org.junit.Test;
import org.robolectric.Robolectric;

import twitterstub.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends AppTestCase {

    @Test
    public void signsInAsTheUserChosenOnTheAuthorizationPage() throws Exception {
        // Without the add_account extra, a finished sign-in is expected to lead on to
        // MainActivity, checked through the component of the returned intent.
        Intent next = signInThroughPage(new Intent(context, LoginActivity.class), "bob");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // verifyCredentials goes through the TwitterRest instance to the server, so this proves
        // the stored token is bob's, not merely that some token was saved.
        assertEquals("bob", TwitterRest.getInstance(context).verifyCredentials().getScreenName());
        assertEquals(1, accountCount());
    }

    @Test
    public void aDeniedSignInKeepsTheStoredAccount() throws Exception {
        signIn("alice");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("add_account", true)).setup().get();
        WebView page = (WebView) login.findViewById(R.id.login_web);
        // Passing the callback URL with a denied parameter straight to the WebViewClient acts as a
        // refusal on the authorization page, without any page loading.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, LoginActivity.CALLBACK_URL + "?denied=x");
        assertTrue(login.isFinishing());
        // Alice's token must stay the login token, and the account table must not gain a row.
        assertEquals(server.tokenOf("alice"), TwitterRest.getLoginUserToken(context));
        assertEquals(1, accountCount());
    }

    @Test
    public void addsASecondAccountAndSwitchesBack() throws Exception {
        signIn("alice");
        // Bob is added through the page while alice is already stored, so two rows are expected
        // and bob becomes the current user.
        signInThroughPage(new Intent(context, LoginActivity.class).putExtra("add_account", true), "bob");
        assertEquals(2, accountCount());
        final MainActivity bobs = startMain();
        assertEquals("@bob", ((TextView) bobs.findViewById(R.id.drawer_name)).getText().toString());

        // The first account's avatar in the drawer's account strip.
        RecyclerView accounts = (RecyclerView) bobs.findViewById(R.id.accounts);
        // Tapping the avatar of child 0, expected to be alice's entry, should finish bob's
        // activity and make alice's token current.
        accounts.getChildAt(0).findViewById(R.id.image).performClick();
        // The switch happens asynchronously, so the looper is pumped until the activity finishes.
        waitFor(() -> bobs.isFinishing());
        assertEquals(server.tokenOf("alice"), TwitterRest.getLoginUserToken(context));
        // A fresh MainActivity is needed to see the drawer for the newly current account.
        MainActivity alices = startMain();
        assertEquals("@alice", ((TextView) alices.findViewById(R.id.drawer_name)).getText().toString());
    }

    @Test
    public void removesTheCurrentAccountWithItsData() throws Exception {
        signIn("alice");
        signIn("bob");
        MainActivity main = startMain();
        // Bob's list "Tech" is the second tab; its timeline keeps its place in its own file.
        final SharedPreferences listPref = context.getSharedPreferences(
                "4000" + server.tokenOf("bob"), Context.MODE_PRIVATE);
        // Waiting until since_id is written ensures the file has content, so the later emptiness
        // check shows that the deletion cleared it.
        waitFor(() -> listPref.contains("since_id"));

        // The delete action sits in the profile screen's menu, so the test waits for UserFragment
        // to show before clicking it.
        main.findViewById(R.id.drawer_profile).performClick();
        waitFor(() -> shownFragment(main) instanceof UserFragment);
        shadowOf(main).clickMenuItem(R.id.action_delete_account);
        waitFor(() -> main.isFinishing());

        assertEquals(1, accountCount());
        assertEquals(server.tokenOf("alice"), TwitterRest.getLoginUserToken(context));
        // An empty map means bob's per-list file was wiped, and his main_activity file, keyed by
        // his token, must no longer hold a screen name.
        assertTrue(listPref.getAll().isEmpty());
        assertNull(context.getSharedPreferences("main_activity" + server.tokenOf("bob"), Context.MODE_PRIVATE)
                .getString(UserTask.SCREEN_NAME, null));
    }

    /**
     * Builds LoginActivity from the given intent and waits until its WebView has loaded some URL,
     * because chooseUser needs the authorization page in place; returns the intent that chooseUser
     * hands back.
     */
    private Intent signInThroughPage(Intent intent, String screenName) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        final WebView page = (WebView) login.findViewById(R.id.login_web);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        return StartApp.chooseUser(login, page, screenName);
    }

    /**
     * Pumps the looper until a fragment fills the container, so callers can read the drawer's
     * views at once.
     */
    private MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shownFragment(main) != null);
        return main;
    }

    /**
     * Counts every row of the account table with an unfiltered query; each call runs a new query.
     */
    private int accountCount() {
        return GizaHelper.getDbInstance(context).query("account", null, null, null, null, null, null).getCount();
    }
}
