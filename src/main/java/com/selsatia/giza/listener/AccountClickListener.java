/*
 * Turns a tap on a user element into an app-local broadcast asking to show that user, carrying the
 * id set beforehand.
 */
package com.selsatia.giza.listener;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

public class AccountClickListener implements View.OnClickListener {

    private long mUserId;

    public AccountClickListener(){
    }

    /**
     * Must be called before a click; until then the broadcast carries 0.
     */
    public void setUserId(long userId){
        mUserId = userId;
    }

    @Override
    public void onClick(View v) {
        Intent showUser = new Intent("com.selsatia.giza.broadcast.show.user");
        showUser.putExtra("show_user_id",mUserId);
        LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(showUser);
    }
}
