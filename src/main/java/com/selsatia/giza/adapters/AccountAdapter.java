/*
 * Binds a cursor of user accounts into RecyclerView rows that show the name, screen name, avatar,
 * verified and follows-you badges, description and a follow toggle. The constructor reads two
 * preferences once. They choose the compact or full row layout in onCreateViewHolder and the
 * circular or rounded avatar transform in onBindViewHolder. Each bind moves the shared cursor to
 * the row position, fills the holder's views and hands the row's user id to the two listeners the
 * holder created once. A recycled holder therefore acts on whichever user it last displayed.
 */
package com.selsatia.giza.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsatia.giza.R;
import com.selsatia.giza.listener.AccountClickListener;
import com.selsatia.giza.listener.FollowClickListener;
import com.selsatia.giza.tools.CircleTransformation;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.RoundedTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {
    /**
     * Read from the preferences once in the constructor, so a later change to "circular_image" or
     * "compact" only takes effect in a new adapter instance.
     */
    private final boolean mCircularImage;
    private final boolean mCompact;
    private Context mContext;
    /**
     * May be null; getItemCount then reports 0 and onBindViewHolder returns early, so a null
     * cursor gives an empty list.
     */
    private Cursor mCursor;

    /**
     * Initialize the constructor
     * @param context the context instance
     * @param cursor  the content provider cursor
     */
    public AccountAdapter(final Context context, final Cursor cursor) {
        mContext = context;
        mCursor = cursor;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mCompact = sp.getBoolean("compact", false);
        mCircularImage = sp.getBoolean("circular_image", true);
    }

    /**
     * Change the cursor
     * @param cursor the cursor instance
     */
    public void changeCursor(final Cursor cursor) {
        mCursor = cursor;
        // A full refresh is used because the new cursor may have a different row count and content
        // at every position.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Both layouts must contain every id that initViews looks up, since each listener is
        // attached right after its findViewById call.
        int resId = mCompact ? R.layout.row_user_compact : R.layout.row_user;
        View view = inflater.inflate(resId, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        // moveToPosition fails when the position is outside the cursor, for example after the data
        // shrank and before changeCursor. The holder then keeps whatever it showed before.
        if (mCursor == null || !mCursor.moveToPosition(i)) {
            return;
        }

        /**
         * Display the basic info
         */
        viewHolder.name.setText(mCursor.getString(mCursor.getColumnIndex("name")));
        viewHolder.screenName.setText(mCursor.getString(mCursor.getColumnIndex
                                              ("screen_name")));

        /**
         * Display the avatar image, either circular or rounded
         */
        String url = mCursor.getString(mCursor.getColumnIndex("image"));
        // Holders are recycled, so a slow pending load for the previous user is cancelled first;
        // otherwise it could finish later and overwrite this row's avatar.
        Picasso.with(mContext).cancelRequest(viewHolder.image);
        // Only the empty string counts as no image; a null column value takes the load branch.
        if (!"".equals(url)) {

            // fit() sizes the image to the ImageView's measured bounds, and the shared
            // "picasso_tag" lets any Picasso call using that tag act on these requests as a group.
            RequestCreator creator = Picasso.with(mContext).
                                             load(url).
                                             tag("picasso_tag").
                                             fit().
                                             transform(mCircularImage
                                                       ? new CircleTransformation()
                                                       : new RoundedTransformation());
            creator.into(viewHolder.image);
        } else {
            // With no image address the previous row's avatar is cleared.
            viewHolder.image.setImageDrawable(null);
        }

        /**
         * Display verified label
         */
        boolean isVerified = mCursor.getInt(mCursor.getColumnIndex("is_verified")) == 1;
        // Only a stored 1 shows the badge; 0 or any other value hides it with GONE, so it takes no
        // space.
        viewHolder.verified.setVisibility(isVerified ? View.VISIBLE : View.GONE);

        /**
         * Display the follow by label
         */
        boolean followBy = mCursor.getInt(mCursor.getColumnIndex
                                                  ("is_followby")) == 1;
        viewHolder.followBy.setVisibility(followBy ? View.VISIBLE : View.GONE);

        /**
         * Display the user description
         */
        String desc = mCursor.getString(mCursor.getColumnIndex("description"));

        // The raw description goes through GizaHelper.changeTextColor, and the returned
        // CharSequence is what gets displayed.
        CharSequence spannable = GizaHelper.changeTextColor(desc, mContext);
        viewHolder.description.setText(spannable);

        /**
         * Check whether to display if the user is followed or not.
         */
        long userId = mCursor.getLong(mCursor.getColumnIndex("cache_user_id"));
        // Read as a long, and any nonzero value checks the toggle. The same raw value is passed to
        // the follow listener.
        long isFollowing = mCursor.getLong(mCursor.getColumnIndex("is_following"));
        // Set on every bind so a recycled toggle does not keep the checked state of the previous
        // row.
        viewHolder.button.setChecked(isFollowing != 0);

        // The listeners are created once per holder, so updating their arguments on each bind is
        // what ties a click to this row's user.
        viewHolder.followClickListener.setArguments(userId, isFollowing, mContext);
        viewHolder.accountClickListener.setUserId(userId);
    }

    @Override
    public int getItemCount() {
        // The count equals the cursor rows; there is no header or footer row.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * One listener instance per holder, attached once in initViews; binding only changes the
         * data it acts on.
         */
        private final FollowClickListener followClickListener = new FollowClickListener();
        private final AccountClickListener accountClickListener = new AccountClickListener();
        View accountLayout;
        View followBy;
        ImageView image;
        ImageView verified;
        ToggleButton button;
        TextView name;
        TextView screenName;
        TextView description;

        /**
         * Initialize the constructor
         * @param itemView the view instance
         */
        public ViewHolder(final View itemView) {
            super(itemView);
            initViews(itemView);
        }

        /**
         * Initialize the views
         * @param view the view instance
         */
        private void initViews(final View view) {
            accountLayout = view.findViewById(R.id.account_layout);
            // A click anywhere on the account layout goes to accountClickListener, while the
            // follow toggle gets its own listener below.
            accountLayout.setOnClickListener(accountClickListener);

            image = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.user_name);
            screenName = (TextView) view.findViewById(R.id.user_screen_name);
            verified = (ImageView) view.findViewById(R.id.verified);
            followBy = view.findViewById(R.id.follow_by);

            description = (TextView) view.findViewById(R.id.description);

            Context context = view.getContext();
            // Font size and the light-font choice are read when the holder is created, so a
            // changed setting only reaches newly inflated rows.
            int fontSize = GizaHelper.getFontSize(context);
            boolean lightFont = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("light_font", true);

            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            // With "light_font" unset the default is true, so the description uses
            // sans-serif-light.
            description.setTypeface(lightFont ? Typeface.create("sans-serif-light", Typeface.NORMAL)
                                              : Typeface.create("sans-serif", Typeface.NORMAL));

            button = (ToggleButton) view.findViewById(R.id.user_button_follow);
            button.setOnClickListener(followClickListener);
        }
    }


}
