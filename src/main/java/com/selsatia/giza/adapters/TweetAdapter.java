/*
 * Binds rows of a tweet cursor to reusable list row views, either as a clickable "divider" row
 * that requests the missing tweets of a gap or as a full tweet with avatar, photos, linked text,
 * counts and action buttons. newView inflates a row once, creates one listener of each kind and
 * stores each on the row with setTag under the id of the view it serves. bindView reads those
 * listeners back and resets their arguments for the current cursor row, so a recycled row reuses
 * its listeners instead of creating new ones. Most actions leave the adapter as broadcasts
 * carrying status ids and text. The adapter also remembers the menu opened by the last long press,
 * so opening one hides the one opened before.
 */
package com.selsatia.giza.adapters;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsatia.giza.R;
import com.selsatia.giza.listener.FavoriteClickListener;
import com.selsatia.giza.listener.RetweetClickListener;
import com.selsatia.giza.listener.UserClickListener;
import com.selsatia.giza.tasks.DeleteTweetTask;
import com.selsatia.giza.tasks.SavePictureTask;
import com.selsatia.giza.tools.CircleTransformation;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.selsatia.giza.tools.GizaHelper.hideImageView;
import static com.selsatia.giza.tools.GizaHelper.showExtra;

/**
 * Cursor Adapter for including tweet list in listview.
 */
public class TweetAdapter extends CursorAdapter {

    /**
     * The menu opened by the last long press and the text view that opened it; hideLastMenu clears
     * both, and the stored view lets a second long press on the same text close the menu instead
     * of reopening it.
     */
    private View mLastVisibleMenu, mLastOverflow;

    /**
     * Display preferences are read once in the constructor, so a change in settings reaches the
     * rows only through a new adapter. Compact mode picks the compact row layout and drops the
     * screen name from the subtitle.
     */
    private final boolean mCompact;
    /**
     * When false, no photo is shown and the tweet text gets an empty photo list.
     */
    private final boolean mImagePreview;
    /**
     * Chooses between the light and the regular sans-serif typeface for the tweet body.
     */
    private final boolean mLightFont;
    /**
     * Affects only the title colour of normal rows; the marker and divider colour is the same in
     * both themes.
     */
    private final boolean mDarkTheme;
    /**
     * When true, every row's action menu is visible from creation and the long-press toggle is
     * never set up.
     */
    private final boolean mAlwaysVisible;

    /**
     * Tweet body size in sp; the 15 is replaced by GizaHelper.getFontSize in the constructor.
     */
    private int mFontSize = 15;

    /**
     * Screen name of the logged-in account, or an empty string if none is stored; reply and
     * conversation clicks leave mentions equal to it out of their recipient lists.
     */
    private final String mLoginScreenName;
    /**
     * Source table of the cursor; it decides which column holds the status id and whether a list
     * id is read, and is sent with the load-middle and tweet-detail broadcasts.
     */
    private String mTable;

    /**
     * Status id whose row title is drawn in the marker colour; 0 until setMarkerId is called.
     */
    private long mMarkerId = 0;

    public TweetAdapter(Context context, Cursor c, String table) {
        // Flags 0 means the adapter neither requeries automatically nor registers a content
        // observer on the cursor itself.
        super(context, c, 0);
        mTable = table;

        mFontSize = GizaHelper.getFontSize(context);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mCompact = sharedPreferences.getBoolean("compact", false);
        mAlwaysVisible = sharedPreferences.getBoolean("always_visible", false);
        mImagePreview = sharedPreferences.getBoolean("image_preview", true);
        mLightFont = sharedPreferences.getBoolean("light_font", true);
        mDarkTheme = sharedPreferences.getBoolean("dark_theme", false);

        // Per-account preferences: the file name joins "main_activity" with the login token, so
        // each account keeps its own screen_name.
        final SharedPreferences sharedPreferencesUser = context.getSharedPreferences("main_activity" + TwitterRest
                .getLoginUserToken(context), Context.MODE_PRIVATE);
        mLoginScreenName = sharedPreferencesUser.getString("screen_name", "");
    }

    /**
     * Rows already on screen keep their title colour until they are bound again.
     */
    public void setMarkerId(long markerId) {
        mMarkerId = markerId;
    }

    /**
     * Override newView method to add listeners for views.
     */
    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        // Wires every listener the row will ever use, so bindView only updates their arguments.
        // Each listener bindView needs again is kept with setTag(key, value) under the id of its
        // view, and the ViewHolder takes the plain tag slot.
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Both layouts must contain every id looked up below, or the casts and listener calls on a
        // null view fail.
        final View layout = inflater.inflate(mCompact ? R.layout.row_status_compact : R.layout.row_status, parent,
                false);

