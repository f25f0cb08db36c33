/*
 * On a tap, shows an optional progress view and broadcasts a request to load statuses around a
 * divider, identified by the divider id, a list id and a table name supplied through setArguments.
 */
package com.selsatia.giza.listener;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

public class DividerClickListener implements View.OnClickListener {
    private long dividerId;
    private long listId;
    private View progress;
    private String table;

    public void setArguments(long id,long listId,View progress,String table){
        this.dividerId = id;
        this.progress = progress;
        this.listId = listId;
        this.table = table;
    }


    @Override
    public void onClick(View view) {
        // progress may be null, in which case only the broadcast is sent.
        if (progress != null)
            progress.setVisibility(View.VISIBLE);
        Intent loadMiddle = new Intent("com.selsatia.giza.broadcast.load.middle");
        loadMiddle.putExtra("updated_table",table);
        loadMiddle.putExtra("max_id",dividerId);
        loadMiddle.putExtra("list_id",listId);
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(loadMiddle);

    }
}
