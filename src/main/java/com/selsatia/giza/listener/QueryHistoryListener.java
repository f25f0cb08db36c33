/*
 * Broadcasts the stored query string with the query action when a history entry is tapped;
 * setQuery supplies it beforehand.
 */
package com.selsatia.giza.listener;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

public class QueryHistoryListener implements View.OnClickListener{
    private String query;
    public void setQuery(String query){
        this.query = query;
    }

    @Override
    public void onClick(View view) {
        Intent queryIntent = new Intent("com.selsatia.giza.broadcast.query");
        queryIntent.putExtra("query",query);
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(queryIntent);
    }
}
