/*
 * Edits a tweet with up to four photos, a remaining-character counter and @-mention suggestions,
 * then hands the text to ComposeTask. onAttach copies the fragment arguments into per-account
 * preferences, and onCreateView builds the views, loads the API length settings and restores the
 * draft from those preferences. The text watcher recomputes the counter and drives the suggestion
 * grid, while mImagePath is the shared list that the thumbnails, the counter and the send call all
 * read. Local broadcasts from the send path switch the send item and spinner; they are registered
 * in onResume and removed in onPause. onStop either saves or clears the draft.
 */
package com.selsatia.giza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.MediaEntity;
import twitter4j.Twitter;
import twitter4j.TwitterAPIConfiguration;
import twitter4j.TwitterException;

public class ComposeFragment extends Fragment implements View.OnClickListener {

	/**
	 * Prefix only: the preference file name is this plus the login user token, so each account
	 * keeps its own draft and cached API settings.
	 */
	public static final String SHARED_PREF = "compose_fragment";
	public static final String DRAFT_TEXT = "draft_text";
	/**
	 * Used with a suffix 0 to 3 as the key of each stored draft photo path.
	 */
	public static final String DRAFT_IMAGE = "draft_image";
	public static final String REPLY_TO_STATUS_ID = "reply_to_status_id";
	public static final String API_IMAGE_SIZE = "api_image_size";
	public static final String API_IMAGE_WIDTH = "api_image_width";
	public static final String API_IMAGE_HEIGHT = "api_image_height";
	/**
	 * Argument key for the text shown in the size tag when no photo is attached.
	 */
	private static final String ORIGIN_TEXT = "origin_text";
	private static final String API_UPDATE_TIME = "api_update_time";
	private static final String API_MEDIA_CHAR = "api_media_char";
	private static final String API_HTTP_LENGTH = "api_http_length";
	private static final String API_HTTPS_LENGTH = "api_https_length";
	private static final String KITKAT = "kitkat";
	/**
	 * The two request codes tell camera results from album results in onActivityResult.
	 */
	private static final int REQUEST_CAMERA = 7639;
	private static final int REQUEST_ALBUM = 9187;

	private View mAlbum, mCamera, mImageBar;
	private GridView mSuggestUser;
	private AutoCursorAdapter mSuggestUserAdapter;
	private InputMethodManager mInput;
	private ImageView mUserImage;
	private EditText mEditText;
	private TextView mCount, mSizeTag, mTitle, mSubtitle;
	/**
	 * The four thumbnail views, in order; view i shows mImagePath entry i.
	 */
	private ArrayList<ImageView> mImageView = new ArrayList<>();
	/**
	 * File paths of attached photos, kept compact with no gaps; savePhotoPath stops adding at
	 * four.
	 */
	private ArrayList<String> mImagePath = new ArrayList<>();
	private BroadcastReceiver mComposePrepareReceiver, mComposeSendReceiver, mComposeFailedReceiver;
	private SharedPreferences mSharedPref, mMainPref;
	private ActionBar mActionBar;
	private MenuItem mMenuSend;
	private SwipeRefreshLayout mSwipeLayout;
	private TextWatcher mTextWatcher;
	/**
	 * Editor content captured when the last mention query ran; the chosen screen name is spliced
	 * into it.
	 */
	private Editable mText;
	/**
	 * Set by the send broadcast so that onStop clears the draft instead of saving it.
	 */
	private boolean clearDraft, mLightFont, mCircularImage;
	/**
	 * A null token means sending as the logged-in account; createAccountList sets both values when
	 * another account is picked.
	 */
	private String mOrigin, mToken, mTokenSecret;
	/**
	 * mLimit is reduced for a quote; the mApi values are defaults until cached or fetched settings
	 * replace them; mStart is the index of the typed '@' and mEnd the index after the cursor, with
	 * -1 meaning no mention.
	 */
	private int mLimit = 140, mApiMediaChar = 23, mApiHttpLength = 22, mApiHttpsLength = 23, mStart = -1, mEnd = -1;
	private char mAt = "@".charAt(0);
	/**
	 * Zero means a new tweet; a positive id makes sendClick send a reply.
	 */
	private long mReplyToId = 0;
	/**
	 * Draft text holding a status link; it is kept out of the editor and appended at send time.
	 */
	private String mQuote = "";
	/**
	 * Media store row created for each camera request; onActivityResult reads it or deletes it.
	 */
	private Uri mCameraUri;

