/*
 * A text span, drawn blue without an underline, that broadcasts its own text inside the app when
 * tapped. A tap is ignored if a long click was just handled, and the long-click flag is reset on
 * every tap.
 */
package com.selsatia.giza.tools;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.selsatia.giza.R;

public class ClickableTextSpan extends ClickableSpan {

    Context mContext;
    String mText;

    public ClickableTextSpan(Context context, String text) {
        this.mContext = context;
        this.mText = text;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // When GizaHelper.isM() is true, the getColor overload that takes a Theme is used;
        // otherwise the single-argument form is used.
        if(GizaHelper.isM())
            ds.setColor(mContext.getResources().getColor(R.color.text_blue, null));
        else
            ds.setColor(mContext.getResources().getColor(R.color.text_blue));
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View textView) {
        // A tap that follows a long click sends nothing. The flag is cleared below, so the next
        // tap does broadcast.
        if(!GizaHelper.getLongClick()) {
            GizaHelper.setClick(true);
            Intent intentText = new Intent("com.selsatia.giza.broadcast.text.click");
            intentText.putExtra("clicked_text", mText);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentText);
        }
        GizaHelper.setLongClick(false);
    }

}
