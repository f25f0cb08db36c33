/*
 * Handles a tap on a tweet in a conversation by broadcasting, inside the app, a request to open
 * that tweet's detail view. The request carries the status and reply ids, the source table, the
 * author and the other @mentions in the text. setArguments must be called before any click. The
 * shared click flag in GizaHelper blocks the broadcast when it is set, and it is reset to false
 * after every click either way.
 */
package com.selsatia.giza.listener;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.view.View;

import com.selsatia.giza.tools.GizaHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConversationClickListener implements View.OnClickListener {

    private long statusId;
    private long replyId;
    private String screenName;
    private SpannableString spannableString;
    private String mTable;
    private String mLoginScreenName;
    private Context mContext;

    public void setArguments(long statusId, long replyId, String screenName, SpannableString spannableString, String table, String loginScreenName, Context context) {
        this.statusId = statusId;
        this.replyId = replyId;
        this.screenName = screenName;
        this.spannableString = spannableString;
        mTable = table;
        mLoginScreenName = loginScreenName;
        mContext = context;
    }

    @Override
    public void onClick(View v) {
        if (!GizaHelper.getClick()) {
            Intent intent = new Intent("com.selsatia.giza.broadcast.open.tweet.detail");
            intent.putExtra("status_id", statusId);
            intent.putExtra("reply_to_status_id", replyId);
            intent.putExtra("table", mTable);
            intent.putExtra("screen_name", screenName);
            String extraScreenName = "";

            // m.group() keeps the leading "@". For "@a @b hi", extraScreenName is "@a @b " minus
            // any mention equal to the login or author name as stored. A repeated mention is added
            // once per occurrence.
            Pattern p = Pattern.compile("@([A-Za-z0-9_]+)");
            Matcher m = p.matcher(spannableString);

            while(m.find()) {
                String mention = m.group();

                if (!mention.equals(mLoginScreenName) && !mention.equals(screenName)) {
                    extraScreenName = extraScreenName + mention + " ";
                }
            }

            intent.putExtra("extra_screen_name", extraScreenName);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        // This runs whether or not the broadcast was sent, so the flag blocks at most one click.
        GizaHelper.setClick(false);
    }
}
