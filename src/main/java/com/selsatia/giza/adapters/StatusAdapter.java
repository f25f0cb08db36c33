/*
 * Turns rows of a status cursor into RecyclerView rows of three kinds: status cards, an enlarged
 * reply-origin card when a reply thread is shown, and divider rows marked by a retweeter value of
 * "divider". For each status, onBindViewHolder reads the row's columns and builds linked text into
 * the shared mSpanString. It then clears what the recycled holder still shows and fills the
 * header, photos or a quote card, the action menu and finally the text. The text goes last because
 * link removal edits mSpanString in place first. Each holder creates its click listeners once, and
 * every bind only hands them new arguments. Quote cards are filled from the local "quoted" and
 * "user" tables by a background QuotedTask that the holder keeps.
 */
package com.selsatia.giza.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsatia.giza.R;
import com.selsatia.giza.listener.DividerClickListener;
import com.selsatia.giza.listener.ExtraClickListener;
import com.selsatia.giza.listener.ExtraPhotoClickListener;
import com.selsatia.giza.listener.FavRtCheckedChangeListener;
import com.selsatia.giza.listener.FavoriteClickListener;
import com.selsatia.giza.listener.OverflowClickListener;
import com.selsatia.giza.listener.PhotoClickListener;
import com.selsatia.giza.listener.PhotoLongClickListener;
import com.selsatia.giza.listener.QuoteClickListener;
import com.selsatia.giza.listener.ReplyClickListener;
import com.selsatia.giza.listener.RetweetClickListener;
import com.selsatia.giza.listener.StatusLongClickListener;
import com.selsatia.giza.listener.TweetTextClickListener;
import com.selsatia.giza.listener.UserClickListener;
import com.selsatia.giza.tools.CircleTransformation;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.RoundedTransformation;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;

