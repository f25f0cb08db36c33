package com.selsatia.giza;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import twitter4j.Twitter;

/**
 * What the people, message, search, list and settings job tests share: starting the app as a
 * user, sending the broadcasts the listeners send, finding rows, and reading the server.
 */
public abstract class JobTestCase extends AppTestCase {

    protected static final String BROADCAST = "com.selsatia.giza.broadcast.";

    protected ActivityController<MainActivity> mController;

    /**
     * LocalBroadcastManager and the AsyncTask threads outlive the test, so the activity stops
     * receiving and the tasks it started finish before the next test opens its database.
     */
    @After
    public void stopActivity() throws Exception {
        // Also when it finished by restarting: a finished activity keeps its receivers until paused.
        if (mController != null) {
            mController.pause();
        }
        settle();
    }

    /**
     * Waits until the background tasks are done. A screen left while its task still writes to the
     * database can leave the task without its activity half way through a transaction.
     */
    protected static void settle() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Thread.sleep(100);
                return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            }
        });
    }

    protected MainActivity startAs(String name) throws Exception {
        signIn(name);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = mController.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownFragment(main) != null;
            }
        });
        return main;
    }

    /**
     * Waits until the condition holds without running the main looper, so the callbacks of the
     * background tasks stay queued.
     */
    protected static void waitWithoutLooper(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
    }

    protected static void send(MainActivity main, Intent intent) throws Exception {
        LocalBroadcastManager.getInstance(main).sendBroadcast(intent);
        idle();
    }

    protected static void idle() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
    }

    /**
     * The list row whose views show the text.
     */
    protected static View rowShowing(MainActivity main, String text) {
        View view = findText(main.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof RecyclerView) && !(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Taps the row of a ListView or GridView that shows the text.
     */
    protected static void tapRow(MainActivity main, String text) throws Exception {
        settle();
        View row = rowShowing(main, text);
        AbsListView list = (AbsListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle();
    }

    /**
     * The shown TextView whose whole text is the given text, or null.
     */
    protected static TextView findExact(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findExact(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static Callable<Boolean> gone(final MainActivity main, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(main.getWindow().getDecorView(), text) == null;
            }
        };
    }

    protected Twitter twitterOf(String name) {
        return TwitterRest.createComposeInstance(server.tokenOf(name), server.secretOf(name));
    }

    protected SQLiteDatabase userDb() {
        return GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context));
    }

    protected Callable<Boolean> toastShows(final int text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getString(text).equals(lastToast());
            }
        };
    }

    protected static String lastToast() {
        return ShadowToast.getLatestToast() == null || ShadowToast.getLatestToast().getView() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }
}
