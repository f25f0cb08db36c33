/*
 * Runs a compose screen that takes text or an image shared through ACTION_SEND and lets the user
 * attach a photo from the album or camera, pick which stored account posts, and complete @mentions
 * from a local user table. The text, the image path in mImagePath and the account tokens are
 * handed to ComposeTask. A TextWatcher keeps mCount as the remaining character budget, and the
 * photo code adds to or subtracts from that same number. Three local broadcast receivers,
 * registered only between onResume and onPause, react to the prepare, send and failed broadcasts
 * by changing the send item's title, showing a toast or finishing.
 */
package com.selsatia.giza;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selsatia.giza.tasks.ComposeTask;
import com.selsatia.giza.tools.CircleTransformation;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.RoundedTransformation;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareActivity extends AppCompatActivity {
    public static final String SHARED_PREF = "share_activity";
    /**
     * Keys into mComposeShared; the presence of API_UPDATE_TIME decides whether the other four are
     * read at all.
     */
    private static final String API_UPDATE_TIME = "api_update_time";
    private static final String API_MEDIA_CHAR = "api_media_char";
    private static final String API_HTTP_LENGTH = "api_http_length";
    private static final String API_HTTPS_LENGTH = "api_https_length";
    private static final String API_IMAGE_SIZE = "api_image_size";
    /**
     * Request codes that onActivityResult uses to tell an album pick from a camera shot.
     */
    private static final int REQUEST_ALBUM = 1;
    private static final int REQUEST_CAMERA = 100;
    /**
     * Base of the remaining-character count that afterTextChanged starts from before subtracting
     * text and media length.
     */
    private static final int MAX_WORD = 140;
    /**
     * An empty string means no photo is attached; the counter code and sendClick both test for it.
     */
    private String mImagePath = "";
    private boolean mCircularImage;
    private MenuItem mMenuSend;
    private EditText mEditText;
    private TextView mCount;
    private ImageView mImageView;
    private ImageButton mDelete;
    private View mImageBar;
    private View mAlbum, mCamera;
    private ImageView mUserImage;
    private TextView mTitle, mSubtitle;
    private SharedPreferences mComposeShared;
    private SharedPreferences mMainPref;
    private InputMethodManager mInput;
    private BroadcastReceiver mComposePrepareReceiver, mComposeSendReceiver, mComposeFailedReceiver;
    private GridView mSuggestUser;
    private AutoCursorAdapter mSuggestUserAdapter;
    private TextWatcher mTextWatcher;
    private Editable mText;
    /**
     * Together with mTokenSecret, stays null while the logged-in account is chosen, and holds the
     * other account's credentials after the account dialog picks a different row.
     */
    private String mToken;
    private String mTokenSecret;
    private Uri mCameraUri;
    /**
     * These defaults apply until getTwitterAPIConfiguration replaces them from preferences; the
     * size limit is in bytes, 3145728 being 3 × 1048576.
     */
    private int mApiMediaChar = 23;
    private int mApiHttpLength = 22;
    private int mApiHttpsLength = 23;
    private int mApiPhotoSizeLimit = 3145728;
    /**
     * mStart is the index of the '@' that opened the mention being typed and mEnd the exclusive
     * end of that mention; -1 in both means no mention is in progress.
     */
    private int mStart = -1;
    private int mEnd = -1;
    private char mAt = "@".charAt(0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the layout is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Both preference files are keyed by the logged-in user's token, so each account keeps its
        // own values.
        mComposeShared = getSharedPreferences("compose_fragment" + TwitterRest.getLoginUserToken(this), Context.MODE_PRIVATE);
        mMainPref = getSharedPreferences("main_activity" + TwitterRest.getLoginUserToken(this), Context.MODE_PRIVATE);
        mInput = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mCircularImage = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("circular_image", true);
        // createView needs mMainPref from above.
        createView();
        initActionBar();
        // Must run before getShareContent, because it sets mEditText and attaches the TextWatcher
        // that computes the count for the shared text.
        initAutoCompleteTextView();
        // Runs before getShareContent so that a shared image is checked against the stored size
        // limit and media length rather than the defaults.
        getTwitterAPIConfiguration();
        showKeyboard();
        getShareContent();
        // The receivers only need to exist before onResume registers them.
        createBroadcastReceiver();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.title_compose));
            actionBar.setSubtitle("");
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compose, menu);
        mMenuSend = menu.findItem(R.id.action_send);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_send:
                // The title doubles as a send lock: the prepare receiver changes it to the sending
                // text, so a second tap does nothing until the failed receiver restores it.
                if (mMenuSend.getTitle().equals(getString(R.string.layout_send))) {
                    hideKeyboard();
                    sendClick();
                }
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means broadcasts that arrive while the
        // activity is paused are not handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(mComposePrepareReceiver, new IntentFilter("com.selsatia.giza.broadcast.prepare"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mComposeSendReceiver, new IntentFilter("com.selsatia.giza.broadcast.send"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mComposeFailedReceiver, new IntentFilter("com.selsatia.giza.broadcast.failed"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mComposePrepareReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mComposeSendReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mComposeFailedReceiver);
    }

    private void createBroadcastReceiver() {
        mComposePrepareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // mMenuSend is assigned in onCreateOptionsMenu.
                mMenuSend.setTitle(getString(R.string.layout_sending));
                GizaHelper.makeToast(R.string.toast_tweet_sending, ShareActivity.this, R.color.bg_blue);
            }
        };
        mComposeSendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                GizaHelper.makeToast(R.string.toast_tweet_send, ShareActivity.this, R.color.bg_green);
                // On a successful send the screen closes.
                finish();
            }
        };
        mComposeFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                GizaHelper.makeToast(R.string.toast_tweet_failed, ShareActivity.this, R.color.bg_red);
                // Restoring the title re-enables the send item so the user can retry.
                mMenuSend.setTitle(getString(R.string.layout_send));
            }
        };
    }

    private void getShareContent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    mEditText.setText(sharedText);
                }
                mImagePath = "";
            } else if (type.startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                displayTweetPhoto(imageUri);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mImageView != null) {
            // Releases the preview bitmap while the activity is not visible. onRestart loads it
            // again.
            mImageView.setImageBitmap(null);
            mImageView.destroyDrawingCache();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the preview that onStop released, using the stored file path.
        if (!"".equals(mImagePath)) {
            Picasso.with(this).load(new File(mImagePath)).fit().centerInside().into(mImageView);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Detaches every listener set in createView, createAccountList and
        // initAutoCompleteTextView, including the TextWatcher.
        mAlbum.setOnClickListener(null);
        mCamera.setOnClickListener(null);
        mDelete.setOnClickListener(null);
        mTitle.setOnClickListener(null);
        mSubtitle.setOnClickListener(null);
        mUserImage.setOnClickListener(null);
        mSuggestUser.setOnItemClickListener(null);
        mSuggestUser.setOnTouchListener(null);
        mEditText.removeTextChangedListener(mTextWatcher);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Album results carry the picked URI in data, while camera results use mCameraUri
            // stored before the camera was launched.
            if (requestCode == REQUEST_ALBUM || requestCode == REQUEST_CAMERA) {
                // A camera shot is in the row given as its output.
                Uri imageUri = requestCode == REQUEST_CAMERA ? mCameraUri : data.getData();
                displayTweetPhoto(imageUri);
            }
        } else if (requestCode == REQUEST_CAMERA && mCameraUri != null) {
            // A cancelled shot leaves its row empty, so the row is removed.
            getContentResolver().delete(mCameraUri, null, null);
        }
    }

    /**
     * Resolves the URI to a file path through its MediaStore DATA column, falling back to the
     * URI's own path, then attaches the file if it lies outside the app's data directory and is
     * within mApiPhotoSizeLimit. Any current photo is cleared first, which returns its media
     * length to the counter, so replacing a photo leaves the count unchanged. For example, 100
     * becomes 100 after clearImage adds 23 back to 77, and then 77 again. The old photo is also
     * cleared when the new path is then rejected.
     */
    private void displayTweetPhoto(Uri imageUri) {
        if (imageUri != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(imageUri, projection, null, null, null);
            // A cursor with no rows is closed in the else branch below.
            if (cursor != null && cursor.moveToFirst()) {
                if (!"".equals(mImagePath)) {
                    clearImage();
                }
                String path = null;
                try {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    path = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }

                if (path == null) {
                    path = imageUri.getPath();
                }
                // Files under the app's own data directory are never attached.
                if (path != null && !isInAppDataDir(new File(path))) {
                    File file = new File(path);
                    if (file.length() > mApiPhotoSizeLimit) {
                        GizaHelper.makeToast(R.string.toast_photo_size, ShareActivity.this, R.color.bg_red);
                    } else {
                        mImagePath = path;
                        mImageView.setVisibility(View.VISIBLE);
                        Picasso.with(this).load(new File(mImagePath)).fit().centerInside().into(mImageView);
                        // The counter is read back from the TextView, so it must hold a plain
                        // integer; attaching reserves mApiMediaChar characters, e.g. 140 becomes
                        // 117 with the default of 23.
                        mCount.setText(String.valueOf(Integer.parseInt(String.valueOf(mCount.getText())) - mApiMediaChar));
                        mDelete.setVisibility(View.VISIBLE);
                        mImageBar.setVisibility(View.GONE);
                    }
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks, and appends the separator so a
     * sibling such as ".../pkg2" is not taken as inside ".../pkg". Returns true when the path
     * cannot be resolved, so such a file is treated as inside and rejected.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Wires the album and camera buttons through one shared listener and fills the header from the
     * name, screen_name and image stored in mMainPref.
     */
    private void createView() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                switch (view.getId()) {
                    case R.id.compose_album:
                        albumClick();
                        break;
                    case R.id.compose_camera:
                        cameraClick();
                        break;
                }
            }
        };

        mAlbum = findViewById(R.id.compose_album);
        mAlbum.setOnClickListener(clickListener);

        mCamera = findViewById(R.id.compose_camera);
        mCamera.setOnClickListener(clickListener);

        mImageBar = findViewById(R.id.compose_bottom_bar);
        mCount = (TextView) findViewById(R.id.compose_count);
        mImageView = (ImageView) findViewById(R.id.compose_photo);

        mDelete = (ImageButton) findViewById(R.id.compose_delete);
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearImage();
            }
        });

        mUserImage = (ImageView) findViewById(R.id.compose_image);
        String image = mMainPref.getString("image", "");
        if (!"".equals(image)) {
            Picasso.with(this).load(image).fit().transform(mCircularImage ? new CircleTransformation() : new RoundedTransformation()).into(mUserImage);
        }

        mTitle = (TextView) findViewById(R.id.compose_title);
        String name = mMainPref.getString("name", "");
        mTitle.setText(name);

        mSubtitle = (TextView) findViewById(R.id.compose_subtitle);
        String screenName = mMainPref.getString("screen_name", "");
        mSubtitle.setText(screenName);

        // The account picker is only attached when the account table holds more than one row.
        if (DatabaseUtils.queryNumEntries(GizaHelper.getDbInstance(this), "account") > 1) {
            createAccountList();
        }
    }

    /**
     * Makes the header name, screen name and avatar open a dialog listing the account table by
     * name. A choice updates the header and sets mToken and mTokenSecret, or nulls them when the
     * chosen row's _id equals the logged-in token, which sendClick reads as the default user. The
     * cursor stays open while the dialog is shown, because the click handler moves through it, and
     * it is closed in the dismiss listener.
     */
    private void createAccountList() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
                builder.setTitle(getString(R.string.title_account));
                final Cursor cursor = GizaHelper.getDbInstance(ShareActivity.this).query("account", null, null, null, null, null, null);
                builder.setCursor(cursor, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cursor.moveToPosition(i);

                        mTitle.setText(cursor.getString(cursor.getColumnIndex("name")));
                        mSubtitle.setText(cursor.getString(cursor.getColumnIndex("screen_name")));
                        String image = cursor.getString(cursor.getColumnIndex("image"));
                        if (!"".equals(image)) {
                            Picasso.with(ShareActivity.this).load(image).fit()
                                    .transform(mCircularImage ? new CircleTransformation() : new RoundedTransformation())
                                    .into(mUserImage);
                        }
                        String token = cursor.getString(cursor.getColumnIndex("_id"));

                        if (token.equals(TwitterRest.getLoginUserToken(ShareActivity.this))) {
                            mToken = null;
                            mTokenSecret = null;
                        } else {
                            mToken = token;
                            mTokenSecret = cursor.getString(cursor.getColumnIndex("access_token_secret"));
                        }

                        dialogInterface.dismiss();
                    }
                }, "name");
                AlertDialog alert = builder.create();
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cursor.close();
                    }
                });
                alert.show();
            }
        };

        mTitle.setOnClickListener(listener);
        mSubtitle.setOnClickListener(listener);
        mUserImage.setOnClickListener(listener);
    }

    /**
     * Exact inverse of attaching in displayTweetPhoto: it empties the path, hides the preview and
     * delete button, shows the photo bar again and adds mApiMediaChar back to the counter.
     */
    private void clearImage() {
        mImagePath = "";
        mImageView.setImageBitmap(null);
        mImageView.destroyDrawingCache();
        mCount.setText(String.valueOf(Integer.parseInt(String.valueOf(mCount.getText())) + mApiMediaChar));
        mImageView.setVisibility(View.GONE);
        mDelete.setVisibility(View.GONE);
        mImageBar.setVisibility(View.VISIBLE);
    }

    private void sendClick() {
        Editable text = mEditText.getText();
        // Sending needs non-empty text and a count that is not negative. A null mToken means the
        // logged-in account, which is what the defaultUser flag carries.
        if (text != null && text.length() > 0 && Integer.valueOf(mCount.getText().toString()) >= 0) {
            boolean defaultUser = mToken == null;
            ArrayList<String> images = new ArrayList<>();
            if (!"".equals(mImagePath)) {
                images.add(mImagePath);
            }
            // Only the image path is passed; the file is read later by the task.
            new ComposeTask(this, ComposeTask.ComposeType.Share, defaultUser, mToken, mTokenSecret, String.valueOf(mEditText.getText()), images, 0L).execute();
        }
    }

    /**
     * SimpleCursorAdapter binds the name and screen_name columns to the row's text views, and this
     * override also loads the row's image column into auto_image when it is not empty.
     */
    private static class AutoCursorAdapter extends SimpleCursorAdapter {
        public AutoCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            String source = cursor.getString(cursor.getColumnIndex("image"));
            if (!"".equals(source)) {
                ImageView imageView = (ImageView) view.findViewById(R.id.auto_image);
                Picasso.with(context).load(source).fit().into(imageView);
            }
        }
    }

    private void initAutoCompleteTextView() {
        // The adapter starts with no cursor; onTextChanged supplies query results through
        // changeCursor.
        mSuggestUserAdapter = new AutoCursorAdapter(this, R.layout.auto_complete, null, new String[]{"name", "screen_name"}, new int[]{R.id.auto_name, R.id.auto_screen_name}, 0);
        mEditText = (EditText) findViewById(R.id.compose_editor);
        mSuggestUser = (GridView) findViewById(R.id.suggest_user);
        enableInnerGridViewScroll();
        mSuggestUser.setAdapter(mSuggestUserAdapter);
        // Replaces the text from the '@' at mStart up to mEnd in the saved mText with the chosen
        // screen_name, adds a space and moves the caret to the end. Both indexes are then reset so
        // a new mention has to start with another '@'.
        mSuggestUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Cursor c = (Cursor) adapterView.getItemAtPosition(position);
                if (c != null && mStart != -1) {
                    String screenName = c.getString(c.getColumnIndex("screen_name"));
                    if (mText != null && screenName != null) {
                        mText = mText.replace(mStart, mEnd, screenName);
                        mEditText.setText(mText + " ");
                        mEditText.setSelection(mEditText.length());
                    }
                    mStart = -1;
                    mEnd = -1;
                }
            }
        });
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!TextUtils.isEmpty(charSequence) && mEditText.getSelectionStart() > 0) {
                    final int cursor = mEditText.getSelectionStart() - 1;
                    if (charSequence.charAt(cursor) == mAt) {
                        mStart = cursor;
                        mSuggestUserAdapter.changeCursor(null);
                        mSuggestUser.setVisibility(View.GONE);
                    } else if (charSequence.charAt(cursor) == " ".charAt(0)) {
                        mSuggestUserAdapter.changeCursor(null);
                        mSuggestUser.setVisibility(View.GONE);
                    }

                    // Just after typing '@' the index equals length - 1, so no search runs until
                    // one more character follows it.
                    if (mStart >= 0 && mStart < charSequence.length() - 1) {
                        Cursor searchUser = null;
                        mEnd = cursor + 1;
                        if (mEnd > 0 && mEnd <= charSequence.length() && mEnd > mStart) {
                            Pattern pattern = Pattern.compile("@([A-Za-z0-9_]+)");
                            Matcher matcher = pattern.matcher(charSequence.subSequence(mStart, mEnd));
                            while (matcher.find()) {
                                String inputUser = matcher.group();
                                searchUser = GizaHelper.getUserDbInstance(ShareActivity.this, TwitterRest.getLoginUserToken(ShareActivity.this))
                                        .query("user", null, "name LIKE ? OR screen_name LIKE ?", new String[]{"%" + inputUser.substring(1) + "%", inputUser + "%"}, null, null, null, null);
                                mText = mEditText.getText();
                            }
                            // changeCursor closes the adapter's previous cursor, so earlier query
                            // results are released here.
                            mSuggestUserAdapter.changeCursor(searchUser);
                            mSuggestUserAdapter.notifyDataSetChanged();
                            // The grid is shown only when the last match produced rows.
                            mSuggestUser.setVisibility(searchUser == null || searchUser.getCount() == 0 ? View.GONE : View.VISIBLE);
                        }
                    }
                } else {
                    // Empty text or a caret at position 0 drops any open mention.
                    mStart = -1;
                    mEnd = -1;
                    mSuggestUser.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Starts from MAX_WORD minus the text length and subtracts the media length when a
                // photo is attached. Linkify then marks web URLs, and each URL longer than its
                // shortened length gives back the difference. For example, 60 characters of text
                // containing a 40-character https URL give 140 - 60 = 80, plus 40 - 23 = 17, so
                // 97, and 74 with a photo.
                int current = MAX_WORD - editable.length();
                if (!"".equals(mImagePath)) {
                    current -= mApiMediaChar;
                }
                Linkify.addLinks(editable, Linkify.WEB_URLS);
                URLSpan[] spans = mEditText.getUrls();
                for (URLSpan span : spans) {
                    String url = span.getURL();
                    int length = url.length();
                    // The https length is chosen whenever the URL contains "https" anywhere in it.
                    int shortLength = url.contains("https") ? mApiHttpsLength : mApiHttpLength;
                    if (length > shortLength) {
                        current += (length - shortLength);
                    }
                }
                mCount.setText(String.valueOf(current));
            }
        };
        mEditText.addTextChangedListener(mTextWatcher);
    }

    /**
     * Keeps the enclosing scroll container from taking touches meant for the suggestion grid;
     * returning false still lets the grid handle the event itself.
     */
    private void enableInnerGridViewScroll() {
        mSuggestUser.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    //Twitter API configuration
    private void getTwitterAPIConfiguration() {
        // The values are only trusted when the update time key exists; otherwise the field
        // defaults remain.
        if (mComposeShared.contains(API_UPDATE_TIME)) {
            mApiMediaChar = mComposeShared.getInt(API_MEDIA_CHAR, 23);
            mApiHttpLength = mComposeShared.getInt(API_HTTP_LENGTH, 22);
            mApiHttpsLength = mComposeShared.getInt(API_HTTPS_LENGTH, 23);
            mApiPhotoSizeLimit = mComposeShared.getInt(API_IMAGE_SIZE, 3145728);
        }
    }

    private void showKeyboard() {
        mEditText.requestFocus();
        // SHOW_FORCED opens the keyboard as soon as the screen starts with the editor focused.
        mInput.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void hideKeyboard() {
        // Called before sending and before opening the album or camera so the keyboard does not
        // stay over the next screen.
        mInput.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    private void cameraClick() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the photo to a new media store row, which the result then reads.
        mCameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void albumClick() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The picked image comes back as data.getData() in onActivityResult under REQUEST_ALBUM.
        startActivityForResult(Intent.createChooser(intent, "Select photo to upload"), REQUEST_ALBUM);
    }
}