public class StatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType. The value -1 marks a position the cursor cannot
     * reach, and onCreateViewHolder then falls through to the divider layout.
     */
    private static final int VIEW_TYPE_STATUS = 0;
    private static final int VIEW_TYPE_REPLY_ORIGIN = 2;
    private static final int VIEW_TYPE_DIVIDER = 1;
    private static final int VIEW_TYPE_EXCEPTION = -1;
    /**
     * Markers matched inside links found in the status text: pic.twitter.com anywhere in a link,
     * twitter.com/ only as the link's first 12 characters.
     */
    private static final String PIC_TWITTER = "pic.twitter.com";
    private static final String STATUS_TWITTER = "twitter.com/";

    /**
     * Source table name. It picks the id column, enables list ids for list_status, and is passed
     * to the text and divider listeners.
     */
    private final String mTable;
    private final boolean mAlwaysVisible;
    private final boolean mImagePreview;
    private final boolean mDarkTheme;
    private final boolean mCircularImage;
    private final String mLoginScreenName;
    /**
     * Replaced by changeCursor. A null cursor is allowed, and the list then shows zero rows.
     */
    private Cursor mCursor;
    private Context mContext;
    /**
     * Id of the status a reply thread is centred on. A value above 0 switches getItemViewType to
     * thread mode and the holders to fixed text sizes.
     */
    private long mReplyOriginId;
    private boolean mIsCache = false;
    /**
     * The one status menu currently expanded and the overflow view that opened it, set through the
     * setters below so hideLastMenu can collapse it.
     */
    private View mVisibleMenu;
    /**
     * Status whose title is drawn in blue; it stays 0 until setMarkerId is called.
     */
    private long mMarkerId;
    /**
     * Linked text of the row being bound. It is rebuilt at the start of each bind and edited in
     * place by hideTwitterUrl, so it is only meaningful inside one onBindViewHolder call.
     */
    private SpannableStringBuilder mSpanString;
    private View mClickedOverflow;
    /**
     * Not final: getItemViewType overwrites it in thread mode, and onCreateViewHolder and
     * bindStatusHeader read whatever value the latest call left.
     */
    private boolean mCompact;

    public StatusAdapter(Cursor cursor, String table, Context context, long replyOriginId) {
        this.mCursor = cursor;
        this.mContext = context;
        this.mReplyOriginId = replyOriginId;
        this.mTable = table;
        // The two cache tables key their rows by _id rather than by status_id_alias.
        if ("tweet_cache".equals(mTable) || "favorite_cache".equals(mTable))
            mIsCache = true;
        // Display preferences are read once here, so changing them takes effect only in a new
        // adapter.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mCompact = preferences.getBoolean("compact", false);
        mAlwaysVisible = preferences.getBoolean("always_visible", false);
        mImagePreview = preferences.getBoolean("image_preview", true);
        mDarkTheme = preferences.getBoolean("dark_theme", false);
        mCircularImage = preferences.getBoolean("circular_image", true);
        // The login screen name lives in a per-account preferences file whose name ends with the
        // login token. An empty string is used when none is stored.
        mLoginScreenName = context.getSharedPreferences("main_activity"
                + TwitterRest.getLoginUserToken(context), Context.MODE_PRIVATE).getString("screen_name", "");
    }

    public void setVisibleMenu(View view) {
        mVisibleMenu = view;
    }

    public View getVisibleMenu() {
        return mVisibleMenu;
    }

    public void setClickedOverFlow(View v) {
        mClickedOverflow = v;
    }

    public View getClickedOverflow() {
        return mClickedOverflow;
    }

    /**
     * Collapses the tracked menu and forgets both views. Calling it with nothing open does
     * nothing.
     */
    public void hideLastMenu() {
        if (mVisibleMenu != null) {
            mVisibleMenu.setVisibility(View.GONE);
            mVisibleMenu = null;
        }
        if (mClickedOverflow != null) {
            mClickedOverflow = null;
        }
    }

    /**
     * Swaps the data source and rebinds every row. The previous cursor is not closed here, so
     * whoever owns it must close it.
     */
    public void changeCursor(Cursor cursor) {
        this.mCursor = cursor;
        notifyDataSetChanged();
    }

    public void setMarkerId(long id) {
        this.mMarkerId = id;
    }

    /**
     * RecyclerView asks for a position's view type before creating a holder for it, so in thread
     * mode mCompact here reflects that position. The reply origin always gets the full layout.
     * Every other type, including -1, gets a divider holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_TYPE_STATUS) {
            View view = LayoutInflater.from(mContext).inflate(mCompact ? R.layout.row_status_compact
                    : R.layout.row_status, viewGroup, false);
            holder = new ViewHolder(view, this, mReplyOriginId, viewType, mCompact);
        } else if (viewType == VIEW_TYPE_REPLY_ORIGIN) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_status,
                    viewGroup, false);
            holder = new ViewHolder(view, this, mReplyOriginId, viewType, mCompact);
        } else {
            View view = LayoutInflater.from(mContext).inflate(mCompact ? R.layout.row_divider_compact
                    : R.layout.row_divider, viewGroup, false);
            holder = new DividerViewHolder(view);
        }
        return holder;
    }

    /**
     * Rebinds a recycled holder to cursor position i. A null cursor or an unreachable position
     * leaves the holder untouched. A retweeter of "divider" selects the divider binding; any other
     * value casts the holder to ViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (mCursor != null && mCursor.moveToPosition(i)) {
            String retweeter  = mCursor.getString(mCursor.getColumnIndex("retweeter"));
            long id           = mIsCache ? mCursor.getLong(mCursor.getColumnIndex("_id"))
                    : mCursor.getLong(mCursor.getColumnIndex("status_id_alias"));
            // A list id is read only for list_status; rows from other tables pass 0.
            long listId       = "list_status".equals(mTable) ? mCursor.getLong(mCursor.getColumnIndex("list_id")) : 0;
            long retweetId    = mCursor.getLong(mCursor.getColumnIndex("retweet_id"));
            long replyId      = mCursor.getLong(mCursor.getColumnIndex("reply_to_status_id"));
            long userId       = mCursor.getLong(mCursor.getColumnIndex("user_id"));
            int isFavorite    = mCursor.getInt(mCursor.getColumnIndex("is_favorite"));
            int isRetweeted   = mCursor.getInt(mCursor.getColumnIndex("is_retweeted_by_me"));
            int retweetCount  = mCursor.getInt(mCursor.getColumnIndex("retweet_count"));
            int favoriteCount = mCursor.getInt(mCursor.getColumnIndex("favorite_count"));
            int isRetweet     = mCursor.getInt(mCursor.getColumnIndex("is_retweet"));
            String text       = mCursor.getString(mCursor.getColumnIndex("text"));
            String sName      = mCursor.getString(mCursor.getColumnIndex("screen_name"));
            String qText      = mCursor.getString(mCursor.getColumnIndex("origin_text"));
            String userName   = mCursor.getString(mCursor.getColumnIndex("name"));
            String image      = mCursor.getString(mCursor.getColumnIndex("image"));
            String url        = mCursor.getString(mCursor.getColumnIndex("real_url"));
            // Relative age against the current time, at second resolution in abbreviated form. It
            // is computed at bind time, so it refreshes only when the row is rebound.
            String time       = DateUtils.getRelativeTimeSpanString(mCursor.getLong
                    (mCursor.getColumnIndex("created_at")), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            String mediaUrl   = mCursor.getString(mCursor.getColumnIndex("photo_url"));
            ArrayList<String> photos = getPhotoUrlList(mediaUrl);
            // Built before any helper runs, because bindMenu, hideTwitterUrl and bindStatusText
            // all read this same object.
            mSpanString = GizaHelper.addTextLink(text, mContext, url, photos, sName, id);
            if ("divider".equals(retweeter)) {
                bindDividerHolder(viewHolder, id, listId);
            } else {
                final ViewHolder holder = (ViewHolder) viewHolder;
                bindStatusHeader(holder, id, isRetweet, retweeter, userName, sName, time, image, userId);
                // Recycled holders keep the previous row's images and quote card, so both are
                // cleared before this row is bound, and a quote lookup still running for the
                // previous row is cancelled.
                if (holder.quotedTask != null) {
                    holder.quotedTask.cancel(false);
                }
                clearPhotoViews(holder);
                clearQuotedViews(holder);
                // Photos take precedence. A row with photos never starts a quote lookup, so its
                // quote card stays hidden after the clearing above.
                if (!photos.isEmpty()) {
                    //Load photos
                    bindPhotoViews(holder, photos, sName, id);
                } else if (replyId > 0) {
                    //Load quoted if no photos in status
                    holder.quotedTask = (QuotedTask) new QuotedTask(holder).execute(replyId);
                }
                bindMenu(holder, retweetCount, favoriteCount, isRetweeted, isFavorite, id, sName, qText, retweetId);
                // With previews on, the pic.twitter.com links are removed, because the photos are
                // already shown in their own views.
                if (mImagePreview && !photos.isEmpty()) {
                    hideTwitterUrl(true);
                }
                // The twitter.com/ link is removed only when exactly one row of the quoted table
                // has this reply id. This count runs on the calling thread for every status bind.
                SQLiteDatabase db = GizaHelper.getUserDbInstance(mContext,TwitterRest.getLoginUserToken(mContext));
                long existQuoted  = DatabaseUtils.queryNumEntries(db, "quoted", "_id = ?", new String[]{String.valueOf(replyId)});
                if (existQuoted == 1) {
                    hideTwitterUrl(false);
                }
                // Set last, so the view shows the text after both link removals.
                bindStatusText(holder, id, replyId, sName);
            }
        }
    }

    /**
     * Splits the stored semicolon list; null or empty input yields an empty list. Example:
     * "a.jpg;b.jpg" gives two entries, while "a.jpg;;b.jpg" keeps an empty middle entry, which the
     * photo code skips.
     */
    private ArrayList<String> getPhotoUrlList(String mediaUrl) {
        return mediaUrl != null && !"".equals(mediaUrl) ? new
                ArrayList<>(Arrays.asList(mediaUrl.split(";"))) : new ArrayList<String>();
    }

    /**
     * Hides the quote card and cancels any pending image load into it. It runs before each bind
     * and when a lookup fails.
     */
    private void clearQuotedViews(ViewHolder holder) {
        hideImageView(holder.quotedImage);
        holder.quotedLayout.setVisibility(View.GONE);
    }

    /**
     * Example: a retweetCount of 12345 is formatted as "12,345" before GizaHelper.numberFormat.
     * The same label is set for both toggle states, so it does not change when the toggle is
     * checked.
     */
    private void bindMenu(ViewHolder holder, int retweetCount, int favoriteCount, int isRetweeted,
                          int isFavorite, long id, String sName, String qText, long retweetId) {
        //Bind retweet, favorite
        holder.retweet.setTextOn(GizaHelper.numberFormat(new DecimalFormat("#,###").format(retweetCount)));
        holder.retweet.setTextOff(GizaHelper.numberFormat(new DecimalFormat("#,###").format(retweetCount)));
        // The count listener is detached while binding: setChecked would fire it whenever the
        // recycled state differs from this row's, and shift the count just set.
        holder.retweet.setOnCheckedChangeListener(null);
        holder.favorite.setOnCheckedChangeListener(null);
        if (isRetweeted == 1) {
            holder.retweet.setChecked(true);
        } else {
            holder.retweet.setChecked(false);
        }

        holder.favorite.setTextOn(GizaHelper.numberFormat(new DecimalFormat("#,###").format(favoriteCount)));
        holder.favorite.setTextOff(GizaHelper.numberFormat(new DecimalFormat("#,###").format(favoriteCount)));
        if (isFavorite == 1) {
            holder.favorite.setChecked(true);
        } else {
            holder.favorite.setChecked(false);
        }
        // Reattached only after both toggles show this row's state, so user taps fire it but
        // binding does not.
        holder.retweet.setOnCheckedChangeListener(holder.favRtCheckedChangeListener);
        holder.favorite.setOnCheckedChangeListener(holder.favRtCheckedChangeListener);

        // When the menu is not always visible, it starts collapsed with the overflow button shown.
        // The long-click and overflow listeners get this row's menu so they can expand it; these
        // listeners exist only in holders created with always_visible off.
        if (!mAlwaysVisible) {
            holder.statusLongClickListener.setMenu(holder.menu);
            holder.overflowClickListener.setMenu(holder.menu);
            holder.overflow.setVisibility(View.VISIBLE);
            holder.menu.setVisibility(View.GONE);
        } else {
            holder.menu.setVisibility(View.VISIBLE);
        }
        // Every action listener is re-armed with this row's ids and counts, because a holder's
        // listeners serve every row it has shown.
        holder.replyClickListener.setArguments(id, sName, mSpanString, mLoginScreenName, mContext);
        holder.quoteClickListener.setArguments(sName, id, qText, mContext);
        holder.retweetClickListener.setArguments(id, retweetId, isRetweeted, retweetCount);
        holder.favoriteClickListener.setArguments(id, isFavorite, favoriteCount);
        holder.extraClickListener.setArguments(id, sName, qText, mContext, mLoginScreenName);
    }

    /**
     * Hides all five photo views, cancelling their pending loads, and also hides the ribbon and
     * the gif mark.
     */
    private void clearPhotoViews(ViewHolder holder) {
        hideImageView(holder.photo);
        hideImageView(holder.photo1);
        hideImageView(holder.photo2);
        hideImageView(holder.photo3);
        hideImageView(holder.photo4);
        holder.photoRibbon.setVisibility(View.GONE);
        holder.gifMark.setVisibility(View.GONE);
    }

    /**
     * Does nothing with previews off. A first entry containing .mp4 is treated as a video: the
     * second entry becomes the thumbnail and the gif mark shows. Otherwise the first entry is the
     * main photo and later entries fill the ribbon.
     */
    private void bindPhotoViews(ViewHolder holder, ArrayList<String> photos, String sName, long id) {
        if (mImagePreview) {
            String photo = photos.get(0);
            PhotoClickListener photoClickListener = holder.photoClickListener;
            photoClickListener.setArguments(photos, sName, id);
            PhotoLongClickListener photoLongClickListener = holder.photoLongClickListener;
            if (photo.contains(".mp4")) {
                holder.photo.setVisibility(View.VISIBLE);
                loadPhoto(photos.get(1), holder.photo, photoClickListener, photoLongClickListener, 1);
                // Runs after loadPhoto, which pointed the long-click listener at the thumbnail, so
                // a long press acts on the video URL instead.
                photoLongClickListener.setArguments(photo, mContext);
                holder.gifMark.setVisibility(View.VISIBLE);
            } else if (!"".equals(photo)){
                holder.photo.setVisibility(View.VISIBLE);
                loadPhoto(photo, holder.photo, photoClickListener, photoLongClickListener, 0);
                loadExtraPhotos(photos, photo, holder, photoClickListener, photoLongClickListener);
            }
        }
    }

    private void hideTwitterUrl(boolean isPic) {
        // Remove matching twitter links from the status text
        Matcher matcher = Patterns.WEB_URL.matcher(mSpanString);
        while (matcher.find()) {
            int matchStart = matcher.start();
            int matchEnd = matcher.end();

            if (matchStart < matchEnd && matchEnd <= mSpanString.length()) {
                String url = matcher.group();
                //Hide pic.twitter link if exists photos
                if (isPic && url.contains(PIC_TWITTER)) {
                    mSpanString.delete(matchStart, matchEnd);
                }
                //Hide twitter.com/ link if exists quoted
                else if (!isPic && url.length() >= 12
                        && url.substring(0, 12).equals(STATUS_TWITTER)) {
                    mSpanString.delete(matchStart, matchEnd);
                }
            }
        }
    }

    /**
     * Loads into the given view with a placeholder, then points the click listener at the given
     * index and the long-click listener at this URL. Every request carries the shared
     * "picasso_tag", so Picasso can pause or cancel them together by tag.
     */
    public void loadPhoto(String photo, ImageView view, PhotoClickListener photoClickListener,
                          PhotoLongClickListener photoLongClickListener, int index) {
        Picasso.with(mContext).load(photo)
                .tag("picasso_tag")
                .placeholder(R.drawable.place_holder)
                .fit()
                .centerCrop()
                .into(view);
        photoClickListener.setPosition(index);
        photoLongClickListener.setArguments(photo, mContext);
    }

    /**
     * Runs only for two or more photos. Indices 0 to 3 go to photo1 through photo4, later indices
     * are ignored and empty entries are skipped. Example: three photos show photo1 to photo3, and
     * photo4 stays hidden from clearPhotoViews. Index 0 also aligns the ribbon's left edge with
     * photo1.
     */
    private void loadExtraPhotos(
            ArrayList<String> photos, String mainPhoto, ViewHolder holder,
            PhotoClickListener photoClickListener, PhotoLongClickListener photoLongClickListener) {
        if (photos.size() > 1) {
            int size = photos.size();
            holder.photoRibbon.setVisibility(View.VISIBLE);
            holder.extraPhotoClickListener.setArguments(
                    holder.photo, photos, mContext, holder.photoRibbon, photoClickListener, photoLongClickListener);
            for (int i = 0; i < size; i++) {
                String photo = photos.get(i);
                if (!"".equals(photo)) {
                    switch (i) {
                        case 0:
                            showExtra(mainPhoto, holder.photo1);
                            moveExtra(holder.photoRibbon, R.id.status_photo_1);
                            break;
                        case 1:
                            showExtra(photo, holder.photo2);
                            break;

                        case 2:
                            showExtra(photo, holder.photo3);
                            break;

                        case 3:
                            showExtra(photo, holder.photo4);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Adds an align-left rule toward the given view id. The view's parent must be a
     * RelativeLayout, or the cast throws.
     */
    public void moveExtra(View view, int left) {
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, left);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Shows a thumbnail without a placeholder. Its tap handling comes from the extra-photo
     * listener attached in initMedia.
     */
    public void showExtra(String photo, ImageView view) {
        view.setVisibility(View.VISIBLE);
        Picasso.with(mContext).load(photo)
                .tag("picasso_tag")
                .fit()
                .centerCrop()
                .into(view);
    }

    /**
     * Cancels a pending load first, so a late result cannot land in a view that now belongs to
     * another row.
     */
    public void hideImageView(ImageView view) {
        Picasso.with(mContext).cancelRequest(view);
        view.setImageDrawable(null);
        view.setVisibility(View.GONE);
    }

    /**
     * The text listener receives the same edited mSpanString that the view shows, along with the
     * table and the thread origin.
     */
    private void bindStatusText(ViewHolder holder, long id, long replyId, String sName) {
        holder.text.setVisibility(View.VISIBLE);
        holder.text.setText(mSpanString);
        holder.textClickListener.setArguments(
                id, replyId, sName, mSpanString, mTable, mLoginScreenName, mContext, mReplyOriginId);
    }

    /**
     * Retweets show the retweeter in the tag line. When GizaHelper.isM() is true, the two-argument
     * getColor with a null theme is used; otherwise the one-argument form is used. Both pick the
     * same colour resource.
     */
    private void bindStatusHeader(ViewHolder holder, long id, int isRetweet,
                                  String retweeter, String userName, String sName, String time, String image, long userId) {
        if (isRetweet == 1) {
            holder.tag.setVisibility(View.VISIBLE);
            holder.tag.setText(retweeter);
        } else {
            holder.tag.setVisibility(View.GONE);
        }
        //Highlight the title of the marker status
        if (id == mMarkerId) {
            if (GizaHelper.isM()) {
                holder.title.setTextColor(mContext.getResources()
                        .getColor(R.color.text_blue, null));
            } else {
                holder.title.setTextColor(mContext.getResources().getColor(R.color.text_blue));
            }

        } else {
            if (GizaHelper.isM()) {
                holder.title.setTextColor(mContext.getResources().getColor(
                        mDarkTheme ? R.color.text_title_dark : R.color.text_dark, null));
            } else {
                holder.title.setTextColor(mContext.getResources().getColor(
                        mDarkTheme ? R.color.text_title_dark : R.color.text_dark));
            }
        }
        holder.title.setText(userName);
        // Compact rows have a separate screen-name view, so their subtitle holds only the time.
        // Full rows combine the two: for screen name alice, the subtitle is "alice - " followed by
        // the time.
        if (mCompact) {
            //For screen name
            if (holder.screenName != null) {
                holder.screenName.setText(sName);
            }
            //For subtitle (time)
            holder.subtitle.setText(time);
        } else {
            holder.subtitle.setText(sName + " - " + time);
        }
        // Same reason applies to the avatar. An empty image string skips the load and clears it.
        Picasso.with(mContext).cancelRequest(holder.image);
        if (!"".equals(image)) {
            Picasso.with(mContext).load(image)
                    .tag("picasso_tag")
                    .fit()
                    .transform(mCircularImage ? new CircleTransformation() : new RoundedTransformation())
                    .into(holder.image);
        } else {
            holder.image.setImageDrawable(null);
        }
        holder.userClickListener.setUserId(userId);
    }

    /**
     * Hides any progress left from the holder's previous row. It then gives the divider listener
     * the row id, the list id, the progress view and the table.
     */
    private void bindDividerHolder(
            RecyclerView.ViewHolder viewHolder, long id, long listId) {
        final DividerViewHolder holder = (DividerViewHolder) viewHolder;
        DividerClickListener listener = holder.dividerClickListener;
        final View progress = holder.progress;
        progress.setVisibility(View.GONE);
        if (listener != null) {
            listener.setArguments(
                    id, listId, progress, mTable);
        }
    }

    /**
     * Zero for a null cursor; otherwise one row per cursor row, dividers included.
     */
    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Moves the cursor to decide the type. In thread mode the origin row becomes a reply-origin
     * card and every other row a status, and mCompact is set as a side effect: false for the
     * origin, true for the rest. Divider rows are recognised only outside thread mode. The method
     * returns -1 for a null cursor or an unreachable position.
     */
    @Override
    public int getItemViewType(int position) {
        if (mCursor != null && mCursor.moveToPosition(position)) {
            int viewType;
            if (mReplyOriginId > 0) {
                long id = mCursor.getLong(mCursor.getColumnIndex("status_id_alias"));
                boolean isReplyOrigin = id == mReplyOriginId;
                if (isReplyOrigin) {
                    viewType = VIEW_TYPE_REPLY_ORIGIN;
                    mCompact = false;
                } else {
                    viewType = VIEW_TYPE_STATUS;
                    mCompact = true;
                }
            } else {
                String divider = mCursor.getString(mCursor.getColumnIndex("retweeter"));
                boolean isDivider = "divider".equals(divider);
                if (isDivider) {
                    viewType = VIEW_TYPE_DIVIDER;
                } else {
                    viewType = VIEW_TYPE_STATUS;
                }
            }
            return viewType;
        }
        return VIEW_TYPE_EXCEPTION;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    //Reusable holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View parent;
        ImageView image;

        TextView title;
        TextView subtitle;
        TextView tag;
        TextView screenName;
        TextView text;
        TextView quotedName;
        TextView quotedText;

        ImageView photo;
        ImageView quotedImage;
        ImageView photo1;
        ImageView photo2;
        ImageView photo3;
        ImageView photo4;

        View quote;
        ToggleButton retweet;
        ToggleButton favorite;
        View reply;
        ImageButton extra;
        View menu;
        View overflow;

        View photoRibbon;
        View quotedLayout;

        View gifMark;

        UserClickListener userClickListener;
        TweetTextClickListener textClickListener;
        PhotoClickListener photoClickListener;
        PhotoLongClickListener photoLongClickListener;
        ExtraClickListener extraClickListener;
        ReplyClickListener replyClickListener;
        QuoteClickListener quoteClickListener;
        RetweetClickListener retweetClickListener;
        FavoriteClickListener favoriteClickListener;
        FavRtCheckedChangeListener favRtCheckedChangeListener;
        OverflowClickListener overflowClickListener;
        StatusLongClickListener statusLongClickListener;
        ExtraPhotoClickListener extraPhotoClickListener;
        TweetTextClickListener quotedClickListener;
        /**
         * Lookup started by the latest bind, kept so the next bind can cancel it.
         */
        QuotedTask quotedTask;

        /**
         * Thread origin and view type are fixed at creation. They choose the text size and whether
         * the quote card is clickable.
         */
        private long replyOriginId;
        private int viewType;

        /**
         * Reads its own preferences rather than the adapter's fields. initListeners must run
         * first, because the other init steps attach the listener fields it creates and would
         * otherwise attach null.
         */
        public ViewHolder(View view, StatusAdapter adapter,
                          long replyOriginId, int viewType, boolean compact) {
            super(view);
            this.replyOriginId = replyOriginId;
            this.viewType = viewType;
            parent = view.findViewById(R.id.status_parent);
            Context context = view.getContext();
            int fontSize = GizaHelper.getFontSize(context);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            boolean alwaysVisible = settings.getBoolean("always_visible", false);
            boolean lightFont = settings.getBoolean("light_font", true);
            initListeners(context, alwaysVisible, adapter);
            initHeader(view, compact, alwaysVisible);
            initText(view, fontSize, lightFont, alwaysVisible);
            initMedia(view);
            initMenu(view, alwaysVisible);
            initQuoted(view);
        }

        private void initQuoted(View view) {
            quotedLayout = view.findViewById(R.id.quoted_status);
            quotedImage  = (ImageView) view.findViewById(R.id.quoted_image);
            quotedName   = (TextView) view.findViewById(R.id.quoted_name);
            quotedText   = (TextView) view.findViewById(R.id.quoted_text);
            quotedClickListener = new TweetTextClickListener();
            // The quote card is clickable only outside a reply thread.
            if (replyOriginId == 0) {
                quotedLayout.setOnClickListener(quotedClickListener);
            }
        }

        private void initMenu(View view, boolean alwaysVisible) {
            menu          = view.findViewById(R.id.status_menu);
            reply         = view.findViewById(R.id.status_reply);
            reply.setOnClickListener(replyClickListener);
            quote         = view.findViewById(R.id.status_quote);
            quote.setOnClickListener(quoteClickListener);
            retweet       = (ToggleButton) view.findViewById(R.id.status_retweet);
            retweet.setOnClickListener(retweetClickListener);
            retweet.setOnCheckedChangeListener(favRtCheckedChangeListener);
            View tag = view.findViewById(R.id.status_retweet_tag);
            // Tapping the retweet label clicks the toggle itself, so the toggle flips and runs the
            // same click listener.
            tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retweet.performClick();
                }
            });
            favorite      = (ToggleButton) view.findViewById(R.id.status_favorite);
            favorite.setOnClickListener(favoriteClickListener);
            favorite.setOnCheckedChangeListener(favRtCheckedChangeListener);
            tag = view.findViewById(R.id.status_favorite_tag);
            tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    favorite.performClick();
                }
            });
            extra         = (ImageButton)view.findViewById(R.id.status_extra_menu);
            extra.setOnClickListener(extraClickListener);
            overflow      = view.findViewById(R.id.status_overflow);
            // overflowClickListener exists only when always_visible is off, so it is attached only
            // then.
            if (!alwaysVisible)
                overflow.setOnClickListener(overflowClickListener);
        }

        private void initMedia(View view) {
            photo = (ImageView) view.findViewById(R.id.status_photo);
            photo.setOnClickListener(photoClickListener);
            photo.setOnLongClickListener(photoLongClickListener);
            photo1 = (ImageView) view.findViewById(R.id.status_photo_1);
            photo1.setOnClickListener(extraPhotoClickListener);
            photo2 = (ImageView) view.findViewById(R.id.status_photo_2);
            photo2.setOnClickListener(extraPhotoClickListener);
            photo3 = (ImageView) view.findViewById(R.id.status_photo_3);
            photo3.setOnClickListener(extraPhotoClickListener);
            photo4 = (ImageView) view.findViewById(R.id.status_photo_4);
            photo4.setOnClickListener(extraPhotoClickListener);
            photoRibbon = view.findViewById(R.id.status_photo_ribbon);
            gifMark = view.findViewById(R.id.gif_mark);
        }

        private void initText(View view, int fontSize, boolean lightFont, boolean alwaysVisible) {
            text = (TextView) view.findViewById(R.id.status_text);
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setOnClickListener(textClickListener);
            // Inside a thread, the sizes are fixed: 19sp for the origin and 13sp for the other
            // replies. Elsewhere the user's font size applies.
            if (replyOriginId > 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        viewType == VIEW_TYPE_REPLY_ORIGIN ? 19 : 13);
            } else {
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            }
            text.setTypeface(lightFont ? Typeface.create("sans-serif-light",Typeface.NORMAL) :
                    Typeface.create("sans-serif", Typeface.NORMAL));
            if (!alwaysVisible)
                text.setOnLongClickListener(statusLongClickListener);
        }

        private void initHeader(View view, boolean compact, boolean alwaysVisible) {
            tag = (TextView) view.findViewById(R.id.status_tag);
            image = (ImageView) view.findViewById(R.id.status_image);
            if (compact) {
                screenName = (TextView) view.findViewById(R.id.status_screen_name);
                screenName.setOnClickListener(userClickListener);
            }
            // In compact rows with a collapsible menu, tapping the avatar opens the menu.
            // Otherwise it acts like the title and the subtitle.
            if (compact && !alwaysVisible)
                image.setOnClickListener(overflowClickListener);
            else
                image.setOnClickListener(userClickListener);
            title = (TextView) view.findViewById(R.id.status_title);
            title.setOnClickListener(userClickListener);
            subtitle = (TextView) view.findViewById(R.id.status_subtitle);
            subtitle.setOnClickListener(userClickListener);
        }

        private void initListeners(Context context, boolean alwaysVisible, StatusAdapter adapter) {
            userClickListener = new UserClickListener();
            textClickListener = new TweetTextClickListener();
            photoClickListener = new PhotoClickListener();
            photoLongClickListener = new PhotoLongClickListener();
            extraClickListener = new ExtraClickListener();
            replyClickListener = new ReplyClickListener();
            quoteClickListener = new QuoteClickListener();
            retweetClickListener = new RetweetClickListener(context, 0);
            favRtCheckedChangeListener = new FavRtCheckedChangeListener();
            favoriteClickListener = new FavoriteClickListener(context, 0);
            extraPhotoClickListener = new ExtraPhotoClickListener();
            // These two take the adapter and are built only when the menu is collapsible; they
            // stay null otherwise.
            if (!alwaysVisible) {
                statusLongClickListener = new StatusLongClickListener(adapter);
                overflowClickListener = new OverflowClickListener(adapter);
            }
        }
    }

    public static class DividerViewHolder extends RecyclerView.ViewHolder {
        View divider;
        View progress;
        DividerClickListener dividerClickListener;

        /**
         * One divider listener per holder, re-armed by bindDividerHolder on every bind.
         */
        public DividerViewHolder(View view) {
            super(view);
            dividerClickListener = new DividerClickListener();
            divider = view.findViewById(R.id.status_divider);
            divider.setOnClickListener(dividerClickListener);
            progress = view.findViewById(R.id.status_divider_progress);
        }
    }

    /**
     * Reads a quote by id from the user database off the main thread. Fields filled in
     * doInBackground are read in onPostExecute, which AsyncTask runs on the main thread
     * afterwards.
     */
    private class QuotedTask extends AsyncTask<Long, Void, Boolean> {
        String quotedImageUrl;
        String quotedText;
        String screenName;
        String quotedName;
        long replyId;
        long quotedId;
        ViewHolder viewHolder;

        public QuotedTask(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            // The replyId read below is the quoted status's own reply target. It is later handed
            // to the quote card's click listener.
            quotedId = params[0];
            SQLiteDatabase db = GizaHelper.getUserDbInstance(mContext,TwitterRest.getLoginUserToken(mContext));
            Cursor quoted = db.query("quoted", new String[]{"text","photo_url","user_id",
                    "reply_to_status_id"} ,"_id = ? ", new String[]{String.valueOf(quotedId)}, null, null, null);
            boolean success = false;
            // With no matching row, success stays false and only this cursor is closed. Only the
            // first photo becomes the card image, and a missing user row leaves the name and
            // screen name null.
            if (quoted.moveToFirst()) {
                replyId = quoted.getLong(quoted.getColumnIndex("reply_to_status_id"));
                String photoUrl = quoted.getString(quoted.getColumnIndex("photo_url"));
                ArrayList<String> photoUrlList = getPhotoUrlList(photoUrl);
                if (!photoUrlList.isEmpty()) {
                    quotedImageUrl = photoUrlList.get(0);
                }
                quotedText = quoted.getString(quoted.getColumnIndex("text"));
                long userId = quoted.getLong(quoted.getColumnIndex("user_id"));
                Cursor user = db.query("user",new String[]{"name","screen_name"},
                        "_id = ? ",new String[]{String.valueOf(userId)},null,null,null);
                if (user.moveToFirst()) {
                    quotedName = user.getString(user.getColumnIndex("name"));
                    screenName = user.getString(user.getColumnIndex("screen_name"));
                }
                quoted.close();
                user.close();
                success = true;
            } else {
                quoted.close();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A failed lookup clears the card, so a recycled holder does not keep the previous
            // row's quote. A task cancelled by a rebind never gets here.
            if (!isCancelled() && success) {
                if (quotedImageUrl != null && !"".equals(quotedImageUrl)) {
                    viewHolder.quotedImage.setVisibility(View.VISIBLE);
                    Picasso.with(mContext).load(quotedImageUrl)
                            .tag("picasso_tag")
                            .placeholder(R.drawable.place_holder)
                            .fit()
                            .centerCrop()
                            .into(viewHolder.quotedImage);
                }
                viewHolder.quotedName.setText(quotedName);
                viewHolder.quotedText.setText(quotedText);
                // The card's listener gets the quoted id with the table "quoted" and a thread
                // origin of 0.
                viewHolder.quotedClickListener.setArguments(quotedId, replyId, screenName,
                        new SpannableStringBuilder(quotedText), "quoted", mLoginScreenName, mContext, 0);
                viewHolder.quotedLayout.setVisibility(View.VISIBLE);
            } else {
                clearQuotedViews(viewHolder);
            }
        }
    }
}
