/*
 * Binds each row of a user cursor to a list row that shows the avatar, name, screen name, badges,
 * description and a follow toggle. Display preferences are read once in the constructor, so a
 * changed setting only affects adapters created afterwards. CursorAdapter calls newView to inflate
 * a row and then bindView each time that row is reused. newView stores a ViewHolder as the default
 * tag and a FollowClickListener under the button's id, and bindView reads both tags back, so rows
 * must come from newView.
 */
package com.selsatia.giza.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsatia.giza.R;
import com.selsatia.giza.db.TwitterContract.UserColumn;
import com.selsatia.giza.listener.FollowClickListener;
import com.selsatia.giza.tools.CircleTransformation;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.RoundedTransformation;
import com.squareup.picasso.Picasso;

public class UserAdapter extends CursorAdapter {

    /**
     * The default of 15 is replaced in the constructor by GizaHelper.getFontSize, and newView
     * applies the result to the description in sp units.
     */
    private int mFontSize = 15;
    /**
     * Used for Picasso loads and description colouring in bindView, rather than the context passed
     * to each bind.
     */
    private Context mContext;
    /**
     * Defaults when unset: compact false, light font true, circular image true.
     */
    private final boolean mCompact;
    private final boolean mLightFont;
    private final boolean mCircularImage;

    /**
     * Caches the child views of one row so bindView does no findViewById lookups; held as the
     * row's default tag.
     */
    private static class ViewHolder {
        public ImageView image;
        public ImageView verified;
        public View followBy;
        public TextView name;
        public TextView screenName;
        public TextView description;
        public ToggleButton button;
    }

    public UserAdapter(Context context, Cursor cursor) {
        // Flags 0 sets neither auto-requery nor a content observer, so new data reaches the list
        // only when a new cursor is supplied.
        super(context, cursor, 0);
        mContext = context;
        mFontSize = GizaHelper.getFontSize(context);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        mCompact = settings.getBoolean("compact", false);
        mLightFont = settings.getBoolean("light_font", true);
        mCircularImage = settings.getBoolean("circular_image", true);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the list adds the row to its parent itself.
        View view = inflater.inflate(mCompact ? R.layout.row_user_compact : R.layout.row_user, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.name = (TextView) view.findViewById(R.id.user_name);
        holder.screenName = (TextView) view.findViewById(R.id.user_screen_name);
        holder.verified = (ImageView) view.findViewById(R.id.verified);
        holder.followBy = view.findViewById(R.id.follow_by);
        holder.description = (TextView) view.findViewById(R.id.description);
        // Size and typeface do not depend on row data, so they are set once per inflated view
        // rather than on every bind.
        holder.description.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
        holder.description.setTypeface(mLightFont ? Typeface.create("sans-serif-light", Typeface.NORMAL)
        		: Typeface.create("sans-serif", Typeface.NORMAL));
        holder.button = (ToggleButton) view.findViewById(R.id.user_button_follow);
        // One listener per row view, reused across binds; bindView only swaps its arguments.
        FollowClickListener listener = new FollowClickListener();
        holder.button.setOnClickListener(listener);

        // A keyed tag needs an id resource as its key, and the button's R.id value meets that; it
        // does not collide with the default tag set next.
        view.setTag(holder.button.getId(), listener);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.name.setText(cursor.getString(cursor.getColumnIndex(UserColumn.NAME)));
        holder.screenName.setText(cursor.getString(cursor.getColumnIndex(UserColumn.SCREEN_NAME)));
        // for avoid a bug that picasso loading old image first when reuse a view
        String imageUrl = cursor.getString(cursor.getColumnIndex(UserColumn.IMAGE));
        // Cancelling comes before the empty check, so a pending load for the previous user is
        // dropped even when the new row has no image.
        Picasso.with(context).cancelRequest(holder.image);
        // Written as "".equals(imageUrl) so a null column value does not throw here.
        if (!"".equals(imageUrl)) {
            // fit() scales to the view's measured size, and the transformation follows the
            // circular-image preference.
            Picasso.with(mContext).load(imageUrl).tag("picasso_tag").fit()
            	.transform(mCircularImage ? new CircleTransformation() : new RoundedTransformation())
            	.into(holder.image);
        }

        int isVerified = cursor.getInt(cursor.getColumnIndex(UserColumn.IS_VERIFIED));
        // Only the value 1 shows a badge; any other value, including 0, uses GONE so the badge
        // takes no space.
        holder.verified.setVisibility(isVerified == 1 ? View.VISIBLE : View.GONE);
        int isFollowBy = cursor.getInt(cursor.getColumnIndex(UserColumn.IS_FOLLOWBY));
        holder.followBy.setVisibility(isFollowBy == 1 ? View.VISIBLE : View.GONE);
        holder.description.setText(GizaHelper.changeTextColor(
            cursor.getString(cursor.getColumnIndex(UserColumn.DESCRIPTION)), mContext));

        long userId = cursor.getLong(cursor.getColumnIndex(UserColumn.CACHE_USER_ID));
        long isFollowing = cursor.getLong(cursor.getColumnIndex(UserColumn.IS_FOLLOWING));
        // Any non-zero value checks the toggle, whereas the badges above require exactly 1.
        holder.button.setChecked(isFollowing != 0);
        // Arguments are refreshed on every bind so a click acts on the current row. For example, a
        // view reused from user A for user B now carries B's id and following state.
        FollowClickListener listener = (FollowClickListener) view.getTag(holder.button.getId());
        if (listener != null) {
            listener.setArguments(userId, isFollowing, context);
        }
    }

}
