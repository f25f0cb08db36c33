/*
 * Tests the tweet composer end to end: sending plain text, replies and quotes, attaching photos
 * from the album picker or the camera, suggesting @-names, keeping drafts, and sending as another
 * stored account. Every test opens MainActivity through start and mostly submits text through
 * send, which sets the editor and presses the send action. Because sending runs in the background,
 * results are read from the server's user timelines, which waitForPost polls. Photo files live
 * under the app's files directory and are resolved through MediaStoreStandIn, whose query looks up
 * paths in a static map that photo fills.
 */
package com.selsatia.giza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import twitter4j.Status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComposeJobsTest extends TweetJobsTestCase {

    @Test
    public void composeSendsTheTextAndNothingWhenEmpty() throws Exception {
        MainActivity main = start("alice", "My cat says hi");
        main.findViewById(R.id.fab_compose).performClick();
        shadowIdle();
        // Sending empty text must leave ComposeFragment showing, which means nothing is posted.
        send(main, "");
        assertEquals(ComposeFragment.class, shownFragment(main).getClass());
        send(main, "Fresh from the composer");
        Status posted = waitForPost("alice", "Fresh from the composer");
        // twitter4j reports -1 for a status that replies to nothing.
        assertEquals(-1, posted.getInReplyToStatusId());
        assertEquals(4, twitter("alice").getUserTimeline().size());
    }

    @Test
    public void replyAddressesTheMentionedAndQuoteCarriesTheLink() throws Exception {
        final MainActivity main = start("alice", "My cat says hi");
        // click is given a tweet's text and a button id; the reply must prefill the names shown,
        // each followed by a space, so typed text goes after them.
        click(main, "@erin @carol count me in", R.id.status_reply);
        EditText editor = (EditText) main.findViewById(R.id.compose_editor);
        assertEquals("@dave @erin @carol ", editor.getText().toString());
        send(main, editor.getText() + "sounds good");
        // The reply's in_reply_to id is checked on the post found by its exact text.
        assertEquals(7009000, waitForPost("alice", "@dave @erin @carol sounds good").getInReplyToStatusId());

        // After a send the composer gives way to the timeline tabs, which must be showing again
        // before another tweet's button can be clicked.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownFragment(main) instanceof TimelineTabsFragment;
            }
        });
        click(main, "My cat says hi", R.id.status_quote);
        send(main, "So cute");
        // A quote goes out as the typed text, a space and the quoted tweet's status URL.
        waitForPost("alice", "So cute https://twitter.com/carol/status/7012000");
    }

    @Test
    public void photosUpToFourAreUploadedAndAnUnreadableOneIsSkipped() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // As on a device, a file that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        final MainActivity main = start("alice", "My cat says hi");
        main.findViewById(R.id.fab_compose).performClick();
        shadowIdle();
        // A multiple pick of five: the fifth is dropped and the picker bar hides at four.
        ClipData clip = ClipData.newRawUri("", photo(main, 1, true));
        // The clip starts with photo 1, added by newRawUri with an empty label; this loop adds
        // photos 2 to 5, making five.
        for (int i = 2; i <= 5; i++) {
            clip.addItem(new ClipData.Item(photo(main, i, true)));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        pickPhotos(main, picked);
        // At four photos the picker bar hides and the fourth slot is filled.
        assertEquals(View.GONE, main.findViewById(R.id.compose_bottom_bar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.compose_photo_4).getVisibility());

        // Tapping a photo removes it; a single pick fills the slot again, here with a file that is no image.
        main.findViewById(R.id.compose_photo_2).performClick();
        // Removing one photo shows the bar again and empties the fourth slot, leaving three
        // attached.
        assertEquals(View.VISIBLE, main.findViewById(R.id.compose_bottom_bar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.compose_photo_4).getVisibility());
        // Photo 6 is text saved under a .png name, and a single pick arrives as the intent's data
        // instead of its clip data.
        pickPhotos(main, new Intent().setData(photo(main, 6, false)));
        // The bar hides again, so the unreadable file still takes the fourth slot before sending.
        assertEquals(View.GONE, main.findViewById(R.id.compose_bottom_bar).getVisibility());

        send(main, "Three views of the plateau");
        // Waits for the sent-tweet toast before reading the timeline, because the posted text will
        // not equal the typed text.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getString(R.string.toast_tweet_send).equals(toastText());
            }
        });
        Status posted = twitter("alice").getUserTimeline().get(0);
        // The posted text gains a t.co link after the typed words, so only its start is compared;
        // three media entities show that the unreadable photo was left out.
        assertTrue(posted.getText().startsWith("Three views of the plateau https://t.co/m"));
        assertEquals(3, posted.getExtendedMediaEntities().length);
    }

    @Test
    public void aPlainMediaPickAndACameraShotAreAttached() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        MainActivity main = start("alice", "My cat says hi");
        main.findViewById(R.id.fab_compose).performClick();
        shadowIdle();
        // Some gallery apps hand back a media store address that is no document.
        photo(main, 1, true);
        // Photo 1 only creates the file and its map entry; the pick uses the plain media store
        // address, whose last segment 1 is a key the provider can look up.
        pickPhotos(main, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.compose_photo_1).getVisibility());
        // The camera saves the shot where it is told and returns no address.
        main.findViewById(R.id.compose_camera).performClick();
        // The camera button starts an activity for result, whose EXTRA_OUTPUT Uri tells where the
        // shot should be saved.
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The last segment of that Uri is parsed as the photo number, so the file is written where
        // the app will look; a segment that is not a number would throw here.
        photo(main, Integer.parseInt(output.getLastPathSegment()), true);
        // An empty result intent matches a camera that returns no address.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
        shadowIdle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.compose_photo_2).getVisibility());
    }

    @Test
    public void atSuggestsStoredUsersAndAPickCompletesTheName() throws Exception {
        MainActivity main = start("alice", "My cat says hi");
        main.findViewById(R.id.fab_compose).performClick();
        shadowIdle();
        EditText editor = (EditText) main.findViewById(R.id.compose_editor);
        GridView suggest = (GridView) main.findViewById(R.id.suggest_user);
        type(editor, "Hi @");
        // A bare @ is not enough to show suggestions.
        assertEquals(View.GONE, suggest.getVisibility());
        // After @zz the grid must still be hidden.
        type(editor, "zz");
        assertEquals(View.GONE, suggest.getVisibility());
        type(editor, " @a");
        // Names holding an "a" (Alice, Carol, Dave; not Bob), then only the screen name starting "@ali".
        assertEquals(3, suggest.getAdapter().getCount());
        type(editor, "li");
        assertEquals(View.VISIBLE, suggest.getVisibility());
        assertEquals(1, suggest.getAdapter().getCount());
        // Picking the first suggestion replaces only the partial @ali with the full name and a
        // trailing space, leaves @zz as typed, and hides the grid.
        suggest.performItemClick(null, 0, 0);
        assertEquals("Hi @zz @alice ", editor.getText().toString());
        assertEquals(View.GONE, suggest.getVisibility());
    }

    @Test
    public void aDraftComesBackForItsAccountOnly() throws Exception {
        MainActivity main = start("alice", "My cat says hi");
        main.findViewById(R.id.fab_compose).performClick();
        shadowIdle();
        ((EditText) main.findViewById(R.id.compose_editor)).setText("Half a thought");
        // Leaving the composer with text in it keeps the text as a draft, which comes back when
        // the composer opens again.
        main.onBackPressed();
        shadowIdle();
        assertEquals("Half a thought", composerText(main));

        // After restarting as bob the composer opens empty, because the draft belongs to alice's
        // account.
        assertEquals("", composerText(restart("bob")));
    }

    /** Starts the app anew as the user; the earlier activity stops hearing broadcasts. */
    private MainActivity restart(String screenName) throws Exception {
        // Tasks from the earlier activity finish first, so none of them runs into the new start.
        letTasksFinish();
        dropEarlierReceivers();
        return start(screenName, "My cat says hi");
    }

    private static String composerText(MainActivity main) throws Exception {
        main.findViewById(R.id.fab_compose).performClick();
        shadowIdle();
        return ((EditText) main.findViewById(R.id.compose_editor)).getText().toString();
    }

    @Test
    public void thePickedAccountSendsAndPickingYourOwnSendsAsYou() throws Exception {
        start("bob", "My cat says hi");
        // Starting as bob and then restarting as alice leaves alice current, with bob among the
        // accounts that can be picked.
        final MainActivity main = restart("alice");
        main.findViewById(R.id.fab_compose).performClick();
        shadowIdle();
        pickAccount(main, "bob");
        // The composer's title shows the name of the picked account.
        assertEquals("Bob Brown", ((TextView) main.findViewById(R.id.compose_title)).getText().toString());
        send(main, "Bob speaking");
        waitForPost("bob", "Bob speaking");

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownFragment(main) instanceof TimelineTabsFragment;
            }
        });
        main.findViewById(R.id.fab_compose).performClick();
        shadowIdle();
        pickAccount(main, "alice");
        send(main, "Alice again");
        waitForPost("alice", "Alice again");
        // Bob's newest tweet is still his own, so alice's post did not go out from bob's account.
        assertEquals("Bob speaking", twitter("bob").getUserTimeline().get(0).getText());
    }

    /** Taps the composer's title and picks the stand-in user's stored account. */
    private void pickAccount(MainActivity main, String screenName) throws Exception {
        main.findViewById(R.id.compose_title).performClick();
        ListView accounts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) accounts.getAdapter().getItem(i);
            // Rows are matched on the _id column against the user's token.
            if (server.tokenOf(screenName).equals(row.getString(row.getColumnIndex("_id")))) {
                // performItemClick with position i and id i acts as a tap on that row; idling then
                // lets the choice take effect.
                accounts.performItemClick(null, i, i);
                shadowIdle();
                return;
            }
        }
        // Reaching the end means no stored account holds that user's token.
        throw new AssertionError("no account " + screenName);
    }

    /** Types the text at the end of the editor, one character at a time. */
    private static void type(EditText editor, String text) {
        // Appending one character at a time gives any text listener one change per keystroke, as
        // real typing would.
        for (char c : text.toCharArray()) {
            editor.append(String.valueOf(c));
        }
    }

    /** Hands the album pick back to the composer, as the picker does. */
    private static void pickPhotos(MainActivity main, Intent picked) throws Exception {
        // The album button starts the picker for result, and its intent is answered with the given
        // pick.
        main.findViewById(R.id.compose_album).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, picked);
        shadowIdle();
    }

    /** A document Uri of the media store for a file under the app's files: a PNG, or text that is none. */
    private static Uri photo(Context context, int number, boolean image) throws Exception {
        // Each number has its own file, photo<number>.png, which a later call with the same number
        // overwrites.
        File file = new File(context.getFilesDir(), "photo" + number + ".png");
        if (image) {
            // A width of 60 plus the number gives each image a different size.
            BufferedImage picture = new BufferedImage(60 + number, 40, BufferedImage.TYPE_INT_RGB);
            ImageIO.write(picture, "png", file);
        } else {
            // The file gets text bytes under a .png name.
            Files.write(file.toPath(), "not a picture".getBytes("UTF-8"));
        }
        // The key is the number as text, matching both the document id and the last path segment
        // that query looks up.
        MediaStoreStandIn.paths.put(String.valueOf(number), file.getPath());
        // image:<number> is the document id form that Android's media documents provider uses.
        return DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + number);
    }

    /** The device's media store: the DATA path of an image by its _ID, or of its own address. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static, so it is shared by every test, and entries stay until photo overwrites them.
         */
        static final Map<String, String> paths = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // With selection arguments, the first one is the _ID; without, the Uri's last segment
            // is. An unknown id still yields one row, with a null path.
            cursor.addRow(new Object[]{paths.get(args != null ? args[0] : uri.getLastPathSegment())});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Hands back the given Uri with id 7 appended, whatever values are passed.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The text is set and the looper idled before the send action, so any text listeners have run
     * first.
     */
    private static void send(MainActivity main, String text) throws Exception {
        ((EditText) main.findViewById(R.id.compose_editor)).setText(text);
        shadowIdle();
        shadowOf(main).clickMenuItem(R.id.action_send);
        shadowIdle();
    }

    /** Waits until the user's newest tweet on the server has the text. */
    private Status waitForPost(final String screenName, final String text) throws Exception {
        // A one-element array lets the anonymous Callable hand out the last status it read.
        final Status[] newest = new Status[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each poll reads the newest status again; until the post reaches the server, the
                // text comparison fails and waitFor tries again.
                newest[0] = twitter(screenName).getUserTimeline().get(0);
                return newest[0].getText().equals(text);
            }
        });
        return newest[0];
    }
}
