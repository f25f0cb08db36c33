/*
 * Lists search queries from a cursor; rows whose "is_saved" is 1 get a visible remove button and
 * the saved subtitle, and all others get the history subtitle. Each holder owns a
 * QueryHistoryListener on its title, subtitle and icon, and a RemoveHistoryListener on its remove
 * button. Each bind hands them this row's query, its "saved_id" and the SearchFragment weak
 * reference. The dark-mode flag comes from the caller rather than from the preferences.
 */
package com.selsatia.giza.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatia.giza.R;
import com.selsatia.giza.SearchFragment;
import com.selsatia.giza.listener.QueryHistoryListener;
import com.selsatia.giza.listener.RemoveHistoryListener;

import java.lang.ref.WeakReference;

public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.ViewHolder> {
    private boolean mDarkMode;
    private Cursor mCursor;
    private Context mContext;
    /**
     * The adapter reaches the fragment only through this weak reference, which is passed on
     * unchanged to each row's remove listener.
     */
    private WeakReference<SearchFragment> mWeakReference;


    public SearchHistoryAdapter(final Cursor cursor, final Context context,
                                final WeakReference<SearchFragment> reference,
                                final boolean darkMode) {

        mCursor = cursor;
        mContext = context;
        mDarkMode = darkMode;
        mWeakReference = reference;

    }

    public void changeCursor(final Cursor cursor) {
        mCursor = cursor;
        // A full refresh is used because the new cursor may differ in size and content.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(mContext).
                            inflate(R.layout.row_search_suggestion, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // Skips the bind when there is no cursor or the position is outside it.
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            return;
        }

        String query = mCursor.
                               getString(mCursor.
                                                        getColumnIndex("query"));
        viewHolder.searchTitle.setText(query);

        // Only a stored 1 counts as saved; 0 or any other value is treated as a history entry.
        boolean showRemove = mCursor.
                                             getInt(mCursor.
                                                                   getColumnIndex("is_saved")) == 1;

        viewHolder.searchRemove.setVisibility(showRemove ? View.VISIBLE : View.GONE);
        // "saved_id" is read and passed on for every row, including history rows whose remove
        // button is hidden.
        long savedId = mCursor.
                               getLong(mCursor.getColumnIndex("saved_id"));
        viewHolder.removeHistoryListener.setArguments(mWeakReference, savedId);

        int resId = showRemove ? R.string.search_saved : R.string.search_history;
        viewHolder.searchSubtitle.setText(mContext.getString(resId));

        // The icon is reset on every bind from the flag given at construction.
        resId = mDarkMode ? R.drawable.ic_action_search_white : R.drawable.ic_action_search;
        viewHolder.searchIcon.setImageResource(resId);

        viewHolder.queryHistoryListener.setQuery(query);

    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView searchTitle;
        TextView searchSubtitle;
        ImageButton searchRemove;
        ImageView searchIcon;

        /**
         * Created once per holder; binding only updates their query and id.
         */
        QueryHistoryListener queryHistoryListener = new QueryHistoryListener();
        RemoveHistoryListener removeHistoryListener = new RemoveHistoryListener();

        public ViewHolder(final View view) {
            super(view);
            searchTitle = (TextView) view.findViewById(R.id.search_title);
            searchSubtitle = (TextView) view.findViewById(R.id.search_subtitle);

            // Title, subtitle and icon share the query listener, so a tap on any of them runs the
            // same query.
            searchTitle.setOnClickListener(queryHistoryListener);
            searchSubtitle.setOnClickListener(queryHistoryListener);

            searchRemove = (ImageButton) view.findViewById(R.id.search_remove);
            searchRemove.setOnClickListener(removeHistoryListener);

            searchIcon = (ImageView) view.findViewById(R.id.search_icon);
            searchIcon.setOnClickListener(queryHistoryListener);

        }

    }
}
