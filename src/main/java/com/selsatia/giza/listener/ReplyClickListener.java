package com.selsatia.giza.listener;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.view.View;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts a reply addressed to the author and to every other account mentioned in the tweet.
 */
public class ReplyClickListener implements View.OnClickListener{
    private long statusId;
    private String screenName;
    private SpannableStringBuilder spannableString;
    private String mLoginScreenName;
    private Context mContext;

    public ReplyClickListener(){

    }

    public void setArguments(long statusId,String screenName,SpannableStringBuilder spannableString, String loginScreenName,Context context){
        this.statusId = statusId;
        this.screenName = screenName;
        this.spannableString = spannableString;
        this.mLoginScreenName = loginScreenName;
        this.mContext = context;
    }

    /**
     * Replaces only the author name; the other fields keep their values.
     */
    public void updateReply(String screenName){
        this.screenName = screenName;
    }

    @Override
    public void onClick(View view) {
        // The author comes first in the reply, as screenName gives it; a thread's reply box may
        // already hold several names there.
        String replyScreenName = screenName.trim();
        Matcher matcher;
        // create the pattern
        Pattern pattern = Pattern.compile("@([A-Za-z0-9_]+)");
        // create the matcher
        matcher = pattern.matcher(spannableString);
        // find the next subsequence of the input that matches the pattern
        while (matcher.find()) {
            // get the matching string
            String mention = matcher.group();
            // Matches keep their "@", so the login name and screenName must also carry "@" to be
            // excluded. A name already in the reply is not added again.
            if(!mention.equals(mLoginScreenName)
                    && !Arrays.asList(replyScreenName.split(" ")).contains(mention))
                replyScreenName += " " + mention;
        }

        // begin intent with string containing all screen names in text minus the login user and the author
        Intent composeIntent = new Intent("com.selsatia.giza.broadcast.compose");
        composeIntent.putExtra("reply_to_status_id",statusId);
        // The trailing space lets the user start typing right after the names.
        composeIntent.putExtra("reply_text",replyScreenName + " ");
        composeIntent.putExtra("origin_text",spannableString.toString());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(composeIntent);
    }
}
