/*
 * Posts a tweet in the background, optionally as a reply and with images, and reports progress
 * through local broadcasts. It sends prepare before starting, send when the task ends uncancelled,
 * and failed when a Twitter error cancels it. Each image is downscaled, saved as a JPEG in the
 * cache directory and uploaded, and the returned media ids are attached. For replies, the posted
 * status is also recorded in followed_tweet against the status it answers.
 */
package com.selsatia.giza.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UploadedMedia;

public class ComposeTask extends AsyncTask<Void, Void, Void> {
	public static final String BROADCAST_PREPARE = "com.selsatia.giza.broadcast.prepare";
	public static final String BROADCAST_SEND = "com.selsatia.giza.broadcast.send";
	public static final String BROADCAST_FAILED = "com.selsatia.giza.broadcast.failed";
	private Context context;
	private ComposeType type;
	/**
	 * When false, the post uses a client built from the token and secret passed in rather than the
	 * logged-in account's client.
	 */
	private boolean defaultUser = true;
	private String mToken;
	private String mSecret;
	private String tweetText;
	private ArrayList<String> imagePath;
	private long replyToStatusId;

	public ComposeTask(Context context, ComposeType type, boolean defaultUser,
			String token, String secret, String tweetText,
			ArrayList<String> imagePath, long replyToStatusId) {
		super();
		this.context = context;
		this.type = type;
		this.defaultUser = defaultUser;
		this.mToken = token;
		this.mSecret = secret;
		this.tweetText = tweetText;
		this.imagePath = imagePath;
		this.replyToStatusId = replyToStatusId;
	}

	@Override
	protected void onPreExecute() {
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent(BROADCAST_PREPARE));
	}

	@Override
	protected Void doInBackground(Void... none) {
		try {
			twitter4j.Status status = null;
			// With empty text nothing is posted and status stays null, but the task still ends in
			// onPostExecute and the send broadcast goes out.
			if (!"".equals(tweetText)) {
				Twitter twitter = null;
				if (this.defaultUser) {
					twitter = TwitterRest.getInstance(context);
				} else {
					twitter = TwitterRest.createComposeInstance(mToken,
							mSecret);
				}
				StatusUpdate update = new StatusUpdate(tweetText);
				if (replyToStatusId > 0) {
					update.setInReplyToStatusId(replyToStatusId);
				}
				// imagePath must not be null; an empty list posts text only.
				if (this.imagePath.size() > 0) {
					ArrayList<Long> mediaIds = new ArrayList<Long>();
					for (int i = 0; i < this.imagePath.size(); i++) {
						// An image that fails to decode, be written or upload is skipped, so the
						// status may carry fewer images than chosen, or none.
						Bitmap bitmap = sizeDown(this.imagePath.get(i));
						if (bitmap != null) {
							File f = bitmapToFile(bitmap);
							if (f != null) {
								UploadedMedia media = twitter.uploadMedia(f);
								if (media != null) {
									mediaIds.add(media.getMediaId());
								}
							}
						}
					}
					int gotMediaIdSize = mediaIds.size();
					if (gotMediaIdSize > 0) {
						long[] mediaIdArray = new long[gotMediaIdSize];
						for (int i = 0; i < gotMediaIdSize; i++) {
							mediaIdArray[i] = mediaIds.get(i);
						}
						update.setMediaIds(mediaIdArray);
					}
				}
				status = twitter.updateStatus(update);
			}
			if (!isCancelled() && status != null) {
				if (type == ComposeType.Reply) {
					ContentValues cv = TwitterDbHelper
							.mapFollowed(status, this.replyToStatusId);
					GizaHelper.getUserDbInstance(context,
							TwitterRest.getLoginUserToken(context)).replaceOrThrow(
							"followed_tweet", null, cv);
				}
			}
		} catch (TwitterException ex) {
			// Cancelling routes the end of the task to onCancelled, which broadcasts failure
			// instead of send.
			cancel(true);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent(BROADCAST_SEND));
	}

	@Override
	protected void onCancelled() {
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent(BROADCAST_FAILED));
	}

	/**
	 * Decodes only the bounds first, so no pixels are allocated. It then picks a power-of-two
	 * sample size only when both sides exceed 1024, doubling while both halved sides divided by it
	 * still exceed 1024. Example: 4000x3000 halves to 2000x1500, giving size 2, so it decodes at
	 * 2000x1500. A 3000x900 photo decodes at full size because its height is not over 1024.
	 */
	private Bitmap sizeDown(String filePath) {
		final int size = 1024;
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// Calculate inSampleSize
		int inSampleSize = 1;

		int photoWidth = options.outWidth;
		int photoHeight = options.outHeight;

		if (photoHeight > size && photoWidth > size) {

			final int halfPhotoHeight = photoHeight / 2;
			final int halfPhotoWidth = photoWidth / 2;

			while ((halfPhotoHeight / inSampleSize) > size
					&& (halfPhotoWidth / inSampleSize) > size) {
				inSampleSize *= 2;
			}
		}

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Writes the bitmap as a quality-30 JPEG to a cache file named after GizaHelper.getTimeNow().
	 * If that name already exists, createNewFile returns false and null is returned, as on
	 * IOException, so the caller skips the image.
	 */
	private File bitmapToFile(Bitmap bm) {
		File f = null;
		try {
			f = new File(context.getCacheDir(),
					String.valueOf(GizaHelper.getTimeNow()));
			if (f.createNewFile()) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.JPEG, 30, bos);
				byte[] bitmapdata = bos.toByteArray();
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(bitmapdata);
				fos.flush();
				fos.close();
				return f;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only Reply changes behaviour here, by storing the reply link after posting.
	 */
	public enum ComposeType {
		Compose, Share, Reply
	}
}
