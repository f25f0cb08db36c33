/*
 * Binds an activity-feed cursor into RecyclerView rows showing the author, a coloured tag, text, a
 * relative time and, for some rows, a quoted status block. The integer "type" column drives three
 * choices. Types 0 and 3 show the quoted block, type 3 takes its text from "quote_text" and all
 * others from "description", and changeTagColor gives each of types 0 to 3 its own tag colour. Two
 * preferences read once in the constructor pick the compact layout and the avatar transform. A tap
 * anywhere on a row reaches the holder's UserClickListener, whose user id is reset on each bind.
 */
package com.selsatia.giza.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatia.giza.R;
import com.selsatia.giza.listener.UserClickListener;
import com.selsatia.giza.tools.CircleTransformation;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.RoundedTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ActivityAdapter extends RecyclerView.Adapter<ActivityAdapter.ViewHolder> {

    /**
     * Both flags are fixed at construction from the default preferences; "compact" defaults to
     * false and "circular_image" to true.
     */
    private final boolean mCompact;
    private final boolean mCircularImage;
    /**
     * May be null, in which case the list is empty and binds do nothing.
     */
    private Cursor mCursor;
    private Context mContext;

    /**
     * Initialize the constructor
     * @param cursor  the content provider cursor
     * @param context the context instance
     */
    public ActivityAdapter(final Cursor cursor, final Context context) {
        mCursor = cursor;
        mContext = context;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        mCircularImage = sp.getBoolean("circular_image", true);
        mCompact = sp.getBoolean("compact", false);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        // The inflater comes from the parent view's context, while binding uses the stored
        // mContext.
        int resId = mCompact ? R.layout.row_activity_compact : R.layout.row_activity;

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(resId, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Change the cursor
     * @param cursor the content provider cursor
     */
    public void changeCursor(final Cursor cursor) {
        mCursor = cursor;
        // A full refresh is used because the new cursor may differ in size and content at every
        // position.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        // Skips the bind when there is no cursor or the position lies outside it.
        if (mCursor == null || !mCursor.moveToPosition(i)) {
            return;
        }

        String tag = mCursor.getString(mCursor.getColumnIndex("tag"));
        viewHolder.tag.setText(tag);

        String image = mCursor.getString(mCursor.getColumnIndex("image"));
        // Cancels any avatar load still pending for this recycled holder so it cannot land after
        // the new one.
        Picasso.with(mContext).cancelRequest(viewHolder.image);

        if (!"".equals(image)) {
            // fit() waits for the view's measured size, and the shared "picasso_tag" groups these
            // requests with the other adapters' loads.
            RequestCreator creator = Picasso.with(mContext).
                                             load(image).
                                             tag("picasso_tag").
                                             fit().
                                             transform(mCircularImage
                                                       ? new CircleTransformation()
                                                       : new RoundedTransformation());
            creator.into(viewHolder.image);
        }

        // Set the author's user name.
        String name = mCursor.getString(mCursor.getColumnIndex("name"));
        viewHolder.title.setText(name);

        // Set the author's screen name.
        String screenName = mCursor.getString(mCursor.getColumnIndex("screen_name"));
        viewHolder.subtitle.setText(screenName);

        // Determine the activity type.
        int type = mCursor.getInt(mCursor.getColumnIndex("type"));

        // Example: type 0 or 3 shows the quoted block filled from "tweet_user" and "tweet_text";
        // type 1 or 2 hides it with GONE, leaving the old quoted text in the hidden views.
        if (type == 0
                || type == 3) {
            viewHolder.status.setVisibility(View.VISIBLE);

            viewHolder.quotedName.setText(
                         mCursor.getString(mCursor.getColumnIndex("tweet_user")));

            viewHolder.quotedText.setText(
                         mCursor.getString(mCursor.getColumnIndex("tweet_text")));

        } else {
            viewHolder.status.setVisibility(View.GONE);
        }

        // Display the text based on activity kind.
        if (type == 3) {
            viewHolder.text.setText(mCursor.getString(mCursor.getColumnIndex("quote_text")));
        } else {
            viewHolder.text.setText(mCursor.getString(mCursor.getColumnIndex("description")));
        }

        // Types outside 0 to 3 hit the default case, so the tag keeps whatever colour the holder
        // had before, from an earlier row or the layout.
        changeTagColor(viewHolder.tag, type);
        // The listener belongs to the holder, so the user id must be set on every bind for a tap
        // to open this row's user.
        viewHolder.userClickListener.setUserId(mCursor.getLong(mCursor.getColumnIndex
                                                                       ("user_id")));

        // Display the time.
        long time = mCursor.getLong(mCursor.getColumnIndex("create_at"));
        // "create_at" is compared with System.currentTimeMillis(), so it is taken as epoch
        // milliseconds. With second resolution and the abbreviated flag, a value two minutes old
        // gives a short relative phrase instead of a date.
        String timeString = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                                                                DateUtils.SECOND_IN_MILLIS,
                                                                DateUtils.FORMAT_ABBREV_RELATIVE).
                                             toString();
        viewHolder.time.setText(timeString);
    }

    /**
     * Change the color of the tag based on type
     * @param tag  the text view tag
     * @param type the row type
     */
    private void changeTagColor(final TextView tag, final int type) {
        // Each handled type maps to one colour: 0 to holo_orange_dark, 1 to text_blue, 2 to
        // holo_purple and 3 to text_green.
        switch (type) {
            case 0:
                // When GizaHelper.isM() is true, the two-argument getColor is called with a null
                // theme; otherwise the older one-argument overload is used.
                if (GizaHelper.isM()) {
                    tag.setTextColor(mContext.getResources().getColor(android.R.color.holo_orange_dark,
                                                                      null));
                } else {
                    //noinspection deprecation
                    tag.setTextColor(mContext.getResources().getColor(android.R.color.holo_orange_dark));
                }
                break;
            case 1:
                if (GizaHelper.isM()) {
                    tag.setTextColor(mContext.getResources().getColor(R.color.text_blue, null));
                } else {
                    //noinspection deprecation
                    tag.setTextColor(mContext.getResources().getColor(R.color.text_blue));
                }
                break;
            case 2:
                if (GizaHelper.isM()) {
                    tag.setTextColor(mContext.getResources().getColor(android.R.color.holo_purple,
                                                                      null));
                } else {
                    //noinspection deprecation
                    tag.setTextColor(mContext.getResources().getColor(android.R.color.holo_purple));
                }
                break;
            case 3:
                if (GizaHelper.isM()) {
                    tag.setTextColor(mContext.getResources().getColor(R.color.text_green, null));
                } else {
                    //noinspection deprecation
                    tag.setTextColor(mContext.getResources().getColor(R.color.text_green));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // One row per cursor row, and zero while the cursor is null.
        return mCursor != null ? mCursor.getCount() : 0;
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView subtitle;
        TextView text;
        TextView tag;
        TextView time;
        TextView quotedName;
        TextView quotedText;
        /**
         * Container of the quoted name and text; bind only toggles its visibility.
         */
        View status;
        UserClickListener userClickListener;

        /**
         * Initialize the constructor
         * @param itemView the item view
         */
        public ViewHolder(final View itemView) {
            super(itemView);

            /**
             * Initialize the views
             */
            image = (ImageView) itemView.findViewById(R.id.activity_image);
            title = (TextView) itemView.findViewById(R.id.activity_title);
            subtitle = (TextView) itemView.findViewById(R.id.activity_subtitle);
            text = (TextView) itemView.findViewById(R.id.activity_text);
            tag = (TextView) itemView.findViewById(R.id.activity_tag);
            time = (TextView) itemView.findViewById(R.id.activity_time);
            quotedName = (TextView) itemView.findViewById(R.id.quoted_name);
            quotedText = (TextView) itemView.findViewById(R.id.quoted_text);
            status = itemView.findViewById(R.id.quoted_status);

            // Created once per holder and attached to the whole item view, so a tap anywhere on
            // the row reaches it.
            userClickListener = new UserClickListener();
            itemView.setOnClickListener(userClickListener);
        }

    }

}
