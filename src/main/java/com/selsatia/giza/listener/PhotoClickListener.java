/*
 * On a tap, plays the first URL as a video when it contains ".mp4"; otherwise it broadcasts a
 * request to open the photo list at the chosen position, along with a link back to the tweet.
 */
package com.selsatia.giza.listener;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.selsatia.giza.tools.GizaHelper;

import java.util.ArrayList;

public class PhotoClickListener implements View.OnClickListener{
    private ArrayList<String> photoUrlList;
    private String screenName;
    private long id;
    private int position;

    public void setArguments(ArrayList<String> photoUrlList,String screenName, long id){
        this.photoUrlList = photoUrlList;
        this.screenName = screenName;
        this.id = id;
    }

    public void setPosition(int position){
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        // Only the first URL decides between video and photos, so the list must hold at least one
        // entry.
        String firstUrl = photoUrlList.get(0);
        if (firstUrl.contains(".mp4"))
            GizaHelper.playVideo(firstUrl,context);

            //launch the photo
        else {
            Intent viewPhoto = new Intent("com.selsatia.giza.broadcast.open.photo");
            viewPhoto.putExtra("photo_url", photoUrlList);
            // substring(1) drops the first character of screenName, and the link ends in "/photo/"
            // with no index appended here.
            viewPhoto.putExtra("tweet_url", "http://twitter.com/" + screenName.substring(1) + "/status/" + String.valueOf(id) + "/photo/");
            viewPhoto.putExtra("position", position);
            LocalBroadcastManager.getInstance(context).sendBroadcast(viewPhoto);
        }
    }
}
