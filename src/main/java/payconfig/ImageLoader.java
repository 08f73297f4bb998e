/*
 * Loads bitmaps from URLs into ImageViews through one shared instance and keeps the decoded
 * bitmaps in memory, keyed by URL. load() records which URL each view currently wants. loadBitmap
 * then serves a cached bitmap or starts one download per URL. The download callback fills every
 * view still mapped to that URL, then caches the result, and leaves alone a view that was pointed
 * at another URL meanwhile.
 */
package payconfig;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.transsion.core.CoreUtil;
import com.transsion.http.HttpClient;
import com.transsion.http.impl.BitmapCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully constructed instance.
     */
    private static volatile ImageLoader instance;
    private ConcurrentHashMap<String, Bitmap> bitmapCache;
    /**
     * URLs with a download in flight; a second request for the same URL waits for the first rather
     * than starting another.
     */
    private List<String> loadingUrls;
    private ConcurrentHashMap<ImageView, String> imageViews;


    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    private ImageLoader() {
        bitmapCache = new ConcurrentHashMap<>();
        loadingUrls = new ArrayList<>();
        imageViews = new ConcurrentHashMap<>();
    }

    public void load(ImageView imageView, String url) {
        if (imageView == null) {
            return;
        }
        PayLog.log.i("--- imageViews is " + url);
        if (!TextUtils.isEmpty(url)) {
            // The map keeps the latest URL for each view, so an older download that finishes later
            // does not overwrite it; an empty URL drops the view's entry.
            imageViews.put(imageView, url);
            PayLog.log.i("--- imageViews is " + imageViews);
        } else {
            imageViews.remove(imageView);
        }
        loadBitmap(imageView, url);
    }

    private void loadBitmap(final ImageView image, final String url) {
        if (TextUtils.isEmpty(url)) {
            image.setImageBitmap(null);
            return;
        }
        Bitmap bmp = bitmapCache.get(url);
        // A recycled cached bitmap counts as a miss and is downloaded again.
        if (bmp != null && !bmp.isRecycled()) {
            image.setImageBitmap(bmp);
            return;
        }
        // Clears the view first, so it does not keep showing an older image while the download
        // runs.
        image.setImageBitmap(null);

        // 正在加载的地址不重复请求
        if (loadingUrls.contains(url)) {
            return;
        }
        loadingUrls.add(url);
        HttpClient.image(CoreUtil.getContext())
            .cache(true)
            .log(CoreUtil.isDebug())
            .connectTimeout(10000)
            .readTimeout(10000)
            .url(url)
            .build()
            .execute(new BitmapCallback() {
                @Override
                public void onSuccess(int statusCode, Bitmap data) {
                    // A null bitmap is not cached, so a later load tries again.
                    if (data == null) {loadingUrls.remove(url); return;}
                    PayLog.log.i("--- icon url is " + url);
                    PayLog.log.i("--- imageViews is " + imageViews);
                    for (Map.Entry<ImageView, String> entry : imageViews.entrySet()) {
                        if (url.equals(entry.getValue())) {
                            entry.getKey().setImageBitmap(data);
                        }
                    }
                    bitmapCache.put(url, data);
                    loadingUrls.remove(url);
                }

                @Override
                public void onFailure(int statusCode, Bitmap data, Throwable throwable) {
                    if (data != null && !data.isRecycled()) {
                        data.recycle();
                    }
                    loadingUrls.remove(url);
                }
            });
    }

    public void clearImageViews() {
        imageViews.clear();
    }

}
