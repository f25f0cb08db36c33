/*
 * Checks that ShareActivity tweets text and photos sent to it by another app with ACTION_SEND, and
 * that its camera button attaches a shot. Each test signs alice in, builds the activity from an
 * intent with share, presses the send menu item, and reads alice's timeline through twitterOf.
 * Gallery is a ContentProvider that answers every query with a one-row cursor. Its data column
 * holds the static path that photo's file is given, so a test sets the path before registering the
 * provider under an authority.
 */
package com.selsatia.giza;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import twitter4j.Status;
import twitter4j.Twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * J30: text and a photo shared into the app from another app are tweeted.
 */
public class ShareJobsTest extends JobTestCase {

    /**
     * Base64 text of the PNG that photo writes to disk.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Test
    public void sharedTextIsTweetedButNotWhenEmptyOrTooLong() throws Exception {
        signIn("alice");
        Twitter alice = twitterOf("alice");
        // The timeline length is noted so the test can later show that neither rejected text
        // reached the server.
        int before = alice.getUserTimeline().size();
        StringBuilder tooLong = new StringBuilder();
        // 141 letters, one more than 140, which the activity must refuse to send.
        for (int i = 0; i < 141; i++) {
            tooLong.append('a');
        }
        for (String text : new String[]{"", tooLong.toString()}) {
            ShareActivity share = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
            shadowOf(share).clickMenuItem(R.id.action_send);
            idle();
            // The pause and second idle give any work started by the send time to run. A wrongly
            // accepted text would then show as a finishing activity or a longer timeline.
            Thread.sleep(300);
            idle();
            assertFalse(share.isFinishing());
        }
        assertEquals(before, alice.getUserTimeline().size());

        final ShareActivity share = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Worth reading http://example.com/a"));
        shadowOf(share).clickMenuItem(R.id.action_send);
        // A successful send finishes the activity, so waitFor polls finished instead of sleeping a
        // fixed time.
        waitFor(finished(share));
        assertEquals("Worth reading http://example.com/a", alice.getUserTimeline().get(0).getText());
    }

    @Test
    public void sharedPhotoIsTweetedWithIt() throws Exception {
        signIn("alice");
        Gallery.path = photo();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        final ShareActivity share = share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gallery/images/1")));
        ((android.widget.TextView) share.findViewById(R.id.compose_editor)).setText("Sunset");
        shadowOf(share).clickMenuItem(R.id.action_send);
        waitFor(finished(share));
        Status tweet = twitterOf("alice").getUserTimeline().get(0);
        assertEquals(1, tweet.getMediaEntities().length);
        // Only the first space-separated word is compared, so text after the caption does not
        // affect the check.
        assertEquals("Sunset", tweet.getText().split(" ")[0]);
    }

    @Test
    public void aCameraShotIsAttached() throws Exception {
        signIn("alice");
        Gallery.path = photo();
        // "media" is the MediaStore authority, so registering Gallery there answers the activity's
        // MediaStore insert with id 1 and its queries with the temporary file's path.
        Robolectric.setupContentProvider(Gallery.class, "media");
        ShareActivity share = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Sunset"));
        share.findViewById(R.id.compose_camera).performClick();
        // The camera saves the shot where it is told and returns no address.
        Intent capture = shadowOf(share).getNextStartedActivityForResult().intent;
        // An empty result intent with RESULT_OK is enough, because the activity must find the shot
        // by itself. The photo view becoming visible proves it did.
        shadowOf(share).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, share.findViewById(R.id.compose_photo).getVisibility());
    }

    /** A small PNG outside the app's own folders. */
    private static String photo() throws Exception {
        // createTempFile puts the file in the system temporary folder, and deleteOnExit removes it
        // when the JVM ends.
        File photo = File.createTempFile("shared", ".png");
        photo.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(Base64.decode(PNG, Base64.DEFAULT));
        }
        return photo.getPath();
    }

    private static ShareActivity share(Intent intent) throws Exception {
        // setup runs the activity through create, start and resume, and idle then runs the work
        // those steps posted.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        idle();
        return share;
    }

    private static Callable<Boolean> finished(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /**
     * Another app's photo, as a media provider hands it out.
     */
    public static class Gallery extends ContentProvider {
        /**
         * A static field is used because Robolectric creates the provider instance itself, so
         * every instance reads the path set by the test.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri, projection, selection and order are ignored, so every query returns the
            // same single row.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is stored, so a delete always reports 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates are likewise ignored and always report 0 rows.
            return 0;
        }
    }
}
