/*
 * Loads a thumbnail bitmap for one ChatMessage off the main thread and shows it on an ImageButton.
 * The constructor puts a dark background and a sync icon on the button at once. doInBackground
 * first checks BitmapCache under the message's video URL. It then either asks Utilities for a
 * thumbnail URL and downloads that image, or grabs a frame from the video itself. The result is
 * stored in BitmapCache under the video URL, and onPostExecute sets it as the button background
 * with a slideshow icon on top.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.ImageButton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ThumbnailLoader extends AsyncTask<ChatMessage, Void, Bitmap> {
    private Context context;
    private ImageButton imageButton;
    /**
     * The lookup callback writes this and the polling loop in doInBackground reads it, so volatile
     * makes the write visible across threads; empty means no URL has arrived yet.
     */
    private volatile String resolvedUrl = "";

    ThumbnailLoader(Context context, ImageButton imageButton) {
        this.context = context;
        this.imageButton = imageButton;
        imageButton.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));
        imageButton.setImageResource(android.R.drawable.ic_popup_sync);
    }

    /**
     * Drops a URL that arrives after the task was cancelled, so a late answer leaves resolvedUrl
     * as it is.
     */
    private void setSourceUrl(String url) {
        if (!isCancelled()) {
            resolvedUrl = url;
        }
    }

    @Override
    protected Bitmap doInBackground(ChatMessage... params) {
        Bitmap bmp = null;
        try {
            String videoUrl = params[0].getVideoUrl();
            bmp = BitmapCache.getInstance().get(videoUrl);
            if (bmp != null) {
                return bmp;
            }

            resolvedUrl = "";

            if (params[0].isVideoStored()) {
                Utilities.getInstance().fetchYoutubeThumbnail(videoUrl, url -> setSourceUrl(url));
                final int MAX_ATTEMPTS = 200; // attempt for 20 seconds
                try {
                    int timeout = MAX_ATTEMPTS;
                    // Polls every 100 ms until a URL arrives or the attempts run out. A failed
                    // lookup calls back with an empty string, which leaves resolvedUrl empty, so
                    // that case also waits out the full time.
                    while (timeout > 0 && resolvedUrl.isEmpty()) {
                        Thread.sleep(100);
                        --timeout;
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and ends the wait early; the empty check below
                    // then decides whether to go on.
                    Thread.currentThread().interrupt();
                }

                if (resolvedUrl.isEmpty() || isCancelled()) {
                    return null;
                }

                // Checked again because another loader for the same video may have filled the
                // cache during the wait.
                bmp = BitmapCache.getInstance().get(videoUrl);
                if (bmp != null) {
                    return bmp;
                }

                URL url = new URL(resolvedUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(20000 /* milliseconds */);
                conn.setConnectTimeout(30000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                long contentLength = conn.getContentLength();
                // A zero length returns null here, and nothing is cached. An unknown length (-1),
                // as a chunked answer gives, is read.
                if (contentLength == 0) {
                    return bmp;
                }

                InputStream input = conn.getInputStream();
                bmp = BitmapFactory.decodeStream(input);
                input.close();
            } else {
                resolvedUrl = videoUrl;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(resolvedUrl, new HashMap<String, String>());
                    // Takes the sync frame closest to time zero. The release in finally runs even
                    // when setDataSource throws.
                    bmp = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                } finally {
                    retriever.release();
                }
            }

            BitmapCache.getInstance().put(videoUrl, bmp);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), result);
        imageButton.setBackground(drawable);
        imageButton.setImageResource(android.R.drawable.ic_menu_slideshow);
    }
}
