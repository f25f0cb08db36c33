/*
 * On a long press, shows a menu built from the menu_save_photo array and starts a SavePictureTask
 * for the stored photo URL when the first item is picked.
 */
package com.selsatia.giza.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.selsatia.giza.R;
import com.selsatia.giza.tasks.SavePictureTask;

public class PhotoLongClickListener implements View.OnLongClickListener{
    private String photoUrl;
    private Context mContext;
    /**
     * Must run before the long press, since the dialog is built with this context.
     */
    public void setArguments(String photoUrl,Context context){
        this.photoUrl = photoUrl;
        this.mContext = context;
    }


    @Override
    public boolean onLongClick(View v) {
        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
        adb.setItems(R.array.menu_save_photo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only item 0 has an action; other items just close the list, and an empty URL
                // starts nothing.
                switch(i){
                    case 0:
                        if(!"".equals(photoUrl)) {
                            SavePictureTask savePictureTask = new SavePictureTask(mContext);

                            savePictureTask.execute(photoUrl);
                        }
                }
            }
        });
        adb.create().show();
        // Returning true consumes the long press, so lifting the finger does not also click and
        // open the photo.
        return true;
    }
}
