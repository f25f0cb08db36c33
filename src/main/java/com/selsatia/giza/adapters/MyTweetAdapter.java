/*
 * Turns cursor rows of tweets into list rows. newView inflates the compact or full layout, fills a
 * ViewHolder and gives the row one click listener. bindView reads the cursor columns and loads the
 * avatar and the first photo with Picasso. It also resets that listener's arguments, so tapping
 * the tweet text broadcasts an open-retweeter intent carrying that row's data. Font size, compact
 * mode and light font are read once in the constructor, so a changed setting takes effect only
 * when a new adapter is built.
 */
package com.selsatia.giza.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatia.giza.R;
import com.selsatia.giza.tools.CircleTransformation;
import com.selsatia.giza.tools.GizaHelper;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

public class MyTweetAdapter extends CursorAdapter {

    /**
     * Holds the row's child views so bindView can reach them through the row tag instead of
     * looking each one up on every rebind.
     */
    private static class ViewHolder {
        ImageView image;
        TextView title;
        TextView subTitle;
        TextView number;
        ImageView photo;
        TextView text;
    }

    Context mContext;
    /**
     * 15 is only a starting value; the constructor always replaces it with the size from
     * GizaHelper.
     */
    private int mFontSize = 15;
    private final boolean mCompact;
    private final boolean mLightFont;

    public MyTweetAdapter(Context context, Cursor c) {
        super(context, c, 0);
        mContext = context;
        mFontSize = GizaHelper.getFontSize(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Compact defaults to off and light font defaults to on when the preferences have never
        // been written.
        mCompact = prefs.getBoolean("compact", false);
        mLightFont = prefs.getBoolean("light_font", true);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing the parent with false applies its layout params without attaching the row,
        // because the list view attaches rows itself.
        View v = inflater.inflate(mCompact ? R.layout.row_my_tweet_compact : R.layout.row_my_tweet,
                parent, false);
        if (v != null) {
            ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) v.findViewById(R.id.status_image);
            holder.title = (TextView) v.findViewById(R.id.status_title);
            holder.subTitle = (TextView) v.findViewById(R.id.status_subtitle);
            holder.number = (TextView) v.findViewById(R.id.status_number);
            holder.number.setVisibility(View.VISIBLE);
            holder.photo = (ImageView) v.findViewById(R.id.status_photo);
            holder.text = (TextView) v.findViewById(R.id.status_tweet);
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
            holder.text.setTypeface(mLightFont ? Typeface.create("sans-serif-light", Typeface.NORMAL)
                    : Typeface.create("sans-serif", Typeface.NORMAL));
            // Each row view gets one listener here, and it is reused for its whole life; bindView
            // only changes the listener's fields.
            TweetClickListener listener = new TweetClickListener();
            holder.text.setOnClickListener(listener);
            // The listener is stored under the text view's id as a key, so it sits beside the
            // holder in the plain tag set next without overwriting it.
            v.setTag(holder.text.getId(), listener);
            v.setTag(holder);
        }
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) v.getTag();

        String url = cursor.getString(cursor.getColumnIndex("image"));
        // Row views are recycled, so any pending load into this ImageView is cancelled first;
        // otherwise a late avatar from an earlier row could land here.
        Picasso.with(context).cancelRequest(holder.image);
        if (!"".equals(url)) {
            Picasso.with(context).load(url).skipMemoryCache().fit().transform(new CircleTransformation()).tag("picasso_tag").into(holder.image);
        }

        String username = cursor.getString(cursor.getColumnIndex("name"));
        holder.title.setText(username);

        // The created_at column holds epoch milliseconds. A tweet from 120000 ms ago comes out as
        // a span counted in minutes with abbreviated units.
        holder.subTitle.setText(DateUtils.getRelativeTimeSpanString(cursor.getLong(cursor.getColumnIndex("created_at")), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString());

        String screenName = cursor.getString(cursor.getColumnIndex("screen_name"));
        // The compact layout shows only the time, while the full layout shows "screen_name -
        // time".
        if (!mCompact) {
            holder.subTitle.setText( screenName + " - " + holder.subTitle.getText());
        }

        // The "#,###" pattern groups thousands, so 12345 becomes "12,345" with the locale's
        // separator before GizaHelper.numberFormat reworks it.
        DecimalFormat formatter = new DecimalFormat("#,###");
        int count = cursor.getInt(cursor.getColumnIndex("retweet_count"));
        String formatted = formatter.format(count);
        formatted = GizaHelper.numberFormat(formatted);
        holder.number.setText(formatted);

        String tweet = cursor.getString(cursor.getColumnIndex("text"));
        holder.text.setText(tweet);

        // This must run on every bind, because a recycled row still holds the previous tweet's
        // arguments in its listener.
        TweetClickListener listener = (TweetClickListener) v.getTag(holder.text.getId());
        listener.setArguments(tweet, cursor.getLong(cursor.getColumnIndex("status_id_alias")), screenName, username, url);

        // url is reused here after the avatar url has already gone to the listener. photo_url can
        // hold several urls separated by ";", and only the first is loaded.
        url = cursor.getString(cursor.getColumnIndex("photo_url"));
        Picasso.with(context).cancelRequest(holder.photo);
        if (!"".equals(url)) {
            Picasso.with(context).load(url.split(";")[0]).skipMemoryCache().placeholder(R.drawable.place_holder).tag("picasso_tag").fit().centerCrop().into(holder.photo);
        } else {
            // The old image is cleared so a recycled row shows no photo from another tweet.
            holder.photo.setImageDrawable(null);
        }
    }

    /**
     * This is an inner class rather than a static one so it can reach the adapter's mContext for
     * the local broadcast.
     */
    private class TweetClickListener implements View.OnClickListener {

        private String text;
        private long statusId;
        private String screenName;
        private String name;
        private String image;

        public void setArguments(String text, long id, String screenName, String name, String image) {
            this.text = text;
            this.statusId = id;
            this.screenName = screenName;
            this.name = name;
            this.image = image;
        }

        @Override
        public void onClick(View v) {
            // LocalBroadcastManager delivers only to receivers registered inside this app's
            // process.
            Intent intent = new Intent("com.selsatia.giza.broadcast.open.retweeter");
            intent.putExtra("text", text);
            intent.putExtra("status_id", statusId);
            intent.putExtra("name", name);
            intent.putExtra("screen_name", screenName);
            intent.putExtra("image", image);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
}
