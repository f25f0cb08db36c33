/*
 * Passes a tap to the registered OnShowUserListener together with the stored user id. Taps do
 * nothing until a listener is set.
 */
package com.selsatia.giza.tools;

import android.view.View;

import com.selsatia.giza.UserFragment;

public class UserNameClickListener implements View.OnClickListener {

    private UserFragment.OnShowUserListener mShowUserListener;
    /**
     * This stays 0 until setUserId is called.
     */
    private long userId;

    public void setOnShowUserListener(UserFragment.OnShowUserListener listener) {
        mShowUserListener = listener;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    @Override
    public void onClick(View v) {
        if (mShowUserListener != null) {
            mShowUserListener.onShowUser(userId);
        }
    }
}
