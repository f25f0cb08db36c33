package com.selsatia.giza.tasks;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.selsatia.giza.R;
import com.selsatia.giza.tools.GizaHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads the photo or video at the URL passed first into the public Pictures folder, then
 * toasts the result. The bytes are copied as they come, and the file type is taken from the
 * response's content type, so .jpg, .mp4 and URLs without an extension all work.
 */
public class SavePictureTask extends AsyncTask<String, Void, Void> {
	private static final int TIMEOUT = 30000;
	// The application context, so a task outliving its screen keeps no activity alive.
	private Context mContext;

	public SavePictureTask(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(String... param) {
		String url = param[0];
		HttpURLConnection connection = null;
		File file = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			String mimeType = connection.getContentType() == null ? ""
					: connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US);
			// An error status, or a text page such as a login page, is not a picture.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
					|| mimeType.startsWith("text/")) {
				cancel(true);
				return null;
			}

			File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (!folder.isDirectory() && !folder.mkdirs()) {
				cancel(true);
				return null;
			}
			file = new File(folder, "giza_" + GizaHelper.getTimeNow() + "." + getExtension(mimeType, url));

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}

			// Lets the gallery list the new file.
			MediaScannerConnection.scanFile(mContext, new String[] { file.getAbsolutePath() }, null, null);
		} catch (IOException | SecurityException e) {
			// A partly written file is removed. Cancelling routes completion to onCancelled and its
			// failure toast.
			if (file != null) {
				file.delete();
			}
			cancel(true);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	/**
	 * The extension for the content type, for example "jpg" for image/jpeg and "mp4" for video/mp4.
	 * An unknown type falls back to its subtype, a missing one to the URL's own extension, then jpg.
	 */
	private static String getExtension(String mimeType, String url) {
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		if (extension == null && (mimeType.startsWith("image/") || mimeType.startsWith("video/"))) {
			extension = mimeType.substring(6).replaceAll("[^a-z0-9]", "");
		}
		if (extension == null || "".equals(extension)) {
			extension = MimeTypeMap.getFileExtensionFromUrl(url);
		}
		return extension == null || "".equals(extension) ? "jpg" : extension;
	}

	@Override
	protected void onPostExecute(Void result) {
		GizaHelper.makeToast(R.string.toast_save_photo_success, mContext,
				R.color.bg_green);
	}

	@Override
	protected void onCancelled() {
		GizaHelper.makeToast(R.string.toast_save_photo_fail, mContext,
				R.color.bg_red);
	}
}
