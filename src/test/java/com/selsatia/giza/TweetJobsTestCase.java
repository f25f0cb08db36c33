package com.selsatia.giza;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatia.giza.twitter.TwitterRest;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import twitter4j.Twitter;

/**
 * Helpers of the tweet job tests: a signed-in MainActivity, the timeline row showing a text, and
 * a stand-in user's view of the server.
 */
abstract class TweetJobsTestCase extends AppTestCase {

    /**
     * LocalBroadcastManager is a static singleton that outlives the test, and with it the receivers
     * of an earlier test's activity, which would open screens on that test's broadcasts too.
     */
    @Before
    public void dropEarlierReceivers() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Lets the background tasks end while their activity is still there: a task that runs on into
     * the next test or account opens a transaction on the new database and, losing its activity,
     * never ends it.
     */
    /** Signs the user in and waits until MainActivity shows the text. */
    protected MainActivity start(String screenName, String shownText) throws Exception {
        signIn(screenName);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForText(main, shownText);
        return main;
    }

    /** The list row (a RecyclerView child) whose views show the text, scrolling the list to it. */
    protected static View row(MainActivity main, String text) throws Exception {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.timeline);
        for (int i = 0; ; i++) {
            View view = findText(main.getWindow().getDecorView(), text);
            while (view != null && !(view.getParent() instanceof RecyclerView)) {
                ViewParent parent = view.getParent();
                view = parent instanceof View ? (View) parent : null;
            }
            if (view != null) {
                return view;
            }
            if (list == null || i >= list.getAdapter().getItemCount()) {
                throw new AssertionError("no row shows " + text);
            }
            list.scrollToPosition(i);
            shadowIdle();
        }
    }

    /** Clicks the view of the row showing the text and runs the main looper. */
    protected static void click(MainActivity main, String text, int viewId) throws Exception {
        row(main, text).findViewById(viewId).performClick();
        shadowIdle();
    }

    /**
     * Taps the link span showing the given text: LinkMovementMethod runs the span, then the view's
     * own click follows.
     */
    protected static void tapSpan(MainActivity main, String rowText, String spanText) throws Exception {
        TextView text = (TextView) row(main, rowText).findViewById(R.id.status_text);
        span(text, spanText).onClick(text);
        text.performClick();
        shadowIdle();
    }

    /** The link span of the text view that covers the given text. */
    protected static ClickableSpan span(TextView text, String spanText) {
        Spanned spanned = (Spanned) text.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(spanText)) {
                return span;
            }
        }
        throw new AssertionError("no span " + spanText + " in " + spanned);
    }

    protected static void shadowIdle() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
    }

    protected Twitter twitter(String screenName) {
        return TwitterRest.createComposeInstance(server.tokenOf(screenName), server.secretOf(screenName));
    }

    /** The text of the latest toast the app made (GizaHelper.makeToast sets a TextView). */
    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }
}
