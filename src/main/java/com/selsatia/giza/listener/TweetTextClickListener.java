/*
 * Handles a tap on a tweet's text by sending one of two local broadcasts. When the tweet has a
 * reply origin, it asks for the author's screen name to be added to a reply. Otherwise it asks for
 * the tweet detail to open, passing the ids, source table, text and the other accounts mentioned.
 * A shared click flag in GizaHelper, when set, suppresses the tap.
 */
package com.selsatia.giza.listener;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.selsatia.giza.tools.GizaHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TweetTextClickListener implements View.OnClickListener {
	private long statusId;
	private long replyId;
	private long replyOriginId;
	private String screenName;
	private SpannableStringBuilder spannableString;
	private String mTable;
	private String mLoginScreenName;
	private Context mContext;

	public TweetTextClickListener() {
		super();
	}

	public void setArguments(long statusId, long replyId, String screenName,
			SpannableStringBuilder spannableString, String table,
			String loginScreenName, Context context, long replyOriginId) {
		this.statusId = statusId;
		this.replyId = replyId;
		this.screenName = screenName;
		this.spannableString = spannableString;
		this.mTable = table;
		this.mLoginScreenName = loginScreenName;
		this.mContext = context;
		this.replyOriginId = replyOriginId;
	}

	@Override
	public void onClick(View view) {
		if (!GizaHelper.getClick()) {
			if (this.replyOriginId > 0) {
				Intent addIntent = new Intent(
						"com.selsatia.giza.broadcast.add.to.reply");
				addIntent.putExtra("screen_name", this.screenName);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(
						addIntent);
			} else {
				Intent intent = new Intent("com.selsatia.giza.broadcast.open.tweet.detail");
				intent.putExtra("status_id", this.statusId);
				intent.putExtra("reply_to_status_id", this.replyId);
				intent.putExtra("table", this.mTable);
				intent.putExtra("screen_name", this.screenName);
				intent.putExtra("text", spannableString.toString());
				// search extra screen name
				String extraScreenName = "";
				// group() returns the whole match including the @, so mentions are compared in
				// that form and appended with a trailing space, duplicates included. For "hi @a @b
				// @a" with neither name matching, the result is "@a @b @a "; with no mentions it
				// stays empty.
				Pattern pattern = Pattern.compile("@([A-Za-z0-9_]+)");
				Matcher matcher = pattern.matcher(spannableString);
				while (matcher.find()) {
					String mention = matcher.group();
					if (!mention.equals(mLoginScreenName)
							&& !mention.equals(this.screenName)) {
						extraScreenName += mention + " ";
					}
				}
				intent.putExtra("extra_screen_name", extraScreenName);
				LocalBroadcastManager.getInstance(mContext)
						.sendBroadcast(intent);
			}
		}
		// Cleared on every tap, so a set flag suppresses only the next one.
		GizaHelper.setClick(false);
	}
}
