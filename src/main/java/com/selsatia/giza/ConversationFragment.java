/*
 * Shows the signed-in account's followed tweets from its own database, joined with their authors,
 * and lets the user pull to refresh, unfollow a tweet or open its conversation. A pull-to-refresh
 * starts up to five NewReplyTask instances. Each task gets its own cursor from getTweets, starts
 * at a different row and steps five rows at a time. For each row it searches Twitter by the
 * author's screen name, stores replies to that status and sets has_new. The shared mProgressCount
 * lets the last task to end stop the spinner and requery the list. Refreshes are limited to one
 * per five minutes through a timestamp in per-account preferences.
 */
package com.selsatia.giza;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selsatia.giza.background.BackgroundSyncService;
import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.CircleTransformation;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.tools.RoundedTransformation;
import com.selsatia.giza.twitter.TwitterRest;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Lifecycle order matters here: onAttach sets up preferences and the action bar, onCreateView
 * builds the views, onResume loads the cursor, and onStop cancels running refresh tasks.
 */
public class ConversationFragment extends Fragment {

	private ListView mListView;
	private SwipeRefreshLayout mSwipeLayout;
	private SharedPreferences mSharedPref;
	public static final String SHARED_PREF = "shared_pref";
	private ActionBar mActionBar;
	/**
	 * Stays null until refreshListView runs from onResume, so the adapter is first built with no
	 * cursor.
	 */
	private Cursor mCursor;
	private View mEmpty;
	private FollowedAdapter mAdapter;
	/**
	 * Keeps the refresh tasks so onStop can cancel them; the list is emptied there.
	 */
	private ArrayList<AsyncTask> mRunningTaskArray = new ArrayList<AsyncTask>();
	/**
	 * Counts refresh tasks still in progress: raised in onPreExecute, lowered in onPostExecute or
	 * onCancelled, and reset to zero before each batch starts.
	 */
	private int mProgressCount = 0;
	/**
	 * Read once in onCreateView; it picks the fragment layout and decides whether a list header is
	 * added.
	 */
	private boolean mCompact;
	public static final String LAST_UPDATE_TIME = "last_update_time";
	public static final String IS_FOLLOWED = "is_followed";
    public static final String NOT_FOLLOWED = "not_followed";
	private AdView mAdView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		// The file name is SHARED_PREF followed by the login token, so each account keeps its own
		// LAST_UPDATE_TIME.
		mSharedPref = getActivity().getSharedPreferences(SHARED_PREF + TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and can hide the unrelated menu items.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // This is the same "compact" key the adapter reads in its constructor, so the fragment
        // layout and the row layouts match.
        mCompact = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("compact", false);

		View view;

        if (mCompact) {
            view = inflater.inflate(R.layout.fragment_followed_tweet_compact, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_followed_tweet, container, false);
        }

		// Must be found before initListView, which sets its visibility.
		mEmpty = view.findViewById(R.id.followed_notification);

		initSwipeLayout(view);
		initListView(view);
        showAds(view);
		return view;
	}

