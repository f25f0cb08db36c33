/*
 * Builds and shows a title-less popup menu for one tweet, whose four entries copy a status link,
 * share the tweet text, delete the tweet, or copy its text. setArguments must run before a click,
 * since every entry reads the fields it stores. Each click inflates a fresh dialog and wires its
 * entries as inner listeners that capture that dialog and dismiss it when done. The delete entry
 * shows only when the tweet's screen name equals the login screen name, and it checks again
 * against the name saved in shared preferences before asking for confirmation and starting a
 * DeleteTweetTask.
 */
package com.selsatia.giza.listener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;

import com.selsatia.giza.R;
import com.selsatia.giza.tasks.DeleteTweetTask;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

public class ExtraClickListener implements View.OnClickListener {
    private long statusId;
    private String screenName;
    private Context mContext;
    private String quote;
    private String loginScreenName;


    public ExtraClickListener() {

    }

    /**
     * quote is the text that gets shared and copied; context is used both to build dialogs and to
     * start activities.
     */
    public void setArguments(long statusId, String screenName, String quote, Context context,String loginScreenName) {
        this.statusId = statusId;
        this.screenName = screenName;
        this.quote = quote;
        this.mContext = context;
        this.loginScreenName = loginScreenName;

    }


    @Override
    public void onClick(View view) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_menu);
        final View menu_1 = dialog.findViewById(R.id.dialog_menu_1);
        // Each entry is wired only when the layout contains it; a missing view leaves that entry
        // without an action.
        if (menu_1 != null)
            menu_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // screenName is stored with a leading "@", which the link leaves out.
                    String link = "https://twitter.com/" + screenName.replace("@", "") + "/status/" + statusId;
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Tweet", link);
                    // Replaces whatever was on the clipboard; the toast then confirms and the menu
                    // closes.
                    clipboard.setPrimaryClip(clip);
                    GizaHelper.makeToast(R.string.toast_copy_link, mContext, R.color.bg_green);
                    dialog.dismiss();
                }
            });
        final View menu_2 = dialog.findViewById(R.id.dialog_menu_2);
        if (menu_2 != null)
            menu_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the tweet text as plain text through the system chooser, so the user
                    // picks the receiving app each time.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, quote);
                    sendIntent.setType("text/plain");
                    mContext.startActivity(Intent.createChooser(sendIntent, mContext.getResources().getText(R.string.share)));
                    dialog.dismiss();
                }
            });

        final View menu_3 = dialog.findViewById(R.id.dialog_menu_3);
        if (menu_3 != null)
            //user can delete own tweet

            if (screenName.equals(loginScreenName)) {
                // The comparison is exact and case-sensitive, so both names must be written the
                // same way, including any leading "@", for the entry to appear.
                menu_3.setVisibility(View.VISIBLE);
                menu_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The preferences file name joins "main_activity" with the login user's
                        // token, so each account reads its own stored screen name; a missing entry
                        // yields "", which fails the check for any non-empty screenName and shows
                        // the red toast.
                        SharedPreferences shared = mContext.getSharedPreferences("main_activity" + TwitterRest.getLoginUserToken(mContext), Context.MODE_PRIVATE);
                        String userScreenName = shared.getString("screen_name", "");
                        if (screenName.equals(userScreenName)) {
                            // Deletion needs a second confirmation; only the positive button
                            // starts the task, with statusId as its argument.
                            AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(mContext);
                            deleteBuilder.setMessage(R.string.delete_tweet)
                                    .setPositiveButton(R.string.layout_delete, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            DeleteTweetTask deleteTweetTask = new DeleteTweetTask(mContext);
                                            deleteTweetTask.execute(statusId);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel_login, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User cancelled the dialog

                                            dialog.dismiss();
                                        }
                                    });
                            // Create the AlertDialog object and show it
                            deleteBuilder.create().show();
                        } else {
                            GizaHelper.makeToast(R.string.delete_tweet_failed, mContext, R.color.bg_red);
                        }
                        // The menu closes right away in both branches, while the confirmation
                        // dialog, if shown, stays open on its own.
                        dialog.dismiss();
                    }
                });
            } else
                menu_3.setVisibility(View.GONE);

        final View menu_4 = dialog.findViewById(R.id.dialog_menu_4);
        if (menu_4 != null)
            menu_4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Unlike the first entry, this copies the tweet text held in quote, not a
                    // link.
                    ClipData clip = ClipData.newPlainText("Tweet", quote);
                    clipboard.setPrimaryClip(clip);
                    GizaHelper.makeToast(R.string.toast_copy_link, mContext, R.color.bg_green);
                    dialog.dismiss();
                }
            });
        dialog.show();

    }
}
