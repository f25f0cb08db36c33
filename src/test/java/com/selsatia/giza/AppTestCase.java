package com.selsatia.giza;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import twitter4j.auth.AccessToken;
import twitterstub.TwitterStubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stand-in server, with the app's static caches emptied.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {

    /**
     * Every server listens on the first one's port: twitter4j keeps the authorization address of
     * the first configuration it reads.
     */
    private static int port;

    protected TwitterStubServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = TwitterStubServer.start(port);
        port = server.getPort();
        server.configureTwitter4j();
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(GizaHelper.class, "mDb", null);
        GizaHelper.clearUserDbInstance();
    }

    @After
    public void stopServer() throws Exception {
        letTasksFinish();
        server.stop();
    }

    /**
     * Waits until the background tasks are done: one left running into the next test would keep
     * using the databases that test opens anew.
     */
    protected static void letTasksFinish() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final int[] quiet = new int[1];
        // Quiet for a while, as the serial executor hands on its next task only after the last one.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0;
                return quiet[0] >= 10;
            }
        });
    }

    /**
     * Stores a stand-in user's token as LoginActivity does.
     */
    protected void signIn(String screenName) {
        AccessToken token = new AccessToken(server.tokenOf(screenName), server.secretOf(screenName));
        GizaHelper.getDbInstance(context).replace("account", null, TwitterDbHelper.mapAccount(token));
        context.getSharedPreferences(TwitterRest.SHARED_TOKEN, Context.MODE_PRIVATE).edit()
                .putString(TwitterRest.ACCESS_TOKEN, token.getToken())
                .putString(TwitterRest.ACCESS_TOKEN_SECRET, token.getTokenSecret())
                .commit();
        TwitterRest.recreateInstance(context);
        GizaHelper.clearUserDbInstance();
    }

    /**
     * Runs the main looper while background tasks work, until the condition holds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /**
     * Waits until the view tree shows the text.
     */
    protected static void waitForText(final Activity activity, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(activity.getWindow().getDecorView(), text) != null;
            }
        });
    }

    /**
     * The shown TextView whose text contains the given text, or null.
     */
    protected static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static Fragment shownFragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
