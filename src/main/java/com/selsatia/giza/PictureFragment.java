/*
 * Shows one photo from a tweet's photo list full screen, with a strip of up to four thumbnails for
 * switching between the photos. newInstance packs the URL list, tweet URL and start index into the
 * arguments, which onCreate reads back. onCreateView then loads the start photo and sets up the
 * thumbnails. A thumbnail tap goes through onClick to loadPicture, which updates mPosition and
 * mPhotoUrl. The save and tweet-photo menu actions read those two fields, so they always act on
 * the photo currently shown.
 */
package com.selsatia.giza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selsatia.giza.tasks.SavePictureTask;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.TouchImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PictureFragment extends Fragment implements View.OnClickListener {
    public static final String PHOTO_URL = "photo_url";
    public static final String TWEET_URL = "tweet_url";
    public static final String POSITION = "position";
    public static final String BROADCAST_OPEN_PHOTO = "com.selsatia.giza.broadcast.open.photo";

    private ActionBar mActionBar;

    /**
     * Index into mPhotoUrlList of the photo on screen; it changes only when loadPicture accepts a
     * non-empty slot.
     */
    private int mPosition;
    private ArrayList<String> mPhotoUrlList;

    private TouchImageView mTouchImageView;

    private String mPhotoUrl;
    private String mTweetUrl;

    /**
     * The values go into the argument Bundle rather than fields so that they survive the fragment
     * being recreated; onCreate restores them under the same keys.
     */
    public static PictureFragment newInstance(ArrayList<String> photoUrlList, String tweetUrl, int position) {
        PictureFragment fragment = new PictureFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(PHOTO_URL, photoUrlList);
        args.putString(TWEET_URL, tweetUrl);
        args.putInt(POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public PictureFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting assumes the host is an AppCompatActivity, otherwise a ClassCastException is
        // thrown here; the support action bar can still be null, which onResume checks.
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPhotoUrlList = getArguments().getStringArrayList(PHOTO_URL);
            mTweetUrl = getArguments().getString(TWEET_URL);
            mPosition = getArguments().getInt(POSITION);
        }
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_picture, container, false);

        mTouchImageView = (TouchImageView) root.findViewById(R.id.touchImageView);

        // Load picture
        loadPicture(mPosition);

        // Tabbed photo
        initTabs(root);

        return root;
    }

    /**
     * Loads the photo at position into the zoomable view with Picasso and records it as current.
     * The position must be within mPhotoUrlList, since get is called before any check.
     */
    private void loadPicture(int position) {
        // An empty slot keeps the photo on screen.
        if ("".equals(mPhotoUrlList.get(position))) {
            return;
        }
        mPosition = position;
        mPhotoUrl = mPhotoUrlList.get(position);
        Picasso.with(getActivity())
                .load(mPhotoUrl)
                .into(mTouchImageView);
    }

    /**
     * Thumbnails appear only when there are at least two photos, and only indices 0 to 3 have a
     * thumbnail view. For example, with three URLs the strip is made visible and thumbnails 1 to 3
     * are loaded, while the fourth view gets no image and no click listener.
     */
    private void initTabs(View root) {
        // Tabbed photo
        if (mPhotoUrlList.size() > 1) {
            root.findViewById(R.id.picture_tab).setVisibility(View.VISIBLE);
            for (int i = 0; i < mPhotoUrlList.size(); i++) {
                switch (i) {
                    case 0:
                        ImageView imageView1 = (ImageView) root.findViewById(R.id.status_photo_1);
                        loadTabPhoto(imageView1, mPhotoUrlList.get(0));
                        break;
                    case 1:
                        ImageView imageView2 = (ImageView) root.findViewById(R.id.status_photo_2);
                        loadTabPhoto(imageView2, mPhotoUrlList.get(1));
                        break;
                    case 2:
                        ImageView imageView3 = (ImageView) root.findViewById(R.id.status_photo_3);
                        loadTabPhoto(imageView3, mPhotoUrlList.get(2));
                        break;
                    case 3:
                        ImageView imageView4 = (ImageView) root.findViewById(R.id.status_photo_4);
                        loadTabPhoto(imageView4, mPhotoUrlList.get(3));
                        break;
                }
            }
        }
    }

    private void loadTabPhoto(ImageView imageView, String url) {
        // The listener is attached even for an empty URL; tapping that thumbnail then reaches
        // loadPicture, which ignores the empty slot and keeps the current photo.
        imageView.setOnClickListener(this);
        if (!"".equals(url)) {
            Picasso picasso = Picasso.with(getActivity());
            // fit and centerCrop scale the download to the thumbnail's size, filling it and
            // cropping the overflow.
            picasso.load(url)
                    .fit()
                    .centerCrop()
                    .into(imageView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActionBar != null) {
            // Clears whatever title, subtitle and custom view the previous screen left in the
            // shared action bar.
            mActionBar.setTitle("");
            mActionBar.setSubtitle("");
            mActionBar.setDisplayShowCustomEnabled(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.photo, menu);
        // The shared photo menu resource also holds search, list and follow items, which are
        // hidden here.
        GizaHelper.hideMenuItem(menu, R.id.action_search);
        GizaHelper.hideMenuItem(menu, R.id.action_list_create);
        GizaHelper.hideMenuItem(menu, R.id.action_list_edit);
        GizaHelper.hideMenuItem(menu, R.id.action_follow_tweet);
        GizaHelper.hideMenuItem(menu, R.id.action_list_reorder);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // The saved URL is the one loadPicture last set, so the photo on screen is the one
            // written.
            if (!"".equals(mPhotoUrl))
                new SavePictureTask(getActivity()).execute(mPhotoUrl);
        } else if (id == R.id.action_tweet_photo) {
            Intent intent = new Intent("com.selsatia.giza.broadcast.compose");
            intent.putExtra("reply_to_status_id", 0L);
            // The photo number is one-based: with mPosition 1 the reply text is the tweet URL
            // followed by "2".
            intent.putExtra("reply_text", mTweetUrl + String.valueOf(mPosition + 1));
            intent.putExtra("origin_text", "");
            // The compose request goes out as a local broadcast, so only receivers registered in
            // this app process get it.
            LocalBroadcastManager.getInstance(getActivity())
                    .sendBroadcast(intent);
        } else {
            // Any other item falls through to the default handling, and its result becomes the
            // return value.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        // Each thumbnail id maps to its fixed list index. Only thumbnails that initTabs gave a
        // photo slot have this fragment as listener, so the index passed is within the list.
        int id = v.getId();
        switch (id) {
            case R.id.status_photo_1:
                loadPicture(0);
                break;
            case R.id.status_photo_2:
                loadPicture(1);
                break;
            case R.id.status_photo_3:
                loadPicture(2);
                break;
            case R.id.status_photo_4:
                loadPicture(3);
                break;
        }
    }
}
