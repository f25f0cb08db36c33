/*
 * Binds a cursor of the user's own tweets into RecyclerView rows with linked text, avatar,
 * relative time, first attached photo and a retweet count. The count is compared with a value
 * stored under the status id in a preferences file named from "shared_stream" plus the login
 * token. When the count has grown past that value, the row shows it as "stored+increase". Tapping
 * the count or the retweet tab sends a local broadcast carrying the status id, but only when the
 * bound count is above zero. Each holder owns a single RetweetClickListener whose arguments are
 * replaced on every bind.
 */
package com.selsatia.giza.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatia.giza.R;
import com.selsatia.giza.tools.CircleTransformation;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.RoundedTransformation;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * The adapter is typed on the base RecyclerView.ViewHolder, so onBindViewHolder casts to this
 * class's own ViewHolder.
 */
public class RetweetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final boolean mCircularImage;
    private final boolean mCompact;
    private Cursor mCursor;
    private Context mContext;

    /**
     * Initialize the constructor
     * @param cursor  the content provider cursor
     * @param context the context instance
     */
    public RetweetAdapter(final Cursor cursor, final Context context) {
        mCursor = cursor;
        mContext = context;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mCompact = sp.getBoolean("compact", false);
        // Fixed at construction: "compact" defaults to false and "circular_image" to true.
        mCircularImage = sp.getBoolean("circular_image", true);
    }

    /**
     * Change the cursor
     * @param cursor the content provider cursor
     */
    public void changeCursor(final Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup,
                                                      final int i) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        int resId = mCompact ? R.layout.row_my_tweet_compact : R.layout.row_my_tweet;
        View view = inflater.inflate(resId, viewGroup, false);

        // Only this class's ViewHolder is ever created, which is what makes the cast in
        // onBindViewHolder hold.
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder,
                                 final int i) {
        // Skips the bind when there is no cursor or the position is outside it.
        if (mCursor == null || !mCursor.moveToPosition(i)) {
            return;
        }

        ViewHolder holder = (ViewHolder) viewHolder;

        // "status_id_alias" serves as the id for link building, as the preference key and as the
        // broadcast extra.
        long statusId = mCursor.getLong(mCursor.getColumnIndex("status_id_alias"));
        long createdAt = mCursor.getLong(mCursor.getColumnIndex("created_at"));
        int retweet = mCursor.getInt(mCursor.getColumnIndex("retweet_count"));

        String image = mCursor.getString(mCursor.getColumnIndex("image"));
        String name = mCursor.getString(mCursor.getColumnIndex("name"));
        String screenName = mCursor.getString(mCursor.getColumnIndex("screen_name"));

        // Add the text link
        String text = mCursor.getString(mCursor.getColumnIndex("text"));
        String photoUrl = mCursor.getString(mCursor.getColumnIndex("photo_url"));
        String realUrl = mCursor.getString(mCursor.getColumnIndex("real_url"));

        // The tweet text, real URL, an empty new list, the screen name and the status id go to
        // GizaHelper.addTextLink, and the returned spannable is displayed. The spans respond to
        // taps only because the holder sets LinkMovementMethod on the text view.
        SpannableStringBuilder span = GizaHelper.addTextLink(text,
                                                             mContext,
                                                             realUrl,
                                                             new ArrayList<>(),
                                                             screenName,
                                                             statusId);

        // Cancels any avatar load still pending for this recycled holder before starting the new
        // one.
        Picasso.with(mContext).cancelRequest(holder.image);
        if (!"".equals(image)) {

            // The order of fit, transform and tag in the builder does not matter; all are applied
            // when into() runs.
            RequestCreator creator = Picasso.with(mContext).
                                             load(image).
                                             fit().
                                             transform(mCircularImage
                                                       ? new CircleTransformation()
                                                       : new RoundedTransformation()).
                                             tag("picasso_tag");
            creator.into(holder.image);
        }

        holder.title.setText(name);

        // createdAt is compared with the current time in milliseconds and shown as an abbreviated
        // relative span with second resolution.
        CharSequence time = DateUtils.getRelativeTimeSpanString(createdAt, System.currentTimeMillis(),
                                                                DateUtils.SECOND_IN_MILLIS,
                                                                DateUtils.FORMAT_ABBREV_RELATIVE);
        holder.subTitle.setText(time.toString());

        if (!mCompact) {
            // In the full layout the subtitle becomes the screen name, then " - ", then the
            // relative time that was just set, read back from the view.
            holder.subTitle.setText(screenName + " - " + holder.subTitle.getText());
        }

        holder.text.setText(span);

        // "#,###" groups thousands using the default locale's symbols; with comma grouping, 12345
        // becomes "12,345" before GizaHelper.numberFormat reshapes it.
        NumberFormat formatter = new DecimalFormat("#,###");
        String retweetFormat = formatter.format(retweet);
        retweetFormat = GizaHelper.numberFormat(retweetFormat);

        // Check for shared stream retweets
        SharedPreferences sp = mContext.getSharedPreferences("shared_stream" + TwitterRest.getLoginUserToken
                                                                                                 (mContext),
                                                             Context.MODE_PRIVATE);
        // The key is the status id as a decimal string, so each tweet has at most one stored entry
        // per account file.
        if (sp.contains(String.valueOf(statusId))) {
            String format = sp.getString(String.valueOf(statusId), "");

            // The stored value is split on "-". Only a value with exactly two parts is used, and
            // only the first part is read, as the earlier count; Integer.valueOf throws
            // NumberFormatException if that part is not an integer.
            String[] tokens = format.split("-");

            if (tokens.length == 2) {
                int lastRetweet = Integer.valueOf(tokens[0]);

                // Example: stored "40-x" and a current count of 55 give lastRetweet 40 and
                // increase 15, shown as "40+15" after both parts pass numberFormat. A stored 0, or
                // a current count of 40 or less, keeps the plain count.
                if (lastRetweet > 0 && retweet > lastRetweet) {
                    String retweetCompute = formatter.format(retweet - lastRetweet);
                    retweetCompute = GizaHelper.numberFormat(retweetCompute);

                    retweetFormat = GizaHelper.numberFormat(formatter.format(lastRetweet)) + "+" + retweetCompute;
                }
            }

        }
        holder.retweet.setText(retweetFormat);

        // Cancels any photo load still pending for this recycled holder, whichever branch follows.
        Picasso.with(mContext).cancelRequest(holder.photo);

        // Only show the photo when the media is not a video
        if (!"".equals(photoUrl) &&
                    !photoUrl.contains(".mp4")) {

            // Any URL that is not empty and does not contain ".mp4" shows the photo view.
            holder.photo.setVisibility(View.VISIBLE);

            // The column can hold several URLs separated by ";", and only the first is loaded. The
            // placeholder shows until the image arrives, and centerCrop fills the fitted bounds.
            Picasso.with(mContext).
                            load(photoUrl.split(";")[0]).
                            placeholder(R.drawable.place_holder).
                            tag("picasso_tag").
                            fit().
                            centerCrop().
                            into(holder.photo);

        } else {
            // The drawable is cleared as well as hidden, so a recycled holder cannot reveal the
            // previous row's photo later.
            holder.photo.setImageDrawable(null);
            holder.photo.setVisibility(View.GONE);
        }

        // Stores this row's id and count in the holder's listener; a count of 0 makes its clicks
        // do nothing.
        holder.retweetClickListener.setArguments(statusId, retweet);
    }

    @Override
    public int getItemCount() {
        // One row per cursor row, and zero while the cursor is null.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View parent;
        ImageView photo;
        ImageView image;
        TextView title;
        TextView subTitle;
        TextView text;
        TextView retweet;

        RetweetClickListener retweetClickListener;

        /**
         * Initialize the constructor
         * @param itemView the view instance
         */
        public ViewHolder(final View itemView) {
            super(itemView);
            parent = itemView.findViewById(R.id.status_parent);

            Context context = itemView.getContext();

            // Font size and the light-font choice are read once per holder, so a changed setting
            // reaches only newly created rows.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int fontSize = GizaHelper.getFontSize(context);
            boolean lightFont = sp.getBoolean("light_font", true);

            retweet = (TextView) itemView.findViewById(R.id.retweet_count);
            image = (ImageView) itemView.findViewById(R.id.status_image);
            title = (TextView) itemView.findViewById(R.id.status_title);
            subTitle = (TextView) itemView.findViewById(R.id.status_subtitle);
            photo = (ImageView) itemView.findViewById(R.id.status_photo);

            text = (TextView) itemView.findViewById(R.id.status_text);
            // Needed for the clickable spans from addTextLink to receive taps.
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            text.setTypeface(lightFont ? Typeface.create("sans-serif-light", Typeface.NORMAL)
                                       : Typeface.create("sans-serif", Typeface.NORMAL));

            retweetClickListener = new RetweetClickListener();
            // The count text and the retweet tab share one listener, so both open the same status.
            retweet.setOnClickListener(retweetClickListener);
            itemView.findViewById(R.id.retweet_tab).setOnClickListener(retweetClickListener);
        }
    }

    /**
     * Holds the status id and retweet count from the most recent bind of its holder.
     */
    private static class RetweetClickListener implements View.OnClickListener {
        private int count;
        private long statusId;

        /**
         * Set the arguments
         * @param statusId the status id
         * @param count    the retweet count
         */
        public void setArguments(final long statusId, final int count) {
            this.statusId = statusId;
            this.count = count;
        }

        @Override
        public void onClick(final View view) {
            // A count of zero or less sends nothing. Otherwise the action string and "status_id"
            // extra go out through LocalBroadcastManager, so only receivers registered in this
            // app's process get them.
            if (count > 0) {
                Intent intent = new Intent("com.selsatia.giza.broadcast.open.retweeter");
                intent.putExtra("status_id", statusId);
                LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
            }
        }
    }
}
