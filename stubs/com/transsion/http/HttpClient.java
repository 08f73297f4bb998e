package com.transsion.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.transsion.core.pool.TranssionPoolManager;
import com.transsion.http.impl.BitmapCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the maker's http library: an image request is a GET on a background thread whose
 * body is decoded to a Bitmap and handed to the callback on the main thread. Its cache and log
 * switches are taken and not used: ImageLoader keeps its own cache.
 */
public class HttpClient {

    public static ImageRequestBuilder image(Context context) {
        return new ImageRequestBuilder();
    }

    public static class ImageRequestBuilder {
        private String url;
        private int connectTimeout;
        private int readTimeout;

        public ImageRequestBuilder cache(boolean cache) {
            return this;
        }

        public ImageRequestBuilder log(boolean log) {
            return this;
        }

        public ImageRequestBuilder connectTimeout(int millis) {
            connectTimeout = millis;
            return this;
        }

        public ImageRequestBuilder readTimeout(int millis) {
            readTimeout = millis;
            return this;
        }

        public ImageRequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public ImageRequest build() {
            return new ImageRequest(url, connectTimeout, readTimeout);
        }
    }

    public static class ImageRequest {
        private final String url;
        private final int connectTimeout;
        private final int readTimeout;

        ImageRequest(String url, int connectTimeout, int readTimeout) {
            this.url = url;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
        }

        public void execute(final BitmapCallback callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            TranssionPoolManager.getInstance(3).addTask(new Runnable() {
                @Override
                public void run() {
                    int code = 0;
                    Bitmap bitmap = null;
                    Throwable error = null;
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(connectTimeout);
                        conn.setReadTimeout(readTimeout);
                        code = conn.getResponseCode();
                        if (code == HttpURLConnection.HTTP_OK) {
                            InputStream in = conn.getInputStream();
                            bitmap = BitmapFactory.decodeStream(in);
                            in.close();
                        }
                        conn.disconnect();
                    } catch (Exception e) {
                        error = e;
                    }
                    final int status = code;
                    final Bitmap data = bitmap;
                    final Throwable throwable = error;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (data != null) {
                                callback.onSuccess(status, data);
                            } else {
                                callback.onFailure(status, null, throwable);
                            }
                        }
                    });
                }
            });
        }
    }
}