        if (layout != null) {
            final ViewHolder viewHolder = new ViewHolder();

            viewHolder.title = (TextView) layout.findViewById(R.id.status_title);

            // Stored under the title id but not attached here; loadDividerItem attaches it, while
            // setClickListeners puts the user listener on the title for normal rows, so the
            // title's click follows the row kind on each bind.
            final DividerClickListener dividerClickListener = new DividerClickListener();
            layout.setTag(viewHolder.title.getId(), dividerClickListener);

            // One user listener serves the avatar and the subtitle, and through setClickListeners
            // the title too; it is stored under the avatar id.
            final UserClickListener userClickListener = new UserClickListener();

            viewHolder.image = (ImageView) layout.findViewById(R.id.status_image);
            viewHolder.image.setOnClickListener(userClickListener);
            layout.setTag(viewHolder.image.getId(), userClickListener);

            viewHolder.subtitle = (TextView) layout.findViewById(R.id.status_subtitle);
            viewHolder.subtitle.setOnClickListener(userClickListener);

            viewHolder.retweeter = (TextView) layout.findViewById(R.id.status_retweeter);

            viewHolder.text = (TextView) layout.findViewById(R.id.status_tweet);
            // LinkMovementMethod makes the spans added by GizaHelper.addTextLink respond to taps.
            viewHolder.text.setMovementMethod(LinkMovementMethod.getInstance());
            // Size and typeface are set once per row here, from the preferences read in the
            // constructor.
            viewHolder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
            viewHolder.text.setTypeface(mLightFont ? Typeface.create("sans-serif-light", Typeface.NORMAL) : Typeface
                    .create("sans-serif", Typeface.NORMAL));

            // Stored under the plain text id; the long-press listener below needs a different key
            // for the same view.
            ConversationClickListener conversationClickListener = new ConversationClickListener();
            viewHolder.text.setOnClickListener(conversationClickListener);
            layout.setTag(viewHolder.text.getId(), conversationClickListener);

            // Without always-visible menus, a long press on the text toggles this row's action
            // menu.
            if (!mAlwaysVisible) {
                final StatusLongClickListener statusLongClickListener = new StatusLongClickListener();
                viewHolder.text.setOnLongClickListener(statusLongClickListener);
                // The key is twice the text view's id, so it differs from the plain id key that
                // holds the ConversationClickListener. setClickListeners reads it back with the
                // same sum, and only when mAlwaysVisible is false, because the tag is never stored
                // otherwise.
                layout.setTag(viewHolder.text.getId() + viewHolder.text.getId(), statusLongClickListener);
            }

            viewHolder.photo = (ImageView) layout.findViewById(R.id.status_photo);
            final PhotoClickListener photoClickListener = new PhotoClickListener();
            viewHolder.photo.setOnClickListener(photoClickListener);
            layout.setTag(viewHolder.photo.getId(), photoClickListener);

            final PhotoLongClickListener photoLongClickListener = new PhotoLongClickListener();
            viewHolder.photo.setOnLongClickListener(photoLongClickListener);
            // Stored under the photo id plus one, a key distinct from the click listener's;
            // loadNormalItem reads it back with the same sum.
            layout.setTag(viewHolder.photo.getId() + 1, photoLongClickListener);

            // The extra, reply and quote buttons each keep one listener under their own id,
            // refreshed on every normal bind in setClickListeners.
            viewHolder.extra = (ImageButton) layout.findViewById(R.id.status_extra_menu);
            ExtraClickListener extraClickListener = new ExtraClickListener();
            viewHolder.extra.setOnClickListener(extraClickListener);
            layout.setTag(viewHolder.extra.getId(), extraClickListener);

            viewHolder.reply = layout.findViewById(R.id.status_reply);
            ReplyClickListener replyClickListener = new ReplyClickListener();
            viewHolder.reply.setOnClickListener(replyClickListener);
            layout.setTag(viewHolder.reply.getId(), replyClickListener);

            viewHolder.quote = layout.findViewById(R.id.status_quote);
            QuoteClickListener quoteClickListener = new QuoteClickListener();
            viewHolder.quote.setOnClickListener(quoteClickListener);
            layout.setTag(viewHolder.quote.getId(), quoteClickListener);

            viewHolder.retweet = (ToggleButton) layout.findViewById(R.id.status_retweet);
            // Built with 0 here; the status, retweet and count values arrive later through
            // setArguments in setClickListeners.
            RetweetClickListener retweetClickListener = new RetweetClickListener(context, 0);
            viewHolder.retweet.setOnClickListener(retweetClickListener);
            layout.setTag(viewHolder.retweet.getId(), retweetClickListener);

            // One count listener is shared by both toggles and kept in the holder so
            // loadNormalItem can detach it and attach it again around setChecked.
            CountCheckChangeListener countCheckChangeListener = new CountCheckChangeListener();
            viewHolder.countCheckChangeListener = countCheckChangeListener;
            viewHolder.retweet.setOnCheckedChangeListener(countCheckChangeListener);

            viewHolder.favorite = (ToggleButton) layout.findViewById(R.id.status_favorite);
            FavoriteClickListener favoriteClickListener = new FavoriteClickListener(context, 0);
            viewHolder.favorite.setOnClickListener(favoriteClickListener);
            layout.setTag(viewHolder.favorite.getId(), favoriteClickListener);

            viewHolder.favorite.setOnCheckedChangeListener(countCheckChangeListener);

            viewHolder.menu = layout.findViewById(R.id.status_menu);
            // Visibility is set only here and by the long-press menu logic; binding never touches
            // it, so a menu opened by long press stays visible on a recycled row until
            // hideLastMenu runs.
            if (mAlwaysVisible) {
                viewHolder.menu.setVisibility(View.VISIBLE);
            } else {
                viewHolder.menu.setVisibility(View.GONE);
            }

            // One listener serves all four thumbnails and tells them apart by view id; it is
            // stored under the ribbon id because the thumbnails carry no tags of their own.
            final ExtraPhotoClickListener extraPhotoClickListener = new ExtraPhotoClickListener();
            viewHolder.photo1 = (ImageView) layout.findViewById(R.id.status_photo_1);
            viewHolder.photo1.setOnClickListener(extraPhotoClickListener);

            viewHolder.photo2 = (ImageView) layout.findViewById(R.id.status_photo_2);
            viewHolder.photo2.setOnClickListener(extraPhotoClickListener);

            viewHolder.photo3 = (ImageView) layout.findViewById(R.id.status_photo_3);
            viewHolder.photo3.setOnClickListener(extraPhotoClickListener);

            viewHolder.photo4 = (ImageView) layout.findViewById(R.id.status_photo_4);
            viewHolder.photo4.setOnClickListener(extraPhotoClickListener);

            viewHolder.photoRibbon = layout.findViewById(R.id.status_photo_extra);
            layout.setTag(viewHolder.photoRibbon.getId(), extraPhotoClickListener);

            viewHolder.progress = layout.findViewById(R.id.progress);

            layout.setTag(viewHolder);
        }

