package com.selsatia.giza.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selsatia.giza.LoginActivity;
import com.selsatia.giza.R;
import com.selsatia.giza.listener.SwitchAccountClickListener;
import com.selsatia.giza.tools.CircleTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Lists the stored accounts followed by one extra trailing cell that starts adding an account.
 */
public class OtherAccountsAdapter extends
        RecyclerView.Adapter<OtherAccountsAdapter.ViewHolder> {

    private final boolean mDarkTheme;
    private Cursor mCursor;
    private Context mContext;

    /**
     * Initialize the constructor
     * @param context the context instance
     * @param cursor  the cursor instance
     */
    public OtherAccountsAdapter(final Context context, final Cursor cursor) {
        mCursor = cursor;
        mContext = context;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        mDarkTheme = sp.getBoolean("dark_theme", false);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        View view = LayoutInflater.
                            from(mContext).
                            inflate(R.layout.row_other_account, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        if (mCursor == null) {
            return;
        }

        // A holder may be recycled from another cell, so its pending avatar load is cancelled
        // first for either kind of cell.
        Picasso.with(mContext).cancelRequest(viewHolder.imageView);

        // The cell just past the last cursor row is the add button. For example, with 3 accounts,
        // positions 0 to 2 are accounts and position 3 is the add cell.
        if (i == mCursor.getCount()) {
            int resId = mDarkTheme ? R.drawable.icon_plus_dark : R.drawable.icon_plus;
            viewHolder.imageView.setImageResource(resId);

            // This replaces the holder's SwitchAccountClickListener on the image with one that
            // opens the login screen.
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Intent login = new Intent(mContext, LoginActivity.class);
                    // NEW_TASK together with CLEAR_TASK clears the current task, so the login
                    // screen becomes its root. NEW_TASK is also required when mContext is not an
                    // Activity.
                    login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                           Intent.FLAG_ACTIVITY_NEW_TASK);
                    login.putExtra("add_account", true);
                    mContext.startActivity(login);
                }
            });

        } else {
            if (!mCursor.moveToPosition(i)) {
                return;
            }

            String url = mCursor.getString(mCursor.getColumnIndex("image"));

            if (!"".equals(url)) {
                RequestCreator creator = Picasso.with(mContext).
                                                 load(url).
                                                 tag("picasso_tag").
                                                 fit().
                                                 transform(new CircleTransformation());
                creator.into(viewHolder.imageView);
            } else {
                viewHolder.imageView.setImageDrawable(null);
            }
            // A holder once bound as the add cell has the login listener on its image, so the
            // switch listener is put back.
            viewHolder.imageView.setOnClickListener(viewHolder.listener);

            // The _id column is passed as the token, paired with access_token_secret.
            String token = mCursor.getString(mCursor.getColumnIndex("_id"));
            String secret = mCursor.getString(mCursor.getColumnIndex("access_token_secret"));
            viewHolder.listener.setToken(token, secret);
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the add-account cell. With no cursor the count is 0, so the add cell is
        // not shown either.
        return mCursor == null ? 0 : mCursor.getCount() + 1;
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        SwitchAccountClickListener listener;

        /**
         * Initialize the constructor
         * @param itemView the item view
         */
        public ViewHolder(final View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.image);
            // The listener is built with the item view's context and later receives each row's
            // token and secret in onBindViewHolder.
            listener = new SwitchAccountClickListener(itemView.getContext());
            imageView.setOnClickListener(listener);
        }
    }
}
