/*
 * Robolectric tests that drive MainActivity through photos, GIFs, links, mentions and hashtags.
 * Each test posts tweets through a twitter4j client for a named user, or uses tweets already on
 * the timeline. It then starts the activity as alice and acts on timeline rows found by their
 * text. The checks cover the shown fragment, started intents, dialogs, toasts and files written to
 * the Pictures folder. The private helpers build solid-colour images in memory, post them as media
 * tweets, list the saved files, send a raw long press and run toolbar menu actions, calling
 * shadowIdle afterwards so queued work runs before the next assertion.
 */
package com.selsatia.giza;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import twitter4j.StatusUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MediaJobsTest extends TweetJobsTestCase {

    @Test
    public void aPhotoOpensInTheViewerWhereItIsSavedOrTweeted() throws Exception {
        // The first image's bytes are kept so the saved file can later be compared byte for byte
        // with what was uploaded.
        byte[] first = image(0x2a9d8f, "png");
        // Two colours give two different PNGs, so the tweet carries two photos; the returned id is
        // needed to build the expected photo link further down.
        long id = post("carol", "Two views of the plateau", first, image(0xe76f51, "png"));
        final MainActivity main = start("alice", "Two views of the plateau");

        // The second thumbnail becomes the large photo, and the viewer opens at it.
        View row = row(main, "Two views");
        // Order matters: the thumbnail click only swaps the second photo into the large view, and
        // the next click on the large photo opens the viewer at that photo.
        row.findViewById(R.id.status_photo_2).performClick();
        row.findViewById(R.id.status_photo).performClick();
        shadowIdle();
        assertEquals(PictureFragment.class, shownFragment(main).getClass());
        // POSITION counts from zero, so 1 is the second of the two photo URLs.
        assertEquals(1, shownFragment(main).getArguments().getInt(PictureFragment.POSITION));
        assertEquals(2, shownFragment(main).getArguments().getStringArrayList(PictureFragment.PHOTO_URL).size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.picture_tab).getVisibility());

        // The strip goes back to the first photo: the menu saves it and tweets its link.
        main.findViewById(R.id.status_photo_1).performClick();
        menu(main, R.id.action_save);
        waitForToast(main, R.string.toast_save_photo_success);
        // The Pictures folder is read after the success toast; entry 0 of the sorted listing must
        // equal the first image, so the photo chosen in the strip is the one saved.
        assertArrayEquals(first, Files.readAllBytes(saved()[0].toPath()));
        menu(main, R.id.action_tweet_photo);
        // The link numbers photos from one, so the first photo ends in /photo/1 while the viewer's
        // POSITION for it was 0.
        assertEquals("http://twitter.com/carol/status/" + id + "/photo/1",
                ((EditText) main.findViewById(R.id.compose_editor)).getText().toString());

        // A long press on a timeline photo offers to save it.
        main.onBackPressed();
        main.onBackPressed();
        shadowIdle();
        // pressAndLift holds past the long-press time; the row is one that already exists on
        // alice's timeline, not one posted by this test.
        pressAndLift(row(main, "My cat says hi").findViewById(R.id.status_photo));
        // Lifting the finger after the long press opens no viewer.
        assertEquals(TimelineTabsFragment.class, shownFragment(main).getClass());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The save finishes after the dialog click, so the test polls until a second file has
        // appeared beside the first.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved().length == 2;
            }
        });
    }

    @Test
    public void aGifPlaysAsVideo() throws Exception {
        // The image is encoded as GIF, so the row should be marked as an animation.
        post("carol", "Dancing cat", image(0x264653, "gif"));
        MainActivity main = start("alice", "Dancing cat");
        View row = row(main, "Dancing cat");
        assertEquals(View.VISIBLE, row.findViewById(R.id.gif_mark).getVisibility());
        // Unlike a still photo, the click opens a dialog instead of the viewer fragment.
        row.findViewById(R.id.status_photo).performClick();
        VideoView video = (VideoView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_video);
        // Only the URI's suffix is checked: the GIF must be played from an .mp4 address.
        assertEquals(true, shadowOf(video).getVideoURIString().endsWith(".mp4"));
    }

    @Test
    public void linksOpenYoutubeOrTheInAppBrowserAndWithItOffTheSystemBrowser() throws Exception {
        // One link uses the long watch?v= form and the other the short youtu.be form; both must
        // yield the bare video id.
        twitter("dave").updateStatus("Clip https://www.youtube.com/watch?v=abc123");
        twitter("bob").updateStatus("Short one https://youtu.be/xyz789");
        MainActivity main = start("alice", "Short one");
        tapSpan(main, "Short one", "youtu.be/xyz789");
        // youtubeId consumes the next started activity, so each tap must be followed by exactly
        // one such check.
        assertEquals("xyz789", youtubeId(main));
        tapSpan(main, "Clip", "www.youtube.com/watch?v=abc123");
        assertEquals("abc123", youtubeId(main));
        // Opening YouTube starts a separate activity and leaves the timeline fragment in place.
        assertEquals(TimelineTabsFragment.class, shownFragment(main).getClass());

        // Bob's quote shows dave's text too: the link is tapped in dave's own row.
        TextView dave = statusText(main, "Reading about Android testing");
        // The span's click and then the text view's own click are both fired; the browser fragment
        // must be what ends up shown, not a screen opened by the row click.
        span(dave, "developer.android.com/training/testing").onClick(dave);
        dave.performClick();
        shadowIdle();
        assertEquals(MainActivity.BrowserFragment.class, shownFragment(main).getClass());
        assertEquals("https://developer.android.com/training/testing", shownFragment(main).getArguments().getString("url"));

        main.onBackPressed();
        // commit writes the preference synchronously, so the next tap already sees the in-app
        // browser turned off.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("in_app_browser", false).commit();
        tapSpan(main, "Short one", "youtu.be/xyz789");
        // With the in-app browser off, even the youtu.be link goes to the system as ACTION_VIEW
        // instead of the YouTube activity, and the intent carries the full https URL from the
        // tweet.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://youtu.be/xyz789", view.getDataString());
    }

    @Test
    public void nameAndTagTapsOpenProfileAndSearchButNotRightAfterALongPress() throws Exception {
        MainActivity main = start("alice", "My cat says hi");
        TextView text = (TextView) row(main, "My cat says hi").findViewById(R.id.status_text);
        // The long click comes first so that the span click right after it is ignored and the
        // timeline stays shown.
        text.performLongClick();
        span(text, "@alice").onClick(text);
        shadowIdle();
        assertEquals(TimelineTabsFragment.class, shownFragment(main).getClass());

        // A plain tap on the same mention does open the profile.
        tapSpan(main, "My cat says hi", "@alice");
        assertEquals(UserFragment.class, shownFragment(main).getClass());
        // The profile loads its user after opening, so the test waits for the display name.
        waitForText(main, "Alice Adams");
        main.onBackPressed();
        tapSpan(main, "Trying out the new giza client", "#android");
        assertEquals(SearchTabsFragment.class, shownFragment(main).getClass());
        // The row's own click after the tag opened no thread.
        assertNull(findText(main.getWindow().getDecorView(), main.getString(R.string.title_reply)));
    }

    /** Uploads the images as the user and posts them with the text; returns the tweet's id. */
    private long post(String screenName, String text, byte[]... images) throws Exception {
        // There is one media id per image, in the order given, so the tweet's photos keep that
        // order.
        long[] ids = new long[images.length];
        for (int i = 0; i < images.length; i++) {
            // uploadMedia takes a File, so each image is first written to its own temporary file.
            File file = File.createTempFile("upload", ".img");
            // try-with-resources closes the stream before the upload reads the file.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(images[i]);
            }
            ids[i] = twitter(screenName).uploadMedia(file).getMediaId();
        }
        StatusUpdate update = new StatusUpdate(text);
        update.setMediaIds(ids);
        return twitter(screenName).updateStatus(update).getId();
    }

    private static byte[] image(int rgb, String format) throws Exception {
        // A 90 by 60 RGB image filled with one colour; different rgb values give different bytes
        // in the same format.
        BufferedImage image = new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 90, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false without throwing when no writer handles the format, which
        // would leave the array empty; the JDK has writers for png and gif.
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** The files saved into the Pictures folder, oldest first. */
    private static File[] saved() {
        // listFiles returns null when the folder does not exist, which becomes an empty array so
        // callers can still check the length.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        files = files == null ? new File[0] : files;
        // Files are ordered by their path, so index 0 is the lexically first file name.
        Arrays.sort(files);
        return files;
    }

    /** Presses the view past the long-press time, then lifts the finger. */
    private static void pressAndLift(View view) throws Exception {
        // Both events share the same down time so the view treats them as one gesture; the point
        // 1,1 lies inside the view.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the main looper's clock by one second lets the view's long-press timeout fire
        // before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowIdle();
    }

    /**
     * performIdentifierAction runs the toolbar item as if it had been chosen, then shadowIdle lets
     * its work run.
     */
    private static void menu(MainActivity main, int itemId) throws Exception {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        shadowIdle();
    }

    /**
     * The toast appears only after background work, so the test polls until the current toast text
     * equals the string resource.
     */
    private static void waitForToast(final MainActivity main, final int text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getString(text).equals(toastText());
            }
        });
    }

    /** The status text (not a quote card) of the timeline row that shows the text. */
    private static TextView statusText(MainActivity main, String text) throws Exception {
        // Rows are scrolled into view one by one because the layout manager only has views for
        // laid-out positions.
        RecyclerView list = (RecyclerView) main.findViewById(R.id.timeline);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowIdle();
            TextView status = (TextView) list.getLayoutManager().findViewByPosition(i).findViewById(R.id.status_text);
            // Rows without a status_text view are skipped; the first row whose text contains the
            // string wins.
            if (status != null && status.getText().toString().contains(text)) {
                return status;
            }
        }
        // The assertion error fails the test with the text that was looked for.
        throw new AssertionError("no row shows " + text);
    }

    private static String youtubeId(MainActivity main) {
        // The started activity must be YoutubeVideoActivity, and its youtube_id extra is returned
        // for the caller to compare.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(YoutubeVideoActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("youtube_id");
    }
}
