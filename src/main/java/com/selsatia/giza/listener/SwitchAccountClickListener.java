/*
 * Requests a switch to another stored account on click by broadcasting its access token and secret
 * locally; the switch itself happens wherever that broadcast is received.
 */
package com.selsatia.giza.listener;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.selsatia.giza.twitter.TwitterRest;

public class SwitchAccountClickListener implements View.OnClickListener {
	private Context mContext;
	private String token;
	private String tokenSecret;

	public SwitchAccountClickListener(Context context) {
		this.mContext = context;
	}

	public void setToken(String token, String secret) {
		this.token = token;
		this.tokenSecret = secret;
	}

	@Override
	public void onClick(View v) {
		// setToken must run first. The broadcast is skipped when either value is empty or the
		// token already belongs to the logged-in account, so clicking the current account does
		// nothing.
		if (!"".equals(token) && !"".equals(tokenSecret)
				&& !this.token.equals(TwitterRest.getLoginUserToken(mContext))) {
			Intent intent = new Intent("com.selsatia.giza.broadcast.switch.account");
			intent.putExtra("access_token", this.token);
			intent.putExtra("access_token_secret", this.tokenSecret);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}
}
