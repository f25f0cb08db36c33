/*
 * Lets the user reorder the lists stored in the "list" table of the login user's database, shown
 * as a dialog sorted by list_order. Each row's up button swaps its list_order with the row above.
 * The adapter then requeries and rebinds, and a flag is set. When the dialog stops with that flag
 * set, it broadcasts ListEditFragment.BROADCAST_LIST_SAVED so that receivers reload the saved
 * order.
 */
package com.selsatia.giza;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

public class ReorderTabsFragment extends DialogFragment {
    public static final String BROADCAST_REORDER = "com.selsatia.giza.broadcast.reorder";

    private ListsAdapter mAdapter;
    /**
     * Set after any swap, so that the saved broadcast is sent only when the order really changed.
     */
    private boolean mReload = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_reorder_tabs, container, false);

        // Removes the dialog's title bar; getDialog is null when the fragment is embedded in a
        // layout instead of shown as a dialog.
        if (getDialog() != null)
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        ListView listView = (ListView) root.findViewById(R.id.order_list);
        mAdapter = new ListsAdapter(getActivity(), getListsFromDb());
        listView.setAdapter(mAdapter);

        return root;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mReload) {
            LocalBroadcastManager.getInstance(getActivity())
                    .sendBroadcast(new Intent(ListEditFragment.BROADCAST_LIST_SAVED));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // changeCursor closes the cursor last shown.
        mAdapter.changeCursor(null);
        mAdapter = null;
    }

    /**
     * Reads every column of every row of "list" in ascending list_order, so a row's list position
     * matches its order value.
     */
    private Cursor getListsFromDb() {
        return GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                .query(
                        "list",
                        null,
                        null,
                        null,
                        null,
                        null,
                        "list_order ASC");
    }

    private class ListsAdapter extends CursorAdapter {
        public ListsAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View layout = LayoutInflater.from(context).inflate(R.layout.row_reorder, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) layout.findViewById(R.id.reorder_name);
            viewHolder.up = layout.findViewById(R.id.reorder_up);
            layout.setTag(viewHolder);
            return layout;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
            // A fresh listener is made on each bind because rows are recycled, and it captures the
            // row's list_order and _id at bind time.
            viewHolder.up.setOnClickListener(
                    new UpClickListener(
                            cursor.getInt(cursor.getColumnIndex("list_order")),
                            cursor.getLong(cursor.getColumnIndex("_id"))));
        }

        private class UpClickListener implements View.OnClickListener {
            private int position;
            private long listId;

            public UpClickListener(int position, long listId) {
                this.position = position;
                this.listId = listId;
            }

            @Override
            public void onClick(View v) {
                // The row above must move first: if this row were set to position − 1 first, two
                // rows would share that value and both would then be moved down.
                updateItemAbove();
                reorder();
                // changeCursor swaps in a fresh query so that the rows show the new order, closing
                // the old cursor.
                mAdapter.changeCursor(getListsFromDb());
                mAdapter.notifyDataSetChanged();
                mReload = true;
            }

            private void reorder() {
                ContentValues value = new ContentValues();
                // Example: lists A=0, B=1, C=2; tapping up on C first moves B to 2, then sets C to
                // 1, giving A, C, B.
                value.put("list_order", position - 1);
                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                        .update("list", value, "_id = ?", new String[] {String.valueOf(listId)});
            }

            /**
             * For the top row (order 0) this matches rows with list_order −1, and reorder then
             * sets the row itself to −1.
             */
            private void updateItemAbove() {
                ContentValues value = new ContentValues();
                value.put("list_order", position);
                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()))
                        .update("list", value, "list_order = ?", new String[] {String.valueOf(position - 1)});
            }

        }
    }

    private static class ViewHolder {
        TextView name;
        View up;
    }
}
