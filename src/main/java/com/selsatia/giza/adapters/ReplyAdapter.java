/*
 * Renders a cursor of statuses as a conversation around one focused status, showing for each row
 * its position tag, author, avatar, relative time, linked text and up to one main photo plus four
 * ribbon thumbnails. newView inflates a row once and creates its click listeners, storing them as
 * view tags keyed by child view ids. bindView runs for every cursor row, reads those listeners
 * back and resets their arguments instead of allocating new ones. The constructor reads
 * preferences that fix layout, font, preview and avatar shape for the adapter's lifetime.
 * setChatEditText and setReplyListener connect each row's add-to-chat button to an outside reply
 * field.
 */
package com.selsatia.giza.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatia.giza.R;
import com.selsatia.giza.listener.ExtraPhotoClickListener;
import com.selsatia.giza.listener.PhotoClickListener;
import com.selsatia.giza.listener.PhotoLongClickListener;
import com.selsatia.giza.listener.ReplyClickListener;
import com.selsatia.giza.listener.UserClickListener;
import com.selsatia.giza.tools.CircleTransformation;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

public class ReplyAdapter extends CursorAdapter {
    
    // Offset added to the photo view id to store its long-click listener as a separate tag
    private static final int LONG_CLICK_EXTRA_CODE = 915;
    
    /**
     * These four flags are read once in the constructor, so a preference change only takes effect
     * in a newly built adapter.
     */
    private final boolean mCompact;
    private final boolean mLightFont;
    private final boolean mImagePreview;
    private final boolean mCircularImage;
    
    /**
     * The default of 15 is always replaced in the constructor by the helper's value.
     */
    private int mFontSize = 15;
    /**
     * Each row's alias id is compared against this id to choose its tag, and it is also passed to
     * the photo listener and the link builder.
     */
    private long statusId;
    private ReplyClickListener mReplyListener;
    /**
     * Stays null until setChatEditText is called; while it is null, add-to-chat clicks do nothing.
     */
    private TextView mReplyTo;
    
    /**
     * Each row gets one instance, created in newView, whose screen name is overwritten on every
     * bind.
     */
    private class AddToChatClickListener implements View.OnClickListener {
        
        private String screenName;
        
        public void setScreenName(String screenName) {
            this.screenName = screenName;
        }
        
        @Override
        public void onClick(View v) {
            if (mReplyTo != null) {
                String currentText = mReplyTo.getText().toString();
                // This is a substring test, so a name already in the text is never added twice,
                // and a name contained in another is skipped too: with text "abc " and screenName
                // "ab", nothing is appended.
                if (!currentText.contains(screenName)) {
                    // The trailing space separates the next appended name, e.g. "" plus "abc"
                    // gives "abc ", then "abc xy ".
                    String replyTo = currentText + screenName + " ";
                    mReplyTo.setText(replyTo);
                    // The listener receives the same string that was put into the field, so both
                    // stay in step.
                    if (mReplyListener != null) {
                        mReplyListener.updateReply(replyTo);
                    }
                }
            }
        }
    }
    
    /**
     * Caches a row's child views, so bindView avoids calling findViewById for each row it binds.
     */
    private static class ViewHolder {
        
        TextView tag;
        TextView title;
        ImageView image;
        TextView subtitle;
        TextView text;
        View addToChat;
        ImageView photo;
        
        ImageView photo1;
        ImageView photo2;
        ImageView photo3;
        ImageView photo4;
        View photoRibbon;
    }
    
    public ReplyAdapter(Context context, Cursor cursor, long statusId) {
        super(context, cursor, 0);
        mFontSize = GizaHelper.getFontSize(context);
        this.statusId = statusId;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mCompact = prefs.getBoolean("compact", false);
        mLightFont = prefs.getBoolean("light_font", true);
        mImagePreview = prefs.getBoolean("image_preview", true);
        mCircularImage = prefs.getBoolean("circular_image", true);
    }
    
    public void setChatEditText(TextView text) {
        mReplyTo = text;
    }
    