	/**
	 * The status id is stored only when positive and the text only when non-empty, so onAttach can
	 * tell their absence; origin is always stored.
	 */
	public static ComposeFragment newInstance(long statusId, String text, String origin) {
		Bundle args = new Bundle();
		if (statusId > 0) {
			args.putLong(REPLY_TO_STATUS_ID, statusId);
		}
		if (!"".equals(text)) {
			args.putString(DRAFT_TEXT, text);
		}
		args.putString(ORIGIN_TEXT, origin);
		ComposeFragment fragment = new ComposeFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Reads the preferences and settings, then copies arguments into the draft preferences so that
	 * restoreDraft in onCreateView finds them.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		//pref
		mSharedPref = getActivity().getSharedPreferences(SHARED_PREF + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
		mInput = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mMainPref = getActivity().getSharedPreferences("main_activity" + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mLightFont = defaultPref.getBoolean("light_font", true);
		mCircularImage = defaultPref.getBoolean("circular_image", true);
		//action bar
		mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		//argument
		if (getArguments() != null) {
			Bundle args = getArguments();
			SharedPreferences.Editor editor = mSharedPref.edit();
			if (args.containsKey(REPLY_TO_STATUS_ID)) {
				mReplyToId = args.getLong(REPLY_TO_STATUS_ID);
				editor.putLong(REPLY_TO_STATUS_ID, mReplyToId);
				// A reply starts without photos, so all four stored image keys are dropped.
				for (int i = 0; i < 4; i++) {
					editor.remove(DRAFT_IMAGE + i);
				}
			}
			if (args.containsKey(DRAFT_TEXT)) {
				// An argument text overwrites any saved draft text.
				editor.putString(DRAFT_TEXT, args.getString(DRAFT_TEXT));
			}
			mOrigin = args.getString(ORIGIN_TEXT);
			// apply writes in the background but updates the in-memory values at once, so
			// restoreDraft already sees them.
			editor.apply();
		}
	}

	/**
	 * The order matters: createView makes mCount, mImageBar and mSizeTag, and initComposeTextView
	 * makes mEditText and mTextWatcher, all used by restoreDraft. Loading cached API settings
	 * first lets a restored quote reserve the cached https length.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_compose, container, false);
		setHasOptionsMenu(true);
		//setup view and edit text
		createView(v);
		initComposeTextView(v);
		//setup api configuration
		getTwitterAPIConfiguration();
		//restore previous draft
		restoreDraft();
		//show keyboard
		showKeyboard();
		//create broadcast receiver
		createBroadcastReceiver();
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only the send item is used here; the shared menu items belonging to other screens are
		// hidden.
		inflater.inflate(R.menu.compose, menu);
		mMenuSend = menu.findItem(R.id.action_send);
		GizaHelper.hideMenuItem(menu, R.id.action_search);
		GizaHelper.hideMenuItem(menu, R.id.action_change_location);
		GizaHelper.hideMenuItem(menu, R.id.action_save);
		GizaHelper.hideMenuItem(menu, R.id.action_list_create);
		GizaHelper.hideMenuItem(menu, R.id.action_list_edit);
		GizaHelper.hideMenuItem(menu, R.id.action_follow_tweet);
		GizaHelper.hideMenuItem(menu, R.id.action_list_reorder);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.action_send:
				// While a send is in progress the prepare broadcast has renamed the item, so
				// further taps are consumed without sending again.
				if (mMenuSend.getTitle().equals(getString(R.string.layout_send))) {
					hideKeyboard();
					sendClick();
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * The three receivers follow one send: prepare shows the spinner and the sending title,
	 * success marks the draft for clearing and leaves the screen, and failure restores the send
	 * title. Each checks isAdded before touching views.
	 */
	private void createBroadcastReceiver() {
		mComposePrepareReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (isAdded()) {
					mMenuSend.setTitle(getString(R.string.layout_sending));
					mSwipeLayout.setRefreshing(true);
				}
			}
		};
		mComposeSendReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (isAdded() && getActivity() != null) {
					clearDraft = true;
					mSwipeLayout.setRefreshing(false);
					GizaHelper.makeToast(R.string.toast_tweet_send, getActivity(), R.color.bg_green);
					getActivity().onBackPressed();
				}
			}
		};
		mComposeFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (isAdded()) {
					mSwipeLayout.setRefreshing(false);
					GizaHelper.makeToast(R.string.toast_tweet_failed, getActivity(), R.color.bg_red);
					mMenuSend.setTitle(getString(R.string.layout_send));
				}
			}
		};
	}

	@Override
	public void onStop() {
		super.onStop();
		// saveDraft clears the draft as well when the tweet is a reply.
		if (clearDraft) {
			clearDraft();
		} else {
			saveDraft();
		}
		hideKeyboard();
	}

	@Override
	public void onResume() {
		super.onResume();
		setActionbar();
		if (getActivity() != null) {
			// The receivers are registered only while resumed; local broadcasts sent while paused
			// do not reach this fragment.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mComposePrepareReceiver, new IntentFilter("com.selsatia.giza.broadcast.prepare"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mComposeSendReceiver, new IntentFilter("com.selsatia.giza.broadcast.send"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mComposeFailedReceiver, new IntentFilter("com.selsatia.giza.broadcast.failed"));
		}
	}

	/**
	 * Puts back the compose title and an empty subtitle; also called after a picker or camera
	 * returns.
	 */
	private void setActionbar() {
		if (mActionBar != null) {
			mActionBar.setTitle(getString(R.string.title_compose));
			mActionBar.setSubtitle("");
			mActionBar.setDisplayShowCustomEnabled(false);
		}
	}

	/**
	 * Detaches every listener and the adapter set in createView, createDeleteListener and
	 * initComposeTextView.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		//remove listener
		mAlbum.setOnClickListener(null);
		mCamera.setOnClickListener(null);
		mImageView.get(0).setOnClickListener(null);
		mImageView.get(1).setOnClickListener(null);
		mImageView.get(2).setOnClickListener(null);
		mImageView.get(3).setOnClickListener(null);
		mTitle.setOnClickListener(null);
		mSubtitle.setOnClickListener(null);
		mUserImage.setOnClickListener(null);
		mSuggestUser.setOnItemClickListener(null);
		mSuggestUser.setOnTouchListener(null);
		mSuggestUser.setOnScrollListener(null);
		mSuggestUser.setAdapter(null);
		mEditText.removeTextChangedListener(mTextWatcher);
	}

	private void showKeyboard() {
		mEditText.requestFocus();
		// SHOW_FORCED opens the keyboard even though focus was only requested in code.
		mInput.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	private void hideKeyboard() {
		mInput.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	/**
	 * A draft containing a space followed by a status link on the Twitter site is treated as a
	 * quote: with the default https length 23 the limit becomes 140 - (23 + 1) = 116, and the
	 * photo bar is hidden. Otherwise the text goes into the editor, which runs the watcher, and
	 * the four stored photo paths are reloaded.
	 */
	private void restoreDraft() {
		String text = mSharedPref.getString(DRAFT_TEXT, "");
		if (text.contains(" https://twitter.com/")) {
			mQuote = text;
			mLimit -= (mApiHttpsLength + 1);
			mCount.setText(String.valueOf(mLimit));
			mImageBar.setVisibility(View.GONE);
			mEditText.setHint(getString(R.string.compose_hint_quote));
		} else {
			mEditText.setText(text);
			restoreDraftImages(DRAFT_IMAGE + "0");
			restoreDraftImages(DRAFT_IMAGE + "1");
			restoreDraftImages(DRAFT_IMAGE + "2");
			restoreDraftImages(DRAFT_IMAGE + "3");
			displayTweetPhoto();
		}
	}

	private void restoreDraftImages(String draft) {
		String path = mSharedPref.getString(draft, "");
		// Empty keys are skipped, so restored paths stay packed from index 0.
		if (!"".equals(path)) {
			mImagePath.add(path);
		}
	}

	/**
	 * Finds the views, hooks the photo and thumbnail listeners, and fills the header with the
	 * saved name, screen name and avatar of the logged-in account.
	 */
	private void createView(View v) {
		//swipe
		mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe);
		mSwipeLayout.setEnabled(false);
		mSwipeLayout.setColorSchemeResources(android.R.color.white);
		mSwipeLayout.setProgressBackgroundColorSchemeResource(R.color.bg_blue);
		//bottom tool bar
		mImageBar = v.findViewById(R.id.compose_bottom_bar);
		mAlbum = v.findViewById(R.id.compose_album);
		mAlbum.setOnClickListener(this);
		mCamera = v.findViewById(R.id.compose_camera);
		mCamera.setOnClickListener(this);
		mCount = (TextView) v.findViewById(R.id.compose_count);
		mImageView.add((ImageView) v.findViewById(R.id.compose_photo_1));
		mImageView.add((ImageView) v.findViewById(R.id.compose_photo_2));
		mImageView.add((ImageView) v.findViewById(R.id.compose_photo_3));
		mImageView.add((ImageView) v.findViewById(R.id.compose_photo_4));
		createDeleteListener();
		//title bar
		mUserImage = (ImageView) v.findViewById(R.id.compose_image);
		String image = mMainPref.getString("image", "");
		if (!"".equals(image)) {
			//loading user image
			Picasso.with(getActivity()).load(image).fit().transform(mCircularImage ? new CircleTransformation() : new RoundedTransformation()).into(mUserImage);
		}
		//title
		mTitle = (TextView) v.findViewById(R.id.compose_title);
		String title = mMainPref.getString("name", "");
		mTitle.setText(title);
		//subtitle
		mSubtitle = (TextView) v.findViewById(R.id.compose_subtitle);
		String subtitle = mMainPref.getString("screen_name", "");
		mSubtitle.setText(subtitle);
		// Account switching is offered only when the account table has more than one row.
		if (DatabaseUtils.queryNumEntries(GizaHelper.getDbInstance(getActivity()), "account") > 1) {
			createAccountList();
		}
		//size count bar
		mSizeTag = (TextView) v.findViewById(R.id.size);
		if (!"".equals(mOrigin)) {
			mSizeTag.setText(mOrigin);
		}
	}

	/**
	 * One listener on the title, subtitle and avatar opens a dialog over the account table.
	 * Picking a row updates the header; picking the logged-in account resets the token to null,
	 * any other account stores its token and secret for sendClick.
	 */
	private void createAccountList() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.title_account));
				// The cursor backs the dialog list, so it stays open until the dismiss listener
				// closes it.
				final Cursor cursor = GizaHelper.getDbInstance(getActivity()).query("account", null, null, null, null, null, null);
				builder.setCursor(cursor, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						cursor.moveToPosition(position);
						mTitle.setText(cursor.getString(cursor.getColumnIndex("name")));
						mSubtitle.setText(cursor.getString(cursor.getColumnIndex("screen_name")));
						String url = cursor.getString(cursor.getColumnIndex("image"));
						if (!"".equals(url)) {
							Picasso.with(getActivity()).load(url).fit().transform(mCircularImage ? new CircleTransformation() : new RoundedTransformation()).into(mUserImage);
						}
						String token = cursor.getString(cursor.getColumnIndex("_id"));
						// The _id column holds the account token and is compared with the login
						// token.
						if (token.equals(TwitterRest.getLoginUserToken(getActivity()))) {
							mToken = null;
							mTokenSecret = null;
						} else {
							mToken = token;
							mTokenSecret = cursor.getString(cursor.getColumnIndex("access_token_secret"));
						}
						dialog.dismiss();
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

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before a picker or camera screen opens.
		hideKeyboard();
		switch (v.getId()) {
			case R.id.compose_album:
				albumClick();
				break;
			case R.id.compose_camera:
				cameraClick();
				break;
		}
	}

	private void cameraClick() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the photo to a new media store row, which the result then reads.
		mCameraUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
		startActivityForResult(cameraIntent, REQUEST_CAMERA);
	}

	/**
	 * From KitKat several images may be picked; they then come back as ClipData instead of
	 * getData.
	 */
	private void albumClick() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		startActivityForResult(Intent.createChooser(intent, "Select photo to upload"), REQUEST_ALBUM);
	}

	/**
	 * Sends only non-empty text whose counter reads zero or more; the counter is parsed back from
	 * mCount. The draft is saved first so a failed send of a non-reply keeps it, and the quote
	 * text is appended after saving, so it is not stored as typed text.
	 */
	private void sendClick() {
		String text = mEditText.getText().toString();
		if (text.length() > 0 && Integer.valueOf(mCount.getText().toString().trim()) >= 0) {
			saveDraft();
			// No token picked means the logged-in account sends.
			boolean main = mToken == null;
			if (!"".equals(mQuote)) {
				text += mQuote;
			}
			new ComposeTask(getActivity(), mReplyToId > 0 ? ComposeTask.ComposeType.Reply : ComposeTask.ComposeType.Compose, main, mToken, mTokenSecret, text, mImagePath, mReplyToId).execute();
		}
	}

	/**
	 * Tapping a thumbnail removes the photo at that view's position.
	 */
	private void createDeleteListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
					case R.id.compose_photo_1:
						removeImage(0);
						break;
					case R.id.compose_photo_2:
						removeImage(1);
						break;
					case R.id.compose_photo_3:
						removeImage(2);
						break;
					case R.id.compose_photo_4:
						removeImage(3);
						break;
				}
			}
		};
		mImageView.get(0).setOnClickListener(listener);
		mImageView.get(1).setOnClickListener(listener);
		mImageView.get(2).setOnClickListener(listener);
		mImageView.get(3).setOnClickListener(listener);
	}

	/**
	 * Removing shifts later paths down; displayTweetPhoto then reloads from index 0. For example,
	 * removing index 1 of three moves path 2 to index 1, and the loop there hides view 2.
	 */
	private void removeImage(int i) {
		mImagePath.remove(i);
		mImageView.get(i).setImageBitmap(null);
		mImageView.get(i).setVisibility(View.GONE);
		displayTweetPhoto();
	}

	/**
	 * Builds the suggestion adapter with no cursor yet, the editor and the mention grid, and
	 * attaches the watcher that drives both the suggestions and the counter.
	 */
	private void initComposeTextView(View v) {
		//adapter
		mSuggestUserAdapter = new AutoCursorAdapter(
				getActivity(),
				R.layout.auto_complete,
				null,
				new String[]{"name", "screen_name"},
				new int[]{R.id.auto_name, R.id.auto_screen_name},
				0
		);
		//text
		mEditText = (EditText) v.findViewById(R.id.compose_editor);
		setTypeFace();
		mSuggestUser = (GridView) v.findViewById(R.id.suggest_user);
		enableInnerGridViewScroll();
		mSuggestUser.setAdapter(mSuggestUserAdapter);
		mSuggestUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The grid adapter is cursor based, so the item is the cursor moved to that row.
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				if (cursor != null && mStart != -1) {
					String name = cursor.getString(cursor.getColumnIndex("screen_name"));
					if (mText != null && name != null) {
						// The range from mStart to mEnd, starting at the '@', is replaced by the
						// screen_name value; clearing then appending leaves the cursor after the
						// added space.
						mText = mText.replace(mStart, mEnd, name);
						mEditText.setText("");
						mEditText.append(mText + " ");
					}
					// Resetting the markers stops further queries until another '@' is typed.
					mStart = -1;
					mEnd = -1;
				}
			}
		});
		mSuggestUser.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				Picasso picasso = Picasso.with(getActivity());
				// Avatar loads tagged picasso_tag pause during touch scrolling or flinging and
				// resume once the grid settles.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
					picasso.pauseTag("picasso_tag");
				} else {
					picasso.resumeTag("picasso_tag");
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {

			}
		});
		mTextWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//set cursor
				if (!TextUtils.isEmpty(s) && mEditText.getSelectionStart() > 0) {
					int cursor = mEditText.getSelectionStart() - 1;
					char cursorChar = s.charAt(cursor);
					if (cursorChar == mAt) {
						mStart = cursor;
						mSuggestUserAdapter.changeCursor(null);
						mSuggestUser.setVisibility(View.GONE);
					} else if (cursorChar == " ".charAt(0)) {
						mSuggestUserAdapter.changeCursor(null);
						mSuggestUser.setVisibility(View.GONE);
					}
					// Stops when no mention has started or the '@' is the last character, so
					// nothing has been typed after it yet.
					if (mStart < 0 || mStart >= s.length() - 1) {
						return;
					}
					mEnd = cursor + 1;
					if (mEnd <= 0 || mEnd > s.length() || mEnd <= mStart) {
						return;
					}
					Pattern pattern = Pattern.compile("@([A-Za-z0-9_]+)");
					Matcher matcher = pattern.matcher(s.subSequence(mStart, mEnd));
					Cursor userCursor = null;
					// A later match replaces an earlier cursor, so the last match decides the
					// suggestions.
					while (matcher.find()) {
						String query = matcher.group();
						SQLiteDatabase db = GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity()));
						userCursor = db.query(
								"user",
								null,
								"name LIKE ? OR screen_name LIKE ?",
								new String[]{"%" + query.substring(1) + "%", query + "%"},
								null,
								null,
								null,
								null
						);
						mText = mEditText.getText();
					}
					// changeCursor closes the adapter's previous cursor; the grid shows only when
					// rows were found.
					mSuggestUserAdapter.changeCursor(userCursor);
					mSuggestUserAdapter.notifyDataSetChanged();
					mSuggestUser.setVisibility(userCursor != null && userCursor.getCount() != 0 ? View.VISIBLE : View.GONE);
				} else {
					// Empty text or a cursor at the start drops any mention in progress.
					mStart = -1;
					mEnd = -1;
					mSuggestUser.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
				int length = editable.length();
				// Emptying the editor of a non-quote drops the reply id in both preferences and
				// field, so the tweet is sent as new.
				if (length == 0 && "".equals(mQuote)) {
					//remove reply id
					SharedPreferences.Editor editor = mSharedPref.edit();
					editor.remove(REPLY_TO_STATUS_ID);
					editor.apply();
					mReplyToId = 0;
				}
				int left = mLimit - length;
				if (mImagePath.size() > 0) {
					left -= mApiMediaChar;
				}
				//check url and add link
				Linkify.addLinks(editable, Linkify.WEB_URLS);
				URLSpan[] spans = mEditText.getUrls();
				for (URLSpan span : spans) {
					String url = span.getURL();
					int urlLength = url.length();
					// A link containing "https" is charged the https short length, any other the
					// http length; shorter links keep their own length.
					int shortLength = url.contains("https") ? mApiHttpsLength : mApiHttpLength;
					if (urlLength > shortLength) {
						left += (urlLength - shortLength);
					}
				}
				mCount.setText(String.valueOf(left));
			}
		};
		mEditText.addTextChangedListener(mTextWatcher);
	}

	private void setTypeFace() {
		mEditText.setTypeface(mLightFont ? Typeface.create("sans-serif-light", Typeface.NORMAL) : Typeface.create("sans-serif", Typeface.NORMAL));
	}

	/**
	 * The grid sits inside a scrolling parent; asking the parent not to intercept lets the grid
	 * scroll, and returning false keeps the grid's normal touch handling.
	 */
	private void enableInnerGridViewScroll() {
		mSuggestUser.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getActivity() != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mComposePrepareReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mComposeSendReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mComposeFailedReceiver);
		}
	}

	/**
	 * Only non-replies are stored; a reply draft is cleared. All four image keys are removed
	 * before the current paths are written, so a removed photo does not come back on restore.
	 */
	private void saveDraft() {
		if (mReplyToId == 0) {
			SharedPreferences.Editor editor = mSharedPref.edit();
			String text = mEditText.getText().toString();
			editor.putString(DRAFT_TEXT, text);
			editor.putLong(REPLY_TO_STATUS_ID, mReplyToId);
			for (int i = 0; i < 4; i++) {
				editor.remove(DRAFT_IMAGE + i);
			}
			if (mImagePath.size() > 0) {
				for (int i = 0; i < mImagePath.size(); i++) {
					editor.putString(DRAFT_IMAGE + i, mImagePath.get(i));
				}
			}
			editor.apply();
		} else {
			clearDraft();
		}
	}

	/**
	 * Removes the text, reply id and all four photo keys, leaving the cached API settings in
	 * place.
	 */
	private void clearDraft() {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.remove(DRAFT_TEXT);
		editor.remove(REPLY_TO_STATUS_ID);
		for (int i = 0; i < 4; i++) {
			editor.remove(DRAFT_IMAGE + i);
		}
		editor.apply();
	}

	/**
	 * Uses cached settings when they were fetched within the past 24 hours, otherwise fetches them
	 * on the thread pool. After a fetch, onPostExecute stores the values with the current time and
	 * calls this again, which then loads them into the fields; until then the defaults stand.
	 */
	private void getTwitterAPIConfiguration() {
		if (mSharedPref.contains(API_UPDATE_TIME)) {
			long time = mSharedPref.getLong(API_UPDATE_TIME, 0);
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.HOUR, -24);
			if (time < calendar.getTimeInMillis()) {
				new ConfigTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mApiMediaChar = mSharedPref.getInt(API_MEDIA_CHAR, 23);
				mApiHttpLength = mSharedPref.getInt(API_HTTP_LENGTH, 22);
				mApiHttpsLength = mSharedPref.getInt(API_HTTPS_LENGTH, 23);
			}
		} else {
			new ConfigTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Fetches the API configuration off the main thread and caches it in the per-account
	 * preferences.
	 */
	private class ConfigTask extends AsyncTask<Void, Void, TwitterAPIConfiguration> {

		@Override
		protected TwitterAPIConfiguration doInBackground(Void... voids) {
			Twitter twitter = TwitterRest.getInstance(getActivity());
			TwitterAPIConfiguration conf = null;
			try {
				conf = twitter.getAPIConfiguration();
			} catch (TwitterException te) {
				// Cancelling makes onCancelled run instead of onPostExecute.
				cancel(true);
			}
			return conf;
		}

		@Override
		protected void onPostExecute(TwitterAPIConfiguration configuration) {
			if (isAdded() && configuration != null) {
				SharedPreferences.Editor editor = mSharedPref.edit();
				editor.putLong(API_UPDATE_TIME, Calendar.getInstance().getTimeInMillis());
				editor.putInt(API_MEDIA_CHAR, configuration.getCharactersReservedPerMedia());
				// The photo size limit and the medium size are stored under the public keys; this
				// class itself reads back only the character and link lengths.
				editor.putInt(API_IMAGE_SIZE, configuration.getPhotoSizeLimit());
				Map<Integer, MediaEntity.Size> map = configuration.getPhotoSizes();
				MediaEntity.Size size = map.get(MediaEntity.Size.MEDIUM);
				editor.putInt(API_IMAGE_WIDTH, size.getWidth());
				editor.putInt(API_IMAGE_HEIGHT, size.getHeight());
				editor.putInt(API_HTTP_LENGTH, configuration.getShortURLLength());
				editor.putInt(API_HTTPS_LENGTH, configuration.getShortURLLengthHttps());
				editor.apply();
				getTwitterAPIConfiguration();
			}
		}

		@Override
		protected void onCancelled() {
			// A failed fetch keeps the default media reserve of 23.
			if (isAdded()) {
				mApiMediaChar = 23;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Further photos beyond four are dropped by savePhotoPath.
		setActionbar();
		// A single pick arrives as getData. A multiple album pick arrives as ClipData items. A
		// camera shot is in the row given as its output.
		if (resultCode == Activity.RESULT_OK && (requestCode == REQUEST_ALBUM || requestCode == REQUEST_CAMERA)) {
			Uri uri = requestCode == REQUEST_CAMERA ? mCameraUri : data.getData();
			if (uri != null) {
				savePhotoPath(uri);
			} else {
				ClipData clip = data.getClipData();
				if (clip != null) {
					for (int i = 0; i < clip.getItemCount(); i++) {
						ClipData.Item item = clip.getItemAt(i);
						Uri itemUri = item.getUri();
						if (itemUri != null) {
							savePhotoPath(itemUri);
						}
					}
				}
			}
			displayTweetPhoto();
		} else if (requestCode == REQUEST_CAMERA && mCameraUri != null && getActivity() != null) {
			// A cancelled shot leaves its row empty, so the row is removed.
			getActivity().getContentResolver().delete(mCameraUri, null, null);
		}
	}

	/**
	 * Resolves a picked uri to a file path through the media DATA column, falling back to the uri
	 * path when the column is null. For a document id such as "image:42" the lookup uses "42". The
	 * cursor is closed in the finally block.
	 */
	private void savePhotoPath(Uri uri) {
		// KITKAT marks that the given uri is queried directly. For a media document the part after
		// ':' in the document id is looked up as a MediaStore _ID instead.
		String id = KITKAT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && "com.android.providers.media.documents".equals(uri.getAuthority())) {
			String wholeID = DocumentsContract.getDocumentId(uri);
			if (wholeID != null) {
				id = wholeID.split(":")[1];
			}
		}
		String column[] = {MediaStore.Images.Media.DATA};
		Cursor cursor = null;
		if (getActivity() != null) {
			if (KITKAT.equals(id)) {
				cursor = getActivity().getContentResolver().query(uri, column, null, null, null);
			} else {
				cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, MediaStore.Images.Media._ID + "=?", new String[]{id}, null);
			}
			if (cursor != null && cursor.moveToFirst()) {
				try {
					String picturePath = cursor.getString(cursor.getColumnIndex(column[0]));
					if (picturePath == null) {
						picturePath = uri.getPath();
					}
					// The list never grows past four entries, matching the four thumbnail views.
					if (picturePath != null && mImagePath.size() < 4) {
						mImagePath.add(picturePath);
					}
				} finally {
					cursor.close();
				}
			}
		}
	}

	/**
	 * The photo bar hides once four photos are attached so no more can be added. With photos, the
	 * size tag shows the remove hint, unused views are cleared and hidden, and each path loads
	 * into its view; with none, the tag shows the origin text or the default size text.
	 */
	private void displayTweetPhoto() {
		int imageNumber = mImagePath.size();
		mImageBar.setVisibility(imageNumber < 4 ? View.VISIBLE : View.GONE);
		ImageView iv;
		if (imageNumber > 0) {
			mSizeTag.setText(getString(R.string.compose_remove_pic_tag));
			// The counter is worked out again from the text, so the media reserve is charged once
			// and links keep their short length. For example, with limit 140 and 10 chars the
			// counter reads 107. Adding a second image leaves it unchanged.
			mTextWatcher.afterTextChanged(mEditText.getText());
			if (imageNumber < 4) {
				// With two photos, views 3 and 2 are cleared and hidden before views 0 and 1 are
				// loaded.
				for (int i = 3; i > imageNumber - 1; i--) {
					iv = mImageView.get(i);
					iv.setImageBitmap(null);
					iv.setVisibility(View.GONE);
				}
			}
			for (int i = 0; i < imageNumber; i++) {
				String imagePath = mImagePath.get(i);
				if (!"".equals(imagePath)) {
					iv = mImageView.get(i);
					Picasso.with(getActivity()).load(new File(imagePath)).fit().centerCrop().transform(new RoundedTransformation()).into(iv);
					iv.setVisibility(View.VISIBLE);
				}
			}
		} else {
			mSizeTag.setText(!"".equals(mOrigin) ? mOrigin : getString(R.string.toast_photo_size));
			mTextWatcher.afterTextChanged(mEditText.getText());
		}
	}

	/**
	 * Binds name and screen_name through SimpleCursorAdapter, then loads the image column into the
	 * row avatar, tagged so the grid's scroll listener can pause it.
	 */
	private static class AutoCursorAdapter extends SimpleCursorAdapter {

		public AutoCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			String url = cursor.getString(cursor.getColumnIndex("image"));
			// Rows with an empty image url load nothing.
			if (!"".equals(url)) {
				ImageView userImage = (ImageView) view.findViewById(R.id.auto_image);
				Picasso.with(context).load(url).fit().tag("picasso_tag").into(userImage);
			}
		}
	}

	static class ViewHolder {
		TextView name;
		TextView screenName;
	}
}