        return layout;
    }

    /**
     * Override bindView method to set contents to views.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The view must come from newView, whose plain tag is the ViewHolder.
        final ViewHolder holder = (ViewHolder) view.getTag();

        // The retweeter column also marks the row kind: the value "divider" means a gap row,
        // anything else is a tweet whose retweeter name is shown only when is_retweet is 1.
        final String retweeter = cursor.getString(cursor.getColumnIndex("retweeter"));

        if ("divider".equals(retweeter)) {
            loadDividerItem(view, holder, cursor, context);
        } else {
            loadNormalItem(view, holder, context, cursor, retweeter);
        }
    }

    /**
     * Turns a possibly recycled row into a gap marker: hides tweet content and photos, cancels any
     * pending avatar load so a late image cannot land on this row, and wires the title to request
     * the missing tweets.
     */
    private void loadDividerItem(View view, ViewHolder holder, Cursor cursor, Context context) {
        holder.retweeter.setVisibility(View.GONE);
        holder.subtitle.setText("");

        Picasso.with(context).cancelRequest(holder.image);
        holder.image.setImageDrawable(null);

        holder.text.setVisibility(View.GONE);

        hideImageView(holder.photo, context);
        hideImageView(holder.photo1, context);
        hideImageView(holder.photo2, context);
        hideImageView(holder.photo3, context);
        hideImageView(holder.photo4, context);

        holder.photoRibbon.setVisibility(View.GONE);

        // The divider's text column gives the label, drawn in the same blue as the marker title.
        holder.title.setTextColor(context.getResources().getColor(R.color.text_blue));
        holder.title.setText(cursor.getString(cursor.getColumnIndex("text")));

        // The id sent as max_id comes from _id in tweet_cache and from status_id_alias in any
        // other table; list_id is read only for list_status and stays 0 otherwise.
        long dividerId;
        if ("tweet_cache".equals(mTable)) {
            dividerId = cursor.getLong(cursor.getColumnIndex("_id"));
        } else {
            dividerId = cursor.getLong(cursor.getColumnIndex("status_id_alias"));
        }
        long listId = 0;
        if ("list_status".equals(mTable)) {
            listId = cursor.getLong(cursor.getColumnIndex("list_id"));
        }

        // Attaching it replaces the user listener an earlier normal bind put on the title. The
        // progress view it shows is hidden again only when loadNormalItem binds this row.
        final DividerClickListener dividerClickListener = (DividerClickListener) view.getTag(holder.title.getId());
        dividerClickListener.setArguments(dividerId, listId, holder.progress);
        holder.title.setOnClickListener(dividerClickListener);
    }

    /**
     * Fills every part of a tweet row and resets each view a previous bind may have changed:
     * progress, photos, ribbon, retweeter line and text visibility.
     */
    private void loadNormalItem(View view, ViewHolder holder, final Context context, Cursor cursor, String retweeter) {
        // Hides a spinner a divider click may have left on this recycled row.
        holder.progress.setVisibility(View.GONE);

        // Same id rule as dividers: _id for tweet_cache, status_id_alias elsewhere.
        final long statusId;
        if ("tweet_cache".equals(mTable)) {
            statusId = cursor.getLong(cursor.getColumnIndex("_id"));
        } else {
            statusId = cursor.getLong(cursor.getColumnIndex("status_id_alias"));
        }
        final long retweetId = cursor.getLong(cursor.getColumnIndex("retweet_id"));
        final long inReplyId = cursor.getLong(cursor.getColumnIndex("reply_to_status_id"));
        final long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
        // Flags are stored as integers and compared with 1 below; any other value counts as false.
        final int isFavorite = cursor.getInt(cursor.getColumnIndex("is_favorite"));
        final int retweeted = cursor.getInt(cursor.getColumnIndex("is_retweeted_by_me"));
        final int retweets = cursor.getInt(cursor.getColumnIndex("retweet_count"));
        final int favorites = cursor.getInt(cursor.getColumnIndex("favorite_count"));
        final int isRetweet = cursor.getInt(cursor.getColumnIndex("is_retweet"));
        final String text = cursor.getString(cursor.getColumnIndex("text"));
        final String screenName = cursor.getString(cursor.getColumnIndex("screen_name"));
        final String originText = cursor.getString(cursor.getColumnIndex("origin_text"));
        final String title = cursor.getString(cursor.getColumnIndex("name"));
        final String userImage = cursor.getString(cursor.getColumnIndex("image"));
        final String realUrl = cursor.getString(cursor.getColumnIndex("real_url"));

        // The title of the marked status uses the marker colour; others use the title colour of
        // the current theme.
        if (statusId == mMarkerId) {
            holder.title.setTextColor(context.getResources().getColor(R.color.text_blue));
        } else {
            holder.title.setTextColor(context.getResources().getColor(mDarkTheme ? R.color.text_title_dark :
                    R.color.text_dark));
        }
        holder.title.setText(title);

        final long createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
        // Relative time against the clock at bind time, in second steps with abbreviated units;
        // the text does not age until the row is bound again.
        String subTitle = DateUtils.getRelativeTimeSpanString(createdAt, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils
                .FORMAT_ABBREV_ALL).toString();

        // Compact rows show only the time; full rows show screenName, then " - ", then the time.
        holder.subtitle.setText(mCompact ? subTitle : (screenName + " - " + subTitle));

        if (isRetweet == 1) {
            holder.retweeter.setVisibility(View.VISIBLE);
            holder.retweeter.setText(retweeter);
        } else {
            holder.retweeter.setVisibility(View.GONE);
        }

        // Cancels any avatar load still running for the previous row before starting the new one,
        // so a slow image cannot overwrite this row.
        Picasso.with(context).cancelRequest(holder.image);
        if (!"".equals(userImage)) {
            // The "picasso_tag" tag groups avatar and photo requests for Picasso's pause, resume
            // and cancel by tag; fit() sizes the image to the view before CircleTransformation is
            // applied.
            Picasso.with(context).load(userImage).tag("picasso_tag").fit().transform(new CircleTransformation
                    ()).into(holder.image);
        }

        final String photoMediaUrl = cursor.getString(cursor.getColumnIndex("photo_url"));

        // All photo views are hidden first so a recycled row shows none of the previous tweet's
        // images; only the ones needed are shown again below.
        hideImageView(holder.photo, context);
        hideImageView(holder.photo1, context);
        hideImageView(holder.photo2, context);
        hideImageView(holder.photo3, context);
        hideImageView(holder.photo4, context);

        holder.photoRibbon.setVisibility(View.GONE);
        String[] photos = null;
        // photo_url holds several URLs separated by ";". For example "a;b" gives {"a","b"}. photos
        // stays null when previews are off or the column is empty, and addTextLink then receives
        // an empty list.
        if (!"".equals(photoMediaUrl) && mImagePreview) {
            photos = photoMediaUrl.split(";");
            // The first URL fills the large photo; an empty first entry, as from ";a", leaves
            // every photo hidden.
            String photoUrl = photos[0];
            if (!"".equals(photoUrl)) {
                // The photo listeners get this row's photo list before loadPhoto runs, since
                // loadPhoto then sets their position and URL.
                PhotoClickListener photoClickListener = (PhotoClickListener) view.getTag(holder.photo.getId());
                photoClickListener.setArguments(photos, screenName, statusId, context);
                PhotoLongClickListener photoLongClickListener = (PhotoLongClickListener) view.getTag(holder.photo
                        .getId() + 1);
                holder.photo.setVisibility(View.VISIBLE);

                // Position 0 makes the click open the first photo of the list.
                loadPhoto(context, photoUrl, holder.photo, photoClickListener, photoLongClickListener, 0);

                loadExtraPhotos(photos, photoUrl, holder, view, context, photoClickListener, photoLongClickListener);
            }
        }

        // The same SpannableString goes to the reply and conversation listeners, which scan it for
        // mentions.
        final SpannableString tweetWithLinks = new SpannableString(GizaHelper.addTextLink(text, context, realUrl,
                photos == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(photos)), screenName,
                statusId));

        holder.text.setVisibility(View.VISIBLE);
        holder.text.setText(tweetWithLinks);

        // The on and off labels get the same number, so flipping the toggle changes no text by
        // itself. CountCheckChangeListener adjusts both labels after a user toggle; it is detached
        // while binding, since setChecked would fire it on a recycled row and shift the count.
        holder.retweet.setOnCheckedChangeListener(null);
        holder.favorite.setOnCheckedChangeListener(null);
        // Both labels get the same count; for example 1234 retweets is formatted as "1,234" before
        // GizaHelper.numberFormat.
        holder.retweet.setTextOn(GizaHelper.numberFormat(new DecimalFormat("#,###").format(retweets)));
        holder.retweet.setTextOff(GizaHelper.numberFormat(new DecimalFormat("#,###").format(retweets)));
        holder.retweet.setChecked(retweeted == 1);

        holder.favorite.setTextOn(GizaHelper.numberFormat(new DecimalFormat("#,###").format(favorites)));
        holder.favorite.setTextOff(GizaHelper.numberFormat(new DecimalFormat("#,###").format(favorites)));
        holder.favorite.setChecked(isFavorite == 1);
        // Attached again only after the checked states match the cursor, so later changes come
        // from the user.
        holder.retweet.setOnCheckedChangeListener(holder.countCheckChangeListener);
        holder.favorite.setOnCheckedChangeListener(holder.countCheckChangeListener);

        // Must run on every normal bind, since the stored listeners still carry the values of the
        // tweet the row showed before.
        setClickListeners(view, holder, statusId, inReplyId, retweetId, userId, retweeted, retweets, isFavorite,
                favorites, screenName, tweetWithLinks, originText, context);
    }

    /**
     * With more than one URL, shows a ribbon of up to four thumbnails; a single URL leaves it
     * hidden. Thumbnail i shows URL i, URLs past the fourth fall outside the switch, and empty
     * entries leave their slot hidden, e.g. "a;;b" fills slots 1 and 3.
     */
    private void loadExtraPhotos(String[] photos, String photoUrl, ViewHolder holder, View view, Context context,
            PhotoClickListener photoClickListener, PhotoLongClickListener photoLongClickListener) {
        if (photos.length > 1) {
            holder.photoRibbon.setVisibility(View.VISIBLE);
            ExtraPhotoClickListener extraPhotoClickListener = (ExtraPhotoClickListener) view.getTag(holder
                    .photoRibbon.getId());
            // Passes the same photo listeners, so choosing a thumbnail also moves the large
            // photo's click and long-click targets.
            extraPhotoClickListener.setArguments(holder.photo, photos, context, holder.photoRibbon, photoClickListener,
                    photoLongClickListener);

            for (int i = 0; i < photos.length; i++) {
                String photo = photos[i];
                if (!"".equals(photo)) {
                    switch (i) {
                        case 0:
                            // Slot 0 repeats the large photo, and the ribbon's left alignment is
                            // set back to the first thumbnail, replacing an alignment an earlier
                            // thumbnail tap may have left on this row.
                            showExtra(photoUrl, holder.photo1, context);
                            moveExtra(holder.photoRibbon, R.id.status_photo_1);
                            break;
                        case 1:
                            showExtra(photo, holder.photo2, context);
                            break;
                        case 2:
                            showExtra(photo, holder.photo3, context);
                            break;
                        case 3:
                            showExtra(photo, holder.photo4, context);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the per-row listeners stored in newView with this tweet's values.
     */
    private void setClickListeners(View view, ViewHolder holder, long statusId, long inReply, long retweetId,
            long userId, int retweeted, int retweets, int isFavorite, int favorites, String screenName, SpannableString
            tweetWithLinks, String originText, Context context) {

        // The title gets the user listener again, replacing a divider listener from an earlier
        // divider bind of this row.
        UserClickListener userClickListener = (UserClickListener) view.getTag(holder.image.getId());
        userClickListener.setUserId(userId);
        holder.title.setOnClickListener(userClickListener);

        // Read only when newView created the long-press listener; otherwise that key holds
        // nothing.
        if (!mAlwaysVisible) {
            final StatusLongClickListener statusLongClickListener = (StatusLongClickListener) view.getTag(holder.text
                    .getId() + holder.text.getId());
            statusLongClickListener.setMenu(holder.menu);
        }

        final ReplyClickListener replyClickListener = (ReplyClickListener) view.getTag(holder.reply.getId());
        replyClickListener.setArguments(statusId, screenName, tweetWithLinks, mLoginScreenName, context);

        final QuoteClickListener quoteClickListener = (QuoteClickListener) view.getTag(holder.quote.getId());
        quoteClickListener.setArguments(statusId, originText, context);

        final ConversationClickListener conversationClickListener = (ConversationClickListener) view.getTag(holder
                .text.getId());
        conversationClickListener.setArguments(statusId, inReply, screenName, tweetWithLinks, mTable, mLoginScreenName,
                context);

        RetweetClickListener retweetClickListener = (RetweetClickListener) view.getTag(holder.retweet.getId());
        // The listener receives the state and count as stored in the cursor row.
        retweetClickListener.setArguments(statusId, retweetId, retweeted, retweets);

        FavoriteClickListener favoriteClickListener = (FavoriteClickListener) view.getTag(holder.favorite.getId());
        favoriteClickListener.setArguments(statusId, isFavorite, favorites);

        ExtraClickListener extraClickListener = (ExtraClickListener) view.getTag(holder.extra.getId());
        extraClickListener.setArguments(statusId, screenName, originText, context, mLoginScreenName);
    }

    /**
     * Load images with Picasso.
     *
     * @param context Need context for Piccaso.
     * @param url     Url of image.
     * @param view    Where the content in.
     */
    private void loadPhoto(Context context, String url, ImageView view, PhotoClickListener photoClickListener,
            PhotoLongClickListener photoLongClickListener, int position) {
        // A placeholder shows until the image arrives and centerCrop fills the view. The click
        // listener is pointed at this position and the long-click listener at this URL, so both
        // act on the picture now shown.
        Picasso.with(context).load(url).tag("picasso_tag").placeholder(R.drawable.place_holder).fit()
                .centerCrop().into(view);

        photoClickListener.setPosition(position);
        photoLongClickListener.setArguments(url, context);
    }

    /**
     * addRule replaces any earlier ALIGN_LEFT anchor, so the ribbon follows the last chosen
     * thumbnail; setLayoutParams applies the change.
     */
    private void moveExtra(View extra, int anchor) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) extra.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_LEFT, anchor);
        extra.setLayoutParams(params);
    }

    /**
     * Records the menu and the long-pressed view so hideLastMenu and the next long press can find
     * them.
     */
    private void showMenu(View menu, View overflow) {
        menu.setVisibility(View.VISIBLE);
        mLastVisibleMenu = menu;
        mLastOverflow = overflow;
    }

    /**
     * Hides the menu opened by the last long press and forgets it and its view; with no menu open
     * it does nothing.
     */
    public void hideLastMenu() {
        if (mLastVisibleMenu != null) {
            mLastVisibleMenu.setVisibility(View.GONE);
            mLastVisibleMenu = null;
        }
        if (mLastOverflow != null) {
            mLastOverflow = null;
        }
    }

    /**
     * Views found once in newView, so binding avoids findViewById; the listeners live in the row's
     * keyed tags, apart from the shared count listener.
     */
    private static class ViewHolder {
        TextView title, subtitle, text, retweeter;
        ImageButton extra;
        View reply, quote;
        ToggleButton retweet, favorite;
        ImageView image, photo, photo1, photo2, photo3, photo4;
        View photoRibbon, menu, progress;
        CompoundButton.OnCheckedChangeListener countCheckChangeListener;
    }

    /**
     * Toggles the row's action menu: a long press on the text view that opened the current menu
     * closes it, and a long press anywhere else closes the current menu and opens this row's.
     */
    private class StatusLongClickListener implements View.OnLongClickListener {

        private View menu;

        public void setMenu(View menu) {
            this.menu = menu;
        }

        @Override
        public boolean onLongClick(View v) {
            // Marks the long press in GizaHelper before the menu changes.
            GizaHelper.setLongClick(true);
            if (mLastOverflow != null && mLastOverflow.equals(v)) {
                hideLastMenu();
            } else {
                hideLastMenu();
                showMenu(menu, v);
            }

            // Returning true consumes the long press.
            return true;
        }
    }

    /**
     * Swaps the large photo to the tapped thumbnail: the view id picks index 0 to 3 of photos,
     * loadPhoto reloads the large view and retargets the photo listeners, and moveExtra aligns the
     * ribbon to that thumbnail.
     */
    private class ExtraPhotoClickListener implements View.OnClickListener {

        private ImageView imageView;
        private String[] photos;
        private Context context;
        private View extra;
        private PhotoClickListener photoClickListener;
        private PhotoLongClickListener photoLongClickListener;

        public void setArguments(ImageView imageView, String[] photos, Context context, View extra,
                PhotoClickListener photoClickListener, PhotoLongClickListener photoLongClickListener) {
            this.imageView = imageView;
            this.photos = photos;
            this.context = context;
            this.extra = extra;
            this.photoClickListener = photoClickListener;
            this.photoLongClickListener = photoLongClickListener;
        }

        @Override
        public void onClick(View v) {
            // Cancels a load still in flight for the large photo first, so an older image cannot
            // replace the one chosen now.
            Picasso.with(context).cancelRequest(imageView);
            switch (v.getId()) {
                case R.id.status_photo_1:
                    showPhoto(photos[0], R.id.status_photo_1, 0);
                    break;
                case R.id.status_photo_2:
                    showPhoto(photos[1], R.id.status_photo_2, 1);
                    break;
                case R.id.status_photo_3:
                    showPhoto(photos[2], R.id.status_photo_3, 2);
                    break;
                case R.id.status_photo_4:
                    showPhoto(photos[3], R.id.status_photo_4, 3);
                    break;
            }
        }

        private void showPhoto(String url, int anchor, int position) {
            // An empty entry changes nothing beyond the cancel above.
            if (!"".equals(url)) {
                loadPhoto(context, url, imageView, photoClickListener, photoLongClickListener, position);
                moveExtra(extra, anchor);
            }
        }
    }

    /**
     * Requests the tweets of a gap by local broadcast, sending the table, the divider id as max_id
     * and the list id, which is 0 outside list_status, and shows the row's spinner meanwhile.
     */
    private class DividerClickListener implements View.OnClickListener {

        private long dividerId;
        private long listId;
        private View progress;

        public void setArguments(long dividerId, long listId, View progress) {
            this.dividerId = dividerId;
            this.progress = progress;
            this.listId = listId;
        }

        @Override
        public void onClick(View v) {
            progress.setVisibility(View.VISIBLE);
            Intent intent = new Intent("com.selsatia.giza.broadcast.load.middle");
            intent.putExtra("updated_table", mTable);
            intent.putExtra("max_id", dividerId);
            intent.putExtra("list_id", listId);
            // A local broadcast reaches only receivers registered with LocalBroadcastManager in
            // this app's process.
            LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
        }
    }

    private class PhotoClickListener implements View.OnClickListener {

        private String[] photos;
        private String screenName;
        private String photoUrl;
        private long id;

        public void setArguments(String[] photos, String screenName, long id, Context context) {
            this.photos = photos;
            // photoUrl starts at the first photo; setPosition moves it to index 0 to photos.length
            // - 1.
            this.photoUrl = photos[0];
            this.screenName = screenName;
            this.id = id;
        }

        public void setPosition(int position) {
            this.photoUrl = photos[position];
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent("com.selsatia.giza.broadcast.open.photo");
            intent.putExtra("photo_url", photoUrl);
            intent.putExtra("tweet_url", ("http://twitter.com/" + screenName.substring(1) + "/status/" + String
                    .valueOf(id) + "/photo/1"));
            // Sent through the adapter's mContext as a normal broadcast, unlike the divider's
            // local one.
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Shows the photo action list; item 0 saves the picture through SavePictureTask, and other
     * items do nothing here.
     */
    private class PhotoLongClickListener implements View.OnLongClickListener {

        private String photoUrl;

        public void setArguments(String photoUrl, Context context) {
            this.photoUrl = photoUrl;
        }

        @Override
        public boolean onLongClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setItems(R.array.long_click_photo_actions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            if (!"".equals(photoUrl)) {
                                SavePictureTask savePictureTask = new SavePictureTask(mContext);
                                // Only the text before any ";" is saved, e.g. "a;b" saves "a".
                                savePictureTask.execute(photoUrl.split(";")[0]);
                            }
                            break;
                    }
                }
            });

            builder.create().show();

            return true;
        }
    }

    private class ConversationClickListener implements View.OnClickListener {

        private long statusId;
        private long replyId;
        private String screenName;
        private SpannableString spannableString;

        public void setArguments(long statusId, long replyId, String screenName, SpannableString spannableString,
                String table, String loginScreenName, Context context) {
            this.statusId = statusId;
            this.replyId = replyId;
            this.screenName = screenName;
            this.spannableString = spannableString;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent("com.selsatia.giza.broadcast.open.tweet.detail");
            intent.putExtra("status_id", statusId);
            intent.putExtra("reply_to_status_id", replyId);
            intent.putExtra("table", mTable);
            intent.putExtra("screen_name", screenName);
            String extraName = "";
            // A mention is "@" followed by ASCII letters, digits or underscores; repeats are kept
            // in the list.
            final Pattern MENTION_PATTERN = Pattern.compile("@([A-Za-z0-9_]+)");
            final Matcher mentionMatcher = MENTION_PATTERN.matcher(spannableString);
            while (mentionMatcher.find()) {
                String mention = mentionMatcher.group();
                if (!mention.equals(mLoginScreenName) && !mention.equals(screenName)) {
                    extraName += mention + " ";
                }
            }
            intent.putExtra("extra_screen_name", extraName);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Starts a compose broadcast whose draft is origin_text wrapped in double quotes, so hello
     * becomes "hello", with this status as reply_to_status_id and an empty origin_text.
     */
    private class QuoteClickListener implements View.OnClickListener {

        private long statusId;
        private String quote;

        public void setArguments(long statusId, String quote, Context context) {
            this.statusId = statusId;
            this.quote = quote;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent("com.selsatia.giza.broadcast.compose");
            intent.putExtra("reply_to_status_id", statusId);
            intent.putExtra("reply_text", ("\"" + quote + "\""));
            intent.putExtra("origin_text", "");
            mContext.sendBroadcast(intent);

        }
    }

    private class ReplyClickListener implements View.OnClickListener {

        private long statusId;
        private SpannableString spannableString;
        private String screenName;

        public void setArguments(long statusId, String screenName, SpannableString spannableString, String loginScreenName,
                Context context) {
            this.statusId = statusId;
            this.screenName = screenName;
            this.spannableString = spannableString;
        }

        @Override
        public void onClick(View v) {
            String mentionName = screenName;
            final Pattern MENTION_PATTERN = Pattern.compile("@([A-Za-z0-9_]+)");
            final Matcher mentionMatcher = MENTION_PATTERN.matcher(spannableString);
            while (mentionMatcher.find()) {
                String mention = mentionMatcher.group();
                if (!mention.equals(mLoginScreenName) && !mention.equals(screenName)) {
                    mentionName = mentionName + " " + mention;
                }
            }

            Intent intent = new Intent("com.selsatia.giza.broadcast.compose");
            intent.putExtra("reply_to_status_id", statusId);
            intent.putExtra("reply_text", (mentionName + " "));
            // The plain text of the linked string is sent, without its spans.
            intent.putExtra("origin_text", spannableString.toString());
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Shows the extra actions: item 0 copies the tweet's web address, item 1 shares origin_text
     * through a chooser, and item 2 deletes the tweet after confirmation, only when the login
     * screen name equals the author's.
     */
    private class ExtraClickListener implements View.OnClickListener {

        private long statusId;
        private String screenName;
        private String quote;

        public void setArguments(long statusId, String screenName, String quote, Context context,
                String loginScreenName) {
            this.statusId = statusId;
            this.screenName = screenName;
            this.quote = quote;
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setItems(R.array.extra_actions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // The address uses the screen name as stored, unlike the photo link,
                            // followed by /status/ and the status id.
                            String url = "https://twitter.com/" + screenName + "/status/" + statusId;
                            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService
                                    (Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Tweet", url);
                            clipboard.setPrimaryClip(clip);
                            GizaHelper.makeToast(R.string.favorite_destroy, mContext, R.drawable.ic_action_copy);
                            break;
                        case 1:
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, quote);
                            sendIntent.setType("text/plain");
                            mContext.startActivity(Intent.createChooser(sendIntent, mContext
                                    .getResources().getText(R.string.share_title)));
                            break;
                        case 2:
                            // The login name is read again from the per-account preferences when
                            // the item is chosen, rather than taken from mLoginScreenName.
                            SharedPreferences sharedPreferences = mContext.getSharedPreferences
                                    ("main_activity" + TwitterRest.getLoginUserToken(mContext), Context.MODE_PRIVATE);
                            String loginScreen = sharedPreferences.getString("screen_name", "");
                            if (loginScreen.equals(screenName)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setMessage(R.string.warn_tweet_delete)
                                        .setPositiveButton(R.string.menu_delete, new DialogInterface
                                                .OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        final DeleteTweetTask deleteTweetTask = new
                                                                DeleteTweetTask(mContext);
                                                        // Runs DeleteTweetTask with the status id, then
                                                        // closes the confirmation.
                                                        deleteTweetTask.execute(statusId);
                                                        dialog.dismiss();
                                                    }
                                                })
                                        .setNegativeButton(R.string.action_cancel, new DialogInterface
                                                .OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();
                            } else {
                                GizaHelper.makeToast(R.string.tweet_delete_not_tweeter, mContext, R
                                        .drawable.ic_action_delete);
                            }
                            // Closes the action list whether or not deletion was offered.
                            dialog.dismiss();
                            break;
                    }
                }
            });
            builder.create().show();
        }
    }

    /**
     * Keeps the shown count in step with a user toggle: parses the off label, adds one on check or
     * subtracts one on uncheck, and writes the result to both labels. Empty labels and labels
     * containing ".", "K", "M" or "B" are left alone, so "1.2K" stays while "7" becomes "8" when
     * checked.
     */
    private class CountCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            ToggleButton toggleButton = (ToggleButton) compoundButton;
            String count = toggleButton.getTextOff().toString();
            if (!"".equals(count) && !count.contains(".") && !count.contains("K") && !count.contains("M") && !count
                    .contains("B")) {
                int number = Integer.valueOf(count);
                if (isChecked) {
                    number++;
                } else {
                    // Unchecking at 0 keeps 0, so the count never goes negative.
                    if (number > 0) {
                        number--;
                    }
                }
                toggleButton.setTextOn(GizaHelper.numberFormat(new DecimalFormat("#,###").format(number)));
                toggleButton.setTextOff(GizaHelper.numberFormat(new DecimalFormat("#,###").format(number)));
            }
        }
    }

}
