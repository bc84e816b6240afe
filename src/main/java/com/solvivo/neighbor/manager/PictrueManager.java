/*
 * Binds remote pictures to ImageViews. download answers from memory on the calling thread;
 * otherwise it shows a placeholder and runs load on the thread pool, which reads the cache again
 * or fetches over HTTP and caches the decoded bitmap. mRequests holds the last url per view, and
 * onPostExecute applies a result only if it still matches.
 */
package com.solvivo.neighbor.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.neighbor.cache.PictureCache;
import com.solvivo.util.common.HttpClientUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads pictures into ImageViews through the PictureCache. Call on the UI thread.
 */
public class PictrueManager {
	private PictureCache mCache;
	/** The url each view asked for last; a recycled list row drops its older, slower results. */
	private Map<ImageView, String> mRequests = new WeakHashMap<ImageView, String>();

	/**
	 * The context's application context must be a NeighborApplication, because it is cast to that
	 * type.
	 */
	public PictrueManager(Context context) {
		mCache = ((NeighborApplication) context.getApplicationContext()).getCacheManager().getPictureCache();
	}

	/**
	 * Shows the picture at once when it is in memory, else the placeholder until it is loaded. A
	 * null or empty url keeps the placeholder.
	 */
	public void download(final String url, final ImageView imageView, int placeholderResId) {
		// Recorded before any early return, so an older pending load for this view is ignored even
		// when this request is served from memory or has an empty url.
		mRequests.put(imageView, url);
		// get runs only for a key that containsKey reports; for any other url, and for an empty
		// one, bitmap stays null and the placeholder path runs.
		Bitmap bitmap = TextUtils.isEmpty(url) || !mCache.containsKey(url) ? null : mCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(placeholderResId);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return load(url);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// If the view was given another url in the meantime, the map holds that url and
				// this result is dropped, though load has already cached it.
				if (result != null && url.equals(mRequests.get(imageView))) {
					imageView.setImageBitmap(result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * From the disk cache, else over HTTP into the cache; null on failure.
	 */
	private Bitmap load(String url) {
		Bitmap bitmap = mCache.get(url);
		if (bitmap == null) {
			try {
				// The whole body is read before the status is checked, so a reply other than 200
				// is consumed too and leaves bitmap null.
				HttpResponse response = HttpClientUtils.getHttpClient().execute(new HttpGet(url));
				byte[] data = EntityUtils.toByteArray(response.getEntity());
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
				if (bitmap != null) {
					// Only decoded bitmaps are cached, so a failed or undecodable response is
					// fetched again on the next request.
					mCache.put(url, bitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
}
