/*
 * Keeps launch-ad images in two forms: downloadToFile streams a URL into a file on a new thread,
 * and preload fetches through the shared Volley helper and keeps the bitmap in memory by URL.
 * getBitmap returns null until that preload response has arrived.
 */
package com.mivaria.operate;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.mivaria.operate.support.network.ImageLoaderHelper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 启动广告图片：gif下载到本地文件，png预加载到内存。
 */
public class ImageLoader {
    /**
     * Concurrent map, since Volley callbacks write it while other threads may read; entries are
     * never removed.
     */
    public final Map<String, Bitmap> bitmaps = new ConcurrentHashMap<>();

    public void downloadToFile(final String path, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the copy fails, the error is only logged and the partly written file stays.
                FileUtils.createFile(path);
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(path)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        }).start();
    }

    public void preload(final String url) {
        ImageLoaderHelper.getInstance().get(url, new com.android.volley.toolbox.ImageLoader.ImageListener() {
            @Override
            public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley can answer at once with a null bitmap when the image is not cached yet;
                // only a real bitmap is stored.
                if (response.getBitmap() != null) {
                    bitmaps.put(url, response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logError(error);
            }
        });
    }

    public Bitmap getBitmap(String url) {
        return bitmaps.get(url);
    }
}
