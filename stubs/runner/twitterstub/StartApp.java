/*
 * The host's part of the README's start command: Robolectric plays the device. It starts the
 * stand-in server, launches the app's launcher activity from its manifest, follows the activities
 * the app starts, plays the browser of the sign-in page when a user to sign in as is given, and
 * writes what the screen shows to target/screen.png.
 */
package twitterstub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TwitterStubServer server = TwitterStubServer.start(Integer.getInteger("port", 0));
        server.configureTwitter4j();
        String user = System.getProperty("user");
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity shown = follow(launch);
            WebView page = findWebView(shown.getWindow().getDecorView());
            if (user != null && page != null) {
                shown = follow(chooseUser(shown, page, user));
            }
            settle(Long.getLong("seconds", 10));
            screenshot(shown.getWindow().getDecorView(), "target/screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Starts the activity and then, in turn, each activity it starts, as the device does.
     */
    private static Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        while (intent != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // A device does not resume an activity that finished while it was created.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            activity = controller.get();
            settle(2);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /**
     * Does what a person does on the sign-in page shown in the web view: follows the link of the
     * user, and hands the page it redirects to back to the app's web view client.
     */
    public static Intent chooseUser(Activity activity, WebView page, String screenName) throws Exception {
        HttpURLConnection link = (HttpURLConnection) new URL(
                shadowOf(page).getLastLoadedUrl() + "&screen_name=" + screenName).openConnection();
        link.setInstanceFollowRedirects(false);
        String location = link.getHeaderField("Location");
        link.disconnect();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, location);
        settle(3);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper for a while, as the app's background tasks and the server answer.
     */
    private static void settle(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // The device's clock runs on too, for animations and delayed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void screenshot(View root, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in " + file);
    }
}
