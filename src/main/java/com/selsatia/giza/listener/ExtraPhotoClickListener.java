/*
 * Lets a tap on one of up to four photo thumbnails load that photo into a shared larger ImageView
 * and move an extra view to the tapped thumbnail. A click first cancels any Picasso request still
 * pending for the ImageView, so a slower earlier load cannot overwrite the newly chosen photo. It
 * then maps the thumbnail id to its index in the URL list.
 */
package com.selsatia.giza.listener;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.selsatia.giza.R;
import com.selsatia.giza.tools.GizaHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ExtraPhotoClickListener implements View.OnClickListener {
    private ImageView imageView;
    private ArrayList<String> photoUrlList;
    private Context context;
    private View extra;
    private PhotoClickListener photoClickListener;
    private PhotoLongClickListener photoLongClickListener;

    public ExtraPhotoClickListener() {

    }

    public void setArguments(ImageView imageView, ArrayList<String> photoUrlList, Context context, View extra, PhotoClickListener photoClickListener, PhotoLongClickListener photoLongClickListener) {
        this.imageView = imageView;
        this.photoUrlList = photoUrlList;
        this.context = context;
        this.extra = extra;
        this.photoClickListener = photoClickListener;
        this.photoLongClickListener = photoLongClickListener;

    }

    @Override
    public void onClick(View view) {
        Picasso.with(context).cancelRequest(imageView);
        // Thumbnail n reads index n-1, so the list needs at least n entries; for example, a tap on
        // status_photo_3 reads photoUrlList.get(2).
        switch (view.getId()) {
            case R.id.status_photo_1:
                showPhoto(photoUrlList.get(0), R.id.status_photo_1, 0);
                break;
            case R.id.status_photo_2:
                showPhoto(photoUrlList.get(1), R.id.status_photo_2, 1);
                break;
            case R.id.status_photo_3:
                showPhoto(photoUrlList.get(2), R.id.status_photo_3, 2);
                break;
            case R.id.status_photo_4:
                showPhoto(photoUrlList.get(3), R.id.status_photo_4, 3);
                break;
        }
    }

    private void showPhoto(String photoUrl, int id, int position) {
        // An empty URL leaves the view and the extra as they are, apart from the cancelled
        // request.
        if (!"".equals(photoUrl)) {
            GizaHelper.loadPhoto(context, photoUrl, imageView, photoClickListener, photoLongClickListener, position);
            GizaHelper.moveExtra(extra, id);
        }
    }
}