    public void setReplyListener(ReplyClickListener listener) {
        mReplyListener = listener;
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is chosen once per adapter, and bindView relies on both layouts containing
        // every id looked up below.
        View convertView = inflater.inflate(mCompact ? R.layout.row_reply_compact : R.layout.row_reply, parent, false);
        
        if (convertView != null) {
            ViewHolder holder = new ViewHolder();
            UserClickListener userClickListener = new UserClickListener();
            holder.tag = (TextView) convertView.findViewById(R.id.status_tag);
            holder.title = (TextView) convertView.findViewById(R.id.status_title);
            holder.title.setOnClickListener(userClickListener);
            holder.image = (ImageView) convertView.findViewById(R.id.status_image);
            holder.image.setOnClickListener(userClickListener);
            // Keyed by the avatar's id, so bindView can fetch this same listener and set the row's
            // user id.
            convertView.setTag(holder.image.getId(), userClickListener);
            holder.subtitle = (TextView) convertView.findViewById(R.id.status_subtitle);
            holder.subtitle.setOnClickListener(userClickListener);
            holder.text = (TextView) convertView.findViewById(R.id.status_text);
            // Needed so the clickable spans built by addTextLink respond to taps.
            holder.text.setMovementMethod(LinkMovementMethod.getInstance());
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
            holder.text.setTypeface(mLightFont ? Typeface.create("sans-serif-light", Typeface.NORMAL) 
                    : Typeface.create("sans-serif", Typeface.NORMAL));
            holder.addToChat = convertView.findViewById(R.id.add_user_to_chat);
            AddToChatClickListener addToChatListener = new AddToChatClickListener();
            holder.addToChat.setOnClickListener(addToChatListener);
            convertView.setTag(holder.addToChat.getId(), addToChatListener);
            holder.photo = (ImageView) convertView.findViewById(R.id.status_photo);
            PhotoClickListener photoListener = new PhotoClickListener();
            holder.photo.setOnClickListener(photoListener);
            convertView.setTag(holder.photo.getId(), photoListener);
            PhotoLongClickListener photoLongListener = new PhotoLongClickListener();
            holder.photo.setOnLongClickListener(photoLongListener);
            // The photo's own id already holds the click listener, so the long-click listener
            // needs a different key.
            convertView.setTag(holder.photo.getId() + LONG_CLICK_EXTRA_CODE , photoLongListener);
            // One listener serves all four thumbnails; it is stored under the ribbon's id for
            // bindView to update.
            ExtraPhotoClickListener extraPhotoListener = new ExtraPhotoClickListener();
            holder.photo1 = (ImageView) convertView.findViewById(R.id.status_photo_1);
            holder.photo1.setOnClickListener(extraPhotoListener);
            holder.photo2 = (ImageView) convertView.findViewById(R.id.status_photo_2);
            holder.photo2.setOnClickListener(extraPhotoListener);
            holder.photo3 = (ImageView) convertView.findViewById(R.id.status_photo_3);
            holder.photo3.setOnClickListener(extraPhotoListener);
            holder.photo4 = (ImageView) convertView.findViewById(R.id.status_photo_4);
            holder.photo4.setOnClickListener(extraPhotoListener);
            holder.photoRibbon = convertView.findViewById(R.id.status_photo_ribbon);
            convertView.setTag(holder.photoRibbon.getId(), extraPhotoListener);
            // The unkeyed tag holds the holder, which bindView casts back without any check.
            convertView.setTag(holder);
        }
        
        return convertView;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Columns are looked up by name on every bind; getColumnIndex returns -1 for a missing
        // column, which makes the getter fail.
        long aliasId = cursor.getLong(cursor.getColumnIndex("status_id_alias"));
        String text = cursor.getString(cursor.getColumnIndex("text"));
        String screenName = cursor.getString(cursor.getColumnIndex("screen_name"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String imageUrl = cursor.getString(cursor.getColumnIndex("image"));
        String photoUrl = cursor.getString(cursor.getColumnIndex("photo_url"));
        String realUrl = cursor.getString(cursor.getColumnIndex("real_url"));
        long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
        
        // With statusId 100, an alias of 90 gives "in reply to", 100 gives "origin" and 120 gives
        // "reply".
        if (aliasId < statusId)
            holder.tag.setText(context.getString(R.string.in_reply_to));
        else if (aliasId == statusId)
            holder.tag.setText(context.getString(R.string.origin));
        else
            holder.tag.setText(context.getString(R.string.reply));
        
        // Rebinding the screen name matters because recycled views would otherwise add the
        // previous row's user.
        AddToChatClickListener addToChatListener = (AddToChatClickListener) view.getTag(holder.addToChat.getId());
        addToChatListener.setScreenName(screenName);
        
        holder.title.setText(name);
    
        // created_at is read as epoch milliseconds, the unit DateUtils expects, and is shown as a
        // span relative to now at one-second resolution.
        long time = cursor.getLong(cursor.getColumnIndex("created_at"));
        String dateTime = DateUtils.getRelativeTimeSpanString(time,
                System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString();
        // The compact layout drops the screen name and keeps only the time.
        holder.subtitle.setText(mCompact ? dateTime : screenName + " - " + dateTime);
    
        // Cancelling first means a pending avatar load for the row that last used this view cannot
        // land after rebinding, even when this row has no image URL.
        Picasso.with(context).cancelRequest(holder.image);
        if (!"".equals(imageUrl)) {
            Picasso.with(context)
                    .load(imageUrl)
                    .fit()
                    .transform(mCircularImage ? new CircleTransformation() : new RoundedTransformation())
                    .tag("picasso_tag")
                    .into(holder.image);
        }
        UserClickListener userClickListener = (UserClickListener) view.getTag(holder.image.getId());
        userClickListener.setUserId(userId);
    
        // Every photo view and the ribbon are reset on each bind because views are recycled; later
        // steps show only what this row needs.
        GizaHelper.hideImageView(holder.photo, context);
        GizaHelper.hideImageView(holder.photo1, context);
        GizaHelper.hideImageView(holder.photo2, context);
        GizaHelper.hideImageView(holder.photo3, context);
        GizaHelper.hideImageView(holder.photo4, context);
        holder.photoRibbon.setVisibility(View.GONE);
        
        // Remains empty when no preview is shown, and is still passed to addTextLink below.
        ArrayList<String> photoUrls = new ArrayList<>();
        // photo_url holds URLs joined by ";"; previews are skipped when the value is empty,
        // mentions ".mp4", or previews are turned off.
        if (!"".equals(photoUrl) && !photoUrl.contains(".mp4") && mImagePreview) {
            // For "a;b;c" this yields [a, b, c]. A value like ";b" yields an empty first entry,
            // which the check below rejects, so no photo is shown.
            photoUrls = new ArrayList<>(Arrays.asList(photoUrl.split(";")));
            String firstUrl = photoUrls.get(0);
            if (!"".equals(firstUrl)) {
                PhotoClickListener photoClickListener = (PhotoClickListener) view.getTag(holder.photo.getId());
                photoClickListener.setArguments(photoUrls, screenName, statusId);
                PhotoLongClickListener photoLongListener = (PhotoLongClickListener) view.getTag(holder.photo.getId() + LONG_CLICK_EXTRA_CODE);
    
                holder.photo.setVisibility(View.VISIBLE);
                GizaHelper.loadPhoto(context, firstUrl, holder.photo, photoClickListener, photoLongListener, 0);
    
                // The main photo's listeners are handed on so the thumbnail listener can use them.
                loadExtraPhotos(photoUrls, firstUrl, holder, view, context, photoClickListener, photoLongListener);
            }
        }
    
        // Link building happens after photo handling, because it receives the possibly empty
        // photoUrls list.
        SpannableStringBuilder spannableString = GizaHelper.addTextLink(text, context, realUrl, photoUrls, screenName, statusId);
        holder.text.setText(spannableString);
    }
    
    /**
     * Shows the thumbnail ribbon only when the row has more than one photo URL; a single photo
     * appears only in the main view.
     */
    private void loadExtraPhotos(ArrayList<String> photoUrls, String firstUrl, ViewHolder holder, View view,
                                 Context context, PhotoClickListener photoClickListener, PhotoLongClickListener photoLongClickListener) {
        
        if (photoUrls.size() > 1) {
            holder.photoRibbon.setVisibility(View.VISIBLE);
            ExtraPhotoClickListener extraPhotoListener = (ExtraPhotoClickListener) view.getTag(holder.photoRibbon.getId());
            // The shared thumbnail listener receives the main photo view, the URL list, the ribbon
            // and the main photo's listeners for this row.
            extraPhotoListener.setArguments(holder.photo, photoUrls, context, holder.photoRibbon, photoClickListener,
                    photoLongClickListener);
            
            // Indexes 0 to 3 map to the four thumbnails, so a fifth URL or later gets no
            // thumbnail; an empty entry leaves its slot hidden.
            for (int i = 0; i < photoUrls.size(); i++) {
                String photoExtra = photoUrls.get(i);
                if (!"".equals(photoExtra)) {
                    switch (i) {
                        case 0:
                            // Index 0 uses firstUrl, which equals photoUrls.get(0). Only this case
                            // also calls moveExtra with the first thumbnail's id.
                            GizaHelper.showExtra(firstUrl, holder.photo1, context);
                            GizaHelper.moveExtra(holder.photoRibbon, R.id.status_photo_1);
                            break;
                        case 1:
                            GizaHelper.showExtra(photoExtra, holder.photo2, context);
                            break;
                        case 2:
                            GizaHelper.showExtra(photoExtra, holder.photo3, context);
                            break;
                        case 3:
                            GizaHelper.showExtra(photoExtra, holder.photo4, context);
                            break;
                    }
                }
            }
        }
    }
    
}
