/*
 * Broadcasts a request to show a user when a view is clicked, carrying the id from setUserId (0 if
 * never set) and using the clicked view's context.
 */
package com.selsatia.giza.listener;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

public class UserClickListener implements View.OnClickListener {
	private long userId;

	public UserClickListener() {
		super();
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent("com.selsatia.giza.broadcast.show.user");
		intent.putExtra("show_user_id", this.userId);
		LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
	}
}
