/*
 * Starts a FollowTask for a user on tap, passing the user id and follow flag set through
 * setArguments as its two Long arguments, in that order.
 */
package com.selsatia.giza.listener;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.selsatia.giza.tasks.FollowTask;

public class FollowClickListener implements View.OnClickListener {
    long userId;
    long isFollowing;
    private Context mContext;
    public FollowClickListener(){

    }

    public void setArguments(long userId, long isFollowing, Context context) {
        this.userId = userId;
        this.isFollowing = isFollowing;
        this.mContext = context;

    }
    @Override
    public void onClick(View v) {
        FollowTask followTask = new FollowTask(mContext);
        Long[] args = new Long[]{userId,isFollowing};
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        followTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,args);

    }
}
