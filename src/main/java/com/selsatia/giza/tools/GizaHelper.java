package com.selsatia.giza.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.selsatia.giza.R;
import com.selsatia.giza.YoutubeVideoActivity;
import com.selsatia.giza.background.StreamService;
import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.db.UserDbHelper;
import com.selsatia.giza.listener.PhotoClickListener;
import com.selsatia.giza.listener.PhotoLongClickListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.Status;

/**
 * Class that has helper methods
 */
public class GizaHelper {

    public static final String PICASSO_TAG = "picasso_tag";

    private static final String YOUTUBE_COM = "youtube.com";
    private static final String YOUTU_BE = "youtu.be";

    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";
    private static final String YOUTUBE = "www.youtube.com/watch?v=";
    private static final String YOUTU = "youtu.be/";

    private static SQLiteDatabase mDb = null;
    private static SQLiteDatabase mUserDb = null;

    private static boolean mClicked = false;
    private static boolean mLongClicked = false;

    public static void setClick(boolean click) {
        mClicked = click;
    }

    public static boolean getClick() {
        return mClicked;
    }

    public static void setLongClick(boolean longClick) {
        mLongClicked = longClick;
    }

    public static boolean getLongClick() {
        return mLongClicked;
    }

    /**
     * Maps the "font_size" preference (1 to 4) to a text size, for example "3" gives 17. The
     * stored value must be numeric or Integer.valueOf throws; a missing key reads as "2", and any
     * number outside 1 to 4 keeps the default of 15.
     */
    public static int getFontSize(Context context) {
        int fontSize = 15;
        int option = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("font_size", "2"));
        switch (option) {
            case 1:
                fontSize = 13;
                break;
            case 2:
                break;
            case 3:
                fontSize = 17;
                break;
            case 4:
                fontSize = 19;
                break;
        }
        return fontSize;
    }

    /**
     * Lazily opens one writable database that is shared for the life of the process; only the
     * context of the first call is used to create it.
     */
    public static SQLiteDatabase getDbInstance(Context context) {
        if (mDb == null) {
            TwitterDbHelper twitterDbHelper = new TwitterDbHelper(context);
            mDb = twitterDbHelper.getWritableDatabase();
        }
        return mDb;
    }

    /**
     * The name is used only when no user database is open yet; later calls return the same handle
     * whatever name they pass, until clearUserDbInstance resets it.
     */
    public static SQLiteDatabase getUserDbInstance(Context context, String name) {
        if (mUserDb == null) {
            UserDbHelper userDbHelper = new UserDbHelper(context, name);
            mUserDb = userDbHelper.getWritableDatabase();
        }
        return mUserDb;
    }

    /**
     * Only drops the cached reference so the next getUserDbInstance call opens a database for a
     * new name; the old handle is not closed here.
     */
    public static void clearUserDbInstance() {
        mUserDb = null;
    }

    /**
     * Gets the current time in millis
     */
    public static long getTimeNow() {
        Calendar now = Calendar.getInstance();
        return now.getTimeInMillis();
    }

    /**
     * Converts numbers to K, M, B format
     */
    public static String numberFormat(String input) {
        // Expects comma-grouped thousands. "1,234" gives "1.2K", "12,000" gives "12K" because a
        // zero first decimal is dropped, and "3,456,789" gives "3.4M" (truncated, not rounded).
        // Input without a comma, including an empty string, comes back unchanged.
        String[] numbers = input.split(",");
        String result;
        if (numbers.length > 1) {
            result = numbers[0];
            String firstDigit = numbers[1].substring(0, 1);
            if (!"0".equals(firstDigit)) {
                result = result + "." + firstDigit;
            }
            switch (numbers.length) {
                case 2:
                    result = result + "K";
                    break;
                case 3:
                    result = result + "M";
                    break;
                case 4:
                    result = result + "B";
                    break;
            }
        } else {
            result = input;
        }
        return result;
    }

    /**
     * Alternative to the normal Toast
     *
     * @param stringResource String resource id
     * @param context        Context
     * @param color          Color resource id
     */
    public static void makeToast(int stringResource, Context context, int color) {
        // The inflated view is passed to the toast even if the null check fails, and color is
        // applied as a background resource, not as a color value.
        TextView toastView = (TextView) LayoutInflater.from(context).inflate(R.layout.toast, null);
        if (toastView != null) {
            toastView.setText(stringResource);
            toastView.setBackgroundResource(color);
        }
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastView);
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * Changes the color of mentions and hashtags
     */
    public static SpannableString changeTextColor(String text, Context context) {
        // Mentions are colored first and hashtags second. Both patterns only match ASCII letters,
        // digits and underscore, so "@user!" colors just "@user".
        Pattern patternAt = Pattern.compile("@([A-Za-z0-9_]+)");
        Pattern patternHash = Pattern.compile("#([A-Za-z0-9_]+)");

        SpannableString spannableString = new SpannableString(text);
        changePatternColor(spannableString, patternAt, context);
        changePatternColor(spannableString, patternHash, context);
        return spannableString;
    }

    private static SpannableString changePatternColor(SpannableString span, Pattern pattern, Context context) {
        Matcher matcher = pattern.matcher(span);
        while (matcher.find()) {
            int color = 0;
            // Only API 23 exactly takes the theme-aware getColor; every other level, later ones
            // included, uses the single-argument form.
            if (isM()) {
                color = context.getResources().getColor(R.color.text_blue, null);
            } else {
                color = context.getResources().getColor(R.color.text_blue);
            }
            span.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    public static SpannableStringBuilder addTextLink(String tweetText, Context context,
                                                     String realUrls, ArrayList<String> photoUrlList, String screenName, long id) {

        // Mention and hashtag spans are added before URL spans. The "\w" class also matches inside
        // URLs, so a URL containing "#" or "@" can carry both kinds of span.
        Pattern pattern = Pattern.compile("(@|#)((\\d|\\w)+)");
        SpannableStringBuilder spannableString = new SpannableStringBuilder(tweetText);
        spannableString = makeTextClickable(pattern, spannableString, context);
        return makeUrlClickable(spannableString, realUrls, photoUrlList, screenName, id);
    }

    private static SpannableStringBuilder makeUrlClickable(SpannableStringBuilder spannableString, String realUrls,
                                                           ArrayList<String> photoUrlList, String screenName, long id) {
        if (realUrls != null && !"".equals(realUrls)) {
            // The i-th URL found in the text is paired with the i-th ";"-separated entry of
            // realUrls, so both must be in the same order. Pairing stops at whichever list runs
            // out first.
            Matcher matcher = Patterns.WEB_URL.matcher(spannableString);
            String[] urls = realUrls.split(";");
            for (int i = 0; matcher.find() && i < urls.length; i++) {
                spannableString.setSpan(new NoUnderlineUrlSpan(matcher.group(), urls[i], photoUrlList, screenName, id),
                        matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

    private static SpannableStringBuilder makeTextClickable(Pattern pattern, SpannableStringBuilder spannableString,
                                                            Context context) {
        Matcher matcher = pattern.matcher(spannableString);
        while (matcher.find()) {
            ClickableTextSpan clickableTextSpan = new ClickableTextSpan(context, matcher.group());
            spannableString.setSpan(clickableTextSpan, matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * A link span that displays one URL but acts on another, drawn without an underline.
     */
    private static class NoUnderlineUrlSpan extends URLSpan {

        private String realUrl;
        private String displayUrl;
        private ArrayList<String> photoUrlList;
        private String screenName;
        private long id;

        public NoUnderlineUrlSpan(String display, String real, ArrayList<String> urlList, String name, long statusId) {
            super(display);
            realUrl = real;
            photoUrlList = urlList;
            displayUrl = display;
            screenName = name;
            id = statusId;
        }

        /**
         * URLSpan.onClick opens getURL(), so the fallback at the end of onClick opens the real URL
         * rather than the displayed one.
         */
        @Override
        public String getURL() {
            return realUrl;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The super call turns on underlining, so it has to be switched off afterwards.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            // A long press also delivers a click; the long-click flag suppresses that click once.
            // It is cleared on every call, whether or not the click was handled.
            if (!mLongClicked && displayUrl != null) {
                mClicked = true;
                Context context = widget.getContext();

                Boolean inAppBrowser = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("in_app_browser", true);

                // Photo links go to the photo viewer or video player whatever the browser setting;
                // a first URL containing ".mp4" is treated as video.
                if (displayUrl.contains("pic.twitter") && !photoUrlList.isEmpty()) {
                    String firstUrl = photoUrlList.get(0);
                    if (firstUrl.contains(".mp4")) {
                        playVideo(firstUrl, context);
                    } else {
                        openTwitterPic(context);
                    }
                } else if (inAppBrowser) {
                    String id = "";
                    if (displayUrl.contains(YOUTUBE_COM)) {
                        if (realUrl.contains(HTTPS)) {
                            id = realUrl.replace(HTTPS + YOUTUBE, "");
                        } else {
                            id = realUrl.replace(HTTP + YOUTUBE, "");
                        }
                    } else if (displayUrl.contains(YOUTU_BE)) {
                        if (realUrl.contains(HTTPS)) {
                            id = realUrl.replace(HTTPS + YOUTU, "");
                        } else {
                            id = realUrl.replace(HTTP + YOUTU, "");
                        }
                    }

                    if (!"".equals(id)) {
                        Intent intent = new Intent(context, YoutubeVideoActivity.class);
                        intent.putExtra("youtube_id", id);
                        context.startActivity(intent);
                    } else {
                        openNormalUrl(context);
                    }
                } else {
                    super.onClick(widget);
                }
            }
            mLongClicked = false;
        }

        private void openNormalUrl(Context context) {
            Intent intentBrowser = new Intent("com.selsatia.giza.broadcast.in.app.browser");
            intentBrowser.putExtra("url", realUrl);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentBrowser);
        }

        private void openTwitterPic(Context context) {
            Intent intentPhoto = new Intent("com.selsatia.giza.broadcast.open.photo");
            intentPhoto.putExtra("photo_url", photoUrlList);
            intentPhoto.putExtra("tweet_url", "http://twitter.com/" + screenName.substring(1) + "/status/"
                    + String.valueOf(id) + "/photo/");
            // The viewer always opens at the first photo.
            intentPhoto.putExtra("position", 0);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentPhoto);
        }
    }

    public static void playVideo(String mediaUrl, Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_video);

        VideoView videoView = (VideoView) dialog.findViewById(R.id.popup_video);
        MediaController controller = new MediaController(context);
        controller.setAnchorView(videoView);
        controller.setMediaPlayer(videoView);
        Uri video = Uri.parse(mediaUrl);
        videoView.setMediaController(controller);
        videoView.setVideoURI(video);
        videoView.requestFocus();
        // VideoView is a SurfaceView; without this it can be drawn behind the dialog window and
        // show nothing.
        videoView.setZOrderOnTop(true);
        videoView.start();

        dialog.show();
    }

    /**
     * Hide menu items that are not needed in a specific context
     */
    public static void hideMenuItem(Menu menu, int menuId) {
        MenuItem item = menu.findItem(menuId);
        if (item != null) {
            item.setVisible(false);
        }
    }

    /**
     * Starts the stream service and broadcasts its status
     */
    public static void startStreamService(Context context) {
        Intent stream = new Intent(context, StreamService.class);
        context.startService(stream);
        broadcastStreamStatus(true, context);
    }

    public static void stopStreamService(Context context) {
        Intent stream = new Intent(context, StreamService.class);
        context.stopService(stream);
        broadcastStreamStatus(false, context);
    }

    private static void broadcastStreamStatus(boolean on, Context context) {
        Intent intent = new Intent("com.selsatia.giza.broadcast.stream.status");
        intent.putExtra("stream_status", on);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Checks if the active network is of the given type
     */
    public static boolean isNetworkConnected(Context context, int type) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == type;
    }

    /**
     * Checks if any word on the tweet text is on the filter list
     *
     * @param status    Tweet to check
     * @param filterSet Set of filtered words
     * @return True if tweet can be displayed, false otherwise
     */
    public static boolean checkFilter(Status status, Set<String> filterSet) {
        // Matching is a case-sensitive substring test on the raw text, so the filter "cat" also
        // hides "concatenate". An empty set always allows display.
        boolean display = true;
        String text = status.getText();
        for (String filter : filterSet) {
            if (text.contains(filter)) {
                display = false;
                break;
            }
        }
        return display;
    }

    /**
     * Uses Picasso to load photos
     *
     * @param context       Context
     * @param url           Photo url
     * @param photo         ImageView
     * @param clickListener Click listener that gets the photo position
     * @param longListener  Long click listener that gets the photo url
     */
    public static void loadPhoto(Context context, String url, ImageView photo, PhotoClickListener clickListener,
                                 PhotoLongClickListener longListener, int position) {
        // The shared tag lets all loads be paused or cancelled together. fit() waits until the
        // ImageView has been measured before loading.
        Picasso.with(context)
                .load(url)
                .tag(PICASSO_TAG)
                .placeholder(R.drawable.place_holder)
                .fit()
                .centerCrop()
                .into(photo);
        // The listeners are updated right away; they do not wait for the image to finish loading.
        clickListener.setPosition(position);
        longListener.setArguments(url, context);
    }

    public static void moveExtra(View view, int id) {
        // The view's parent must be a RelativeLayout or the cast fails; the rule is added on top
        // of any rules already set.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_LEFT, id);
        view.setLayoutParams(params);
    }

    public static void showExtra(String url, ImageView view, Context context) {
        view.setVisibility(View.VISIBLE);
        // Thumbnails skip the memory cache when loading.
        Picasso.with(context).load(url).skipMemoryCache().tag(PICASSO_TAG).fit().centerCrop().into(view);
    }

    /**
     * The request is cancelled before the drawable is cleared, so a pending load cannot refill a
     * hidden view in a recycled row.
     */
    public static void hideImageView(ImageView view, Context context) {
        Picasso.with(context).cancelRequest(view);
        view.setImageDrawable(null);
        view.setVisibility(View.GONE);
    }

    public static boolean isM() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }
}
