/*
 * On a tap, broadcasts a compose request that quotes a status: the text to insert is a link to the
 * status, with the status id and the original text attached.
 */
package com.selsatia.giza.listener;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

public class QuoteClickListener implements View.OnClickListener {
    /**
     * The leading space is part of the reply text, so the link always starts with a space.
     */
    public final static String HTTPS_TWITTER = " https://twitter.com/";
    private String screenName;
    private long statusId;
    private String text;
    private Context mContext;

    public QuoteClickListener() {

    }

    public void setArguments(String screenName, long statusId, String text, Context context) {
        this.statusId = statusId;
        this.mContext = context;
        this.screenName = screenName.replace("@", "");
        this.text = text;

    }

    @Override
    public void onClick(View view) {
        String replyText = HTTPS_TWITTER + screenName + "/status/" + statusId;
        Intent composeIntent = new Intent("com.selsatia.giza.broadcast.compose");
        composeIntent.putExtra("reply_to_status_id", statusId);
        composeIntent.putExtra("reply_text", replyText);
        composeIntent.putExtra("origin_text", text);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(composeIntent);
    }
}