    private void showAds(View view) {
        if (getActivity() != null) {
            // The host activity must be a MainActivity, or this cast throws ClassCastException.
            boolean showAd = ((MainActivity)getActivity()).showAds();
            if (showAd) {
                mAdView = (AdView) view.findViewById(R.id.adView);
                // The ad view keeps its layout visibility until a load finishes; a failure hides
                // it and a success shows it.
                mAdView.setAdListener(new AdListener() {

                    @Override
                    public void onAdFailedToLoad(int error) {
                        if (mAdView != null) {
                            mAdView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        if (mAdView != null) {
                            mAdView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    @Override
	public void onStart() {
		super.onStart();
        if (getActivity() != null) {
            // Resets the unread conversation counter in a per-account notification preferences
            // file. It then broadcasts the conversation notification id so a local receiver can
            // update that notification.
            SharedPreferences notificationSharedPreference = getActivity().getSharedPreferences("notification_shared_preference"+TwitterRest.getLoginUserToken(getActivity()), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = notificationSharedPreference.edit();
            editor.putInt("new_conversation_count", 0);
            editor.apply();
            Intent notificationIntent = new Intent("com.selsatia.giza.broadcast.notification.state");
            notificationIntent.putExtra("notification_id", BackgroundSyncService.CONVERSATION_NOTIFICATION_ID);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(notificationIntent);
        }
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only tasks in the RUNNING state are cancelled, but the list is emptied either way.
		if (mRunningTaskArray != null && mRunningTaskArray.size() > 0) {
			for (AsyncTask task : mRunningTaskArray) {
				if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
					task.cancel(true);
				}
			}
			mRunningTaskArray.clear();
		}
	}
	
	private void initListView(View view) {
		mListView = (ListView) view.findViewById(R.id.list);
		// The header is only added in the full layout.
		if (!mCompact) {
            View header = LayoutInflater.from(getActivity()).inflate(R.layout.list_header, mListView, false);
            mListView.addHeaderView(header);
        }
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.list_footer, mListView, false);
        mListView.addFooterView(footer);
		// On first creation mCursor is still null here, so the adapter starts empty and gets rows
		// later from refreshListView.
		mAdapter = new FollowedAdapter(getActivity(), mCursor, this);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			// Row images are tagged "picasso_tag" in bindView, so pausing that tag stops image
			// loads during touch scrolling and flinging. The ad is also hidden once scrolling
			// starts, and only a later successful load shows it again.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Get Picasso instance
				Picasso picasso = Picasso.with(getActivity());

				// Pause requests if the user is scrolling
				// and resume them if not
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
						&& scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					picasso.resumeTag("picasso_tag");
				} else {
                    if (mAdView != null) {
                        mAdView.setVisibility(View.GONE);
                    }
					picasso.pauseTag("picasso_tag");
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		mEmpty.setVisibility(mListView.getCount() > 0 ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mActionBar != null) {
			// The requery happens inside this check, so without a support action bar the list is
			// not reloaded on resume.
			mActionBar.setTitle(getString(R.string.title_followed));
			mActionBar.setSubtitle("");
            mActionBar.setDisplayShowCustomEnabled(false);
			refreshListView();
		}
        if (mAdView != null) {
            mAdView.resume();
        }
	}

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
	public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
		super.onDestroy();
		// changeCursor(null) closes the cursor the adapter holds, which frees the last query.
		mAdapter.changeCursor(null);
		mListView.setOnScrollListener(null);
		mSwipeLayout.setOnRefreshListener(null);
	}
	
	private void refreshListView() {
		// Every call runs a fresh query, and changeCursor closes the previous cursor, so mCursor
		// always matches the adapter's current cursor.
		mCursor = getTweets();
		mAdapter.changeCursor(mCursor);
		mAdapter.notifyDataSetChanged();
		// Uses the adapter's count, which does not include the list's header and footer views.
		mEmpty.setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // findItem returns null when the menu lacks an item, which hideMenuItem allows for.
        hideMenuItem(menu, R.id.action_delete_account);
        hideMenuItem(menu, R.id.action_list_save);
        hideMenuItem(menu, R.id.action_list_delete);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void hideMenuItem(Menu menu, int id) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    private void initSwipeLayout(View rootView) {
		mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
		mSwipeLayout.setColorSchemeResources(android.R.color.white);
		mSwipeLayout.setProgressBackgroundColorSchemeResource(R.color.bg_blue);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// With no rows there is nothing to search, so the spinner is stopped at once.
				if (mAdapter.getCount() == 0) {
					mSwipeLayout.setRefreshing(false);
					return;
				}

				if (isLastUpdateTooLong()) {
					if (mCursor.moveToFirst()) {
						// Starts at most five tasks. Task i begins at row i and moves five rows
						// each pass. With 12 rows, task 0 covers rows 0, 5 and 10, task 1 covers
						// rows 1, 6 and 11, and task 2 covers rows 2 and 7. Each task gets its own
						// cursor because each one closes its cursor when done.
						int taskLoop = 5;
						if (mCursor.getCount() <= 5) {
							taskLoop = mCursor.getCount();
						}
						// Reset before execute, since each execute call runs onPreExecute on this
						// thread, which raises the count once per task.
						mProgressCount = 0;
						for (int i = 0; i < taskLoop; i++) {
							mRunningTaskArray.add((NewReplyTask) new NewReplyTask(getTweets())
									.execute(i));
						}
						// The timestamp is saved when the tasks start, not when they finish, so a
						// failed refresh still starts the five-minute wait.
						SharedPreferences.Editor editor = mSharedPref.edit();
						editor.putLong(LAST_UPDATE_TIME,
								GizaHelper.getTimeNow());
						editor.apply();
					}
				} else {
					mSwipeLayout.setRefreshing(false);
					GizaHelper.makeToast(R.string.toast_five_min, getActivity(), R.color.bg_blue);
				}
			}
		});
	}

	/**
	 * Returns true when no time is stored (0) or when more than five minutes have passed. For
	 * example, 4 minutes ago gives 240000 <= 300000 and returns false, and exactly 5 minutes also
	 * returns false.
	 */
	private boolean isLastUpdateTooLong() {
		long lastUpdated = mSharedPref.getLong(LAST_UPDATE_TIME, 0);
		if (lastUpdated == 0) {
			return true;
		}
		long timeSpan = GizaHelper.getTimeNow() - lastUpdated;
		long delay = TimeUnit.MINUTES.toMillis(5);
		return !(timeSpan <= delay);
	}
	
	/**
	 * The single parameter is the cursor row where this task starts.
	 */
	private class NewReplyTask extends AsyncTask<Integer, Void, Void> {

		private Cursor cursor;

		public NewReplyTask(Cursor cursor) {
			this.cursor = cursor;
		}

		@Override
		protected void onPreExecute() {
			// Only the first task to start turns the spinner on.
			if (!mSwipeLayout.isRefreshing()) {
				mSwipeLayout.setRefreshing(true);
			}
			mProgressCount++;
		}

		@Override
		protected Void doInBackground(Integer... params) {
			try {
				// moveToPosition fails when the start row is past the end; nothing is searched
				// then, but finally still closes the cursor.
				if (cursor.moveToPosition(params[0])) {
					Query query;
					QueryResult result;
					Twitter twitter = TwitterRest.getInstance(getActivity());
					// Each pass searches one row, and cursor.move(5) then jumps five rows ahead,
					// returning false past the last row, which ends the loop.
					do {
						// status_id_alias is the followed_tweet._id. The search text is the
						// author's screen name, limited to max_search_per_page results.
						long statusId = cursor.getLong(cursor.getColumnIndex("status_id_alias"));
						String name = cursor.getString(cursor.getColumnIndex("screen_name"));
						query = new Query(name);
						query.setCount(getResources().getInteger(R.integer.max_search_per_page));
						result = twitter.search(query);
						List<twitter4j.Status> statuses = null;
						if (!isCancelled()) {
							statuses = result.getTweets();
						}
						if (!isCancelled() && statuses != null) {
							List<twitter4j.Status> selectedStatuses = new ArrayList<>();
                            // keep only the replies to this followed status
                            for (twitter4j.Status status:statuses) {
                                // Keeps only the results whose in-reply-to id equals this row's
                                // status id.
                                if (status.getInReplyToStatusId()==statusId) {
                                    selectedStatuses.add(status);
                                }
                            }

							if (selectedStatuses.size() > 0) {
                                int newCount = 0;
                                // One transaction covers the saved replies and the has_new update
                                // for this row.
                                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).beginTransaction();
                                for (twitter4j.Status status:selectedStatuses) {
                                    // The loop stops at the first reply that is already stored, so
                                    // later results are skipped. For results A (new), B (stored)
                                    // and C (new), only A is saved and newCount is 1.
                                    if (DatabaseUtils.queryNumEntries(GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())), "followed_tweet", "_id =?", new String[]{String.valueOf(status.getId())}) == 1) {
                                        break;
                                    }
                                    saveTweet(status, statusId);
                                    newCount++;
                                }
                                if (newCount > 0) {
                                    // Sets has_new to this batch's count; it does not add to the
                                    // old value.
                                    updateHasNewCount(newCount, statusId);
                                }
                                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).setTransactionSuccessful();
                                GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).endTransaction();
							}
						}
						// Stops the whole task when the search response reports zero remaining
						// rate-limit calls, or when the task has been cancelled.
						if ((result.getRateLimitStatus() != null
								&& result.getRateLimitStatus().getRemaining() == 0)
								|| isCancelled()) {
							return null;
						}

					} while (cursor.move(5));

				}
			} catch (TwitterException e) {
                // A TwitterException cancels the task, so onCancelled runs instead of
                // onPostExecute; finally closes the cursor in every case.
                cancel(true);
			} finally {
				cursor.close();
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
            // When the fragment is no longer added, the views are left alone and the counter is
            // not lowered.
            if (isAdded()) {
                mProgressCount--;
                // Only the last task to finish stops the spinner and reloads the list.
                if (mProgressCount == 0) {
                    mSwipeLayout.setRefreshing(false);
                    refreshListView();
                }
            }

		}

        @Override
        protected void onCancelled() {
            if (isAdded()) {
                mProgressCount--;
                if (mProgressCount == 0) {
                    mSwipeLayout.setRefreshing(false);
                    refreshListView();
                }
            }
        }

        /**
         * replaceOrThrow replaces any row with the same key. The reply goes into followed_tweet,
         * mapped with the followed status id as its group, and its author goes into user.
         */
        private void saveTweet(twitter4j.Status status, long groupId) {
            ContentValues values = TwitterDbHelper.mapFollowed(status, groupId);
            GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).replaceOrThrow("followed_tweet", null, values);
            values = TwitterDbHelper.mapUser(status.getUser());
            GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).replaceOrThrow("user", null, values);
        }
	}

	/**
	 * Joins each followed_tweet row with its author in user on user_id. Both _id columns get
	 * aliases because both tables have _id. Only rows tagged IS_FOLLOWED are returned, with higher
	 * has_new first and then higher _id first.
	 */
	private Cursor getTweets() {
		String tweetTable = "followed_tweet";
		String userTable = "user";

		ArrayList<String> filter = new ArrayList<>();
		String query = "SELECT " + tweetTable + "._id AS status_id_alias , " + tweetTable + ".* ," + userTable + "._id AS user_id_alias , " + userTable + ".*";

		query += "  FROM "+tweetTable+" INNER JOIN " +userTable+ " ON " + tweetTable+".user_id" + " = " + userTable + "._id";

		query += " WHERE " + tweetTable+ ".tag =?";
		filter.add(IS_FOLLOWED);

		query += " ORDER BY " + tweetTable + ".has_new DESC," +tweetTable + "._id DESC";

		return GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).rawQuery(query, filter.toArray(new String[filter.size()]));
	}

    /**
     * Writes has_new as an exact value. It is called with the new reply count after a refresh and
     * with 0 when a row is opened.
     */
    private void updateHasNewCount(int count, long statusId) {
        ContentValues values = new ContentValues();
        values.put("has_new", count);
        GizaHelper.getUserDbInstance(getActivity(), TwitterRest.getLoginUserToken(getActivity())).update("followed_tweet", values, "_id =?", new String[]{String.valueOf(statusId)});
    }

	/**
	 * A static class that reaches the fragment only through a weak reference, so its row listeners
	 * do not keep the fragment alive. Display settings are read once when it is built.
	 */
	private static class FollowedAdapter extends CursorAdapter {

		private final boolean lightFont;
		private final boolean circularImage;
        private int fontSize = 15;
        private boolean compact;

        WeakReference<ConversationFragment> weakReference;

		public FollowedAdapter(Context context, Cursor c, ConversationFragment conversationFragment) {
			super(context, c, 0);
            fontSize = GizaHelper.getFontSize(context);
            weakReference = new WeakReference<>(conversationFragment);
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			lightFont = sharedPreferences.getBoolean("light_font", true);
			circularImage = sharedPreferences.getBoolean("circular_image", true);
            compact = sharedPreferences.getBoolean("compact", false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view;

            if (compact) {
                view = LayoutInflater.from(context).inflate(R.layout.row_followed_tweet_compact, parent, false);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.row_followed_tweet, parent, false);
            }
			if (view != null) {
				ViewHolder holder = new ViewHolder();

				// One pair of listeners is made per row view and stored in view tags keyed by view
				// ids; bindView only updates their arguments when the view is reused.
				ConversationClickListener clickListener = new ConversationClickListener();
				holder.image = (ImageView) view.findViewById(R.id.status_image);
				holder.image.setOnClickListener(clickListener);

				holder.text = (TextView) view.findViewById(R.id.status_text);
				holder.text.setOnClickListener(clickListener);
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				holder.text.setTypeface(lightFont ? Typeface.create("sans-serif-light", Typeface.NORMAL) : Typeface.create("sans-serif", Typeface.NORMAL));
				
				holder.subtitle = (TextView) view.findViewById(R.id.status_subtitle);
				holder.subtitle.setOnClickListener(clickListener);
				
				holder.title = (TextView) view.findViewById(R.id.status_title);
				holder.title.setOnClickListener(clickListener);

				// setTag with a key needs a resource id as the key, so the views' own ids serve as
				// keys.
				view.setTag(holder.text.getId(), clickListener);
				
				holder.count = (TextView) view.findViewById(R.id.status_number);
				holder.unfollow = (Button) view.findViewById(R.id.unfollow);
				UnfollowClickListener unfollowClickListener = new UnfollowClickListener();
				holder.unfollow.setOnClickListener(unfollowClickListener);
				view.setTag(holder.unfollow.getId(), unfollowClickListener);

				view.setTag(holder);
			}
			return view;
		}

		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {

			final ViewHolder holder = (ViewHolder) convertView.getTag();
			long statusId = cursor.getLong(cursor.getColumnIndex("status_id_alias"));
			long replyToId = cursor.getLong(cursor.getColumnIndex("reply_to_status_id"));
			String name = cursor.getString(cursor.getColumnIndex("screen_name"));
			String imageUrl = cursor.getString(cursor.getColumnIndex("image"));
			// A reused view may still have a request from its previous row. With an empty URL
			// nothing new is loaded and the image view keeps whatever it shows.
			Picasso.with(context).cancelRequest(holder.image);
            if (!"".equals(imageUrl)) {
                Picasso.with(context)
                        .load(imageUrl)
                        .fit()
                        .transform(circularImage ? new CircleTransformation() : new RoundedTransformation())
                        .tag("picasso_tag")
                        .into(holder.image);
            }

			String text = cursor.getString(cursor.getColumnIndex("text"));
			holder.text.setText(GizaHelper.changeTextColor(text, context));

			long time = cursor.getLong(cursor.getColumnIndex("created_at"));
			holder.subtitle.setText(DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE).toString());
			
			holder.title.setText(cursor.getString(cursor.getColumnIndex("name")));

			if (!compact) {
				// Must run after the relative time is set above, because the full subtitle is the
				// screen name, " - ", then that time.
				holder.subtitle.setText(cursor.getString(cursor.getColumnIndex("screen_name")) + " - " + holder.subtitle.getText());
			}

			int count = cursor.getInt(cursor.getColumnIndex("has_new"));
			// A count of 1234 is formatted as "1,234" before GizaHelper.numberFormat is applied.
			holder.count.setText(GizaHelper.numberFormat(new DecimalFormat("#,###").format(count)));
			holder.count.setVisibility(View.VISIBLE);

			UnfollowClickListener unfollowClickListener = (UnfollowClickListener) convertView
					.getTag(holder.unfollow.getId());
			// Arguments are reset on every bind because recycled views move between rows.
			unfollowClickListener.setArguments(cursor.getLong(cursor.getColumnIndex("status_id_alias")), weakReference);
			ConversationClickListener clickListener = (ConversationClickListener) convertView
					.getTag(holder.text.getId());
			clickListener.setArguments(statusId, replyToId, name, text, weakReference);
		}

		private static class UnfollowClickListener implements View.OnClickListener {

			private long statusId;
			private WeakReference<ConversationFragment> weakReference;

			public void setArguments(long statusId, WeakReference<ConversationFragment> weakReference) {
				this.statusId = statusId;
				this.weakReference = weakReference;
			}

			@Override
			public void onClick(View view) {
                ConversationFragment conversationFragment = weakReference.get();
                if (conversationFragment != null) {
                    Context context = view.getContext();
                    // Deletes the followed row itself plus every row whose g_id equals its id and
                    // whose tag is not IS_FOLLOWED, then requeries the list.
                    GizaHelper.getUserDbInstance(context, TwitterRest.getLoginUserToken(context)).delete("followed_tweet", "_id = ? OR (g_id = ? AND tag != ? )", new String[]{String.valueOf(statusId), String.valueOf(statusId), IS_FOLLOWED});
                    conversationFragment.refreshListView();
                }
			}
		}

		private static class ConversationClickListener implements View.OnClickListener {

			private long statusId, replyId;
			private String screenName;
			private String text;
            private WeakReference<ConversationFragment> weakReference;

			public void setArguments(long statusId, long replyId, String screenName, String text, WeakReference<ConversationFragment> weakReference) {
				this.statusId = statusId;
				this.replyId = replyId;
				this.screenName = screenName;
				this.text = text;
                this.weakReference = weakReference;
			}

			@Override
			public void onClick(View view) {
                ConversationFragment conversationFragment = weakReference.get();
                if (conversationFragment != null) {
                    // Clears the row's has_new count before asking for the detail view.
                    conversationFragment.updateHasNewCount(0, statusId);
                    // Sends the status id, reply-to id, source table, screen name and text as a
                    // local broadcast; a receiver outside this class opens the detail view.
                    Intent intent = new Intent("com.selsatia.giza.broadcast.open.tweet.detail");
                    intent.putExtra("status_id", statusId);
                    intent.putExtra("reply_to_status_id", replyId);
                    intent.putExtra("table", "followed_tweet");
                    intent.putExtra("screen_name", screenName);
                    intent.putExtra("text", text);
                    intent.putExtra("extra_screen_name", "");
                    LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
                }
			}
		}
	}
	
	/**
	 * Holds the row views so bindView can skip findViewById; it is stored as the row view's
	 * untagged tag.
	 */
	static class ViewHolder {
		ImageView image;
		TextView text;
		TextView subtitle;
		TextView title;
		TextView count;
		Button unfollow;
	}

}
