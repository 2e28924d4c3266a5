package com.calbevia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a weather icon by name into file and then shows it in view. A failed download writes
 * no file and leaves the view as it is, so a later screen tries again.
 */
class LoadIcon extends AsyncTask<String, Void, Bitmap> implements DBConstants {
	private final File file;
	private final ImageView view;

	public LoadIcon(File file, ImageView view) {
		this.file = file;
		this.view = view;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(URL_ICON + params[0] + ".png").openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream is = conn.getInputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = is.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			is.close();
			byte[] data = bytes.toByteArray();
			Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (b != null) {
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
			}
			return b;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap b) {
		if (b != null) {
			view.setImageBitmap(b);
		}
	}
}
