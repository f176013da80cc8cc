/*
 * Wraps Volley's ImageLoader so one object chooses in-memory and response caching for image loads.
 * It also holds per-load settings: the URL, placeholder and error resources, extra headers,
 * drawable transforms and a failure callback. create builds the memory cache from the mode and
 * binds the loader to RequestHelper.queue. applyTo hands the URL and this loader to a
 * NetworkImageView, and Volley calls makeImageRequest back when its memory cache misses. Success
 * or failure then returns through onGetImageSuccess or the overridden onGetImageError.
 */
package com.mivaria.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.mivaria.operate.RequestHelper;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.support.AlResult;

import java.util.HashMap;
import java.util.Map;

public class ImageLoaderHelper extends ImageLoader {

    /**
     * The modes combine two switches. Modes 0 and 1 get no in-memory bitmap cache, while modes 2
     * and 3, and any other value, get the LRU cache. Only modes 1 and 3 let the request queue
     * cache the HTTP response.
     */
    public static final int MODE_NO_CACHE = 0;
    public static final int MODE_CACHE_PLAIN = 1;
    public static final int MODE_NO_CACHE_SHARED = 2;
    public static final int MODE_CACHE_SHARED = 3;
    /**
     * Shared loader made lazily by getInstance; anything set on it through the setters stays in
     * place for every later caller.
     */
    public static ImageLoaderHelper defaultInstance;

    public static ImageLoaderHelper getInstance() {
        // Built on the first call with MODE_NO_CACHE_SHARED, meaning an in-memory LRU cache but no
        // response caching, and reused after that.
        if (defaultInstance == null) defaultInstance = create(MODE_NO_CACHE_SHARED);
        return defaultInstance;
    }

    /**
     * RequestHelper.queue is read at this moment, so it must already be set up. The mode is stored
     * after construction and is only read later by makeImageRequest.
     */
    public static ImageLoaderHelper create(int cacheMode) {
        BitmapCache cache;
        switch (cacheMode) {
            case MODE_NO_CACHE:
            case MODE_CACHE_PLAIN:
                cache = new NullImageCache();
                break;
            default:
                cache = new BitmapLruCache();
        }
        ImageLoaderHelper imageLoaderHelper = new ImageLoaderHelper(RequestHelper.queue, cache);
        imageLoaderHelper.cacheMode = cacheMode;
        return imageLoaderHelper;
    }

    public interface BitmapCache extends ImageCache {

    }

    /**
     * Memory cache that never holds anything: getBitmap always misses, so every load goes on to
     * makeImageRequest.
     */
    public static class NullImageCache implements BitmapCache {
        @Override
        public Bitmap getBitmap(String url) {
            return null;
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
        }
    }

    public static class BitmapLruCache extends LruCache<String, Bitmap> implements BitmapCache {
        /**
         * 8 << 20 is 8,388,608 bytes (8 MiB). The LRU bound is counted in bytes because sizeOf
         * returns the bitmap's byte size.
         */
        public static final int MAX_CACHE_BYTES = 8 << 20;

        public BitmapLruCache() {
            super(MAX_CACHE_BYTES);
        }

        public int sizeOfBitmap(String k, Bitmap v) {
            // Byte size of the pixel data is row stride times height. For example, a 100x100
            // ARGB_8888 bitmap has 400-byte rows, giving 40,000.
            return v.getRowBytes() * v.getHeight();
        }

        @Override
        public int sizeOf(String k, Bitmap v) {
            return sizeOfBitmap(k, v);
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }

    public ImageLoaderHelper(final RequestQueue queue, BitmapCache imageCache) {
        super(queue, imageCache);
    }

    /**
     * Per-load settings live on the loader itself, so they apply to every later applyTo and
     * request made through this instance until they are changed.
     */
    public int cacheMode;
    public String url;
    public int defaultImageResId;
    public int errorImageResId;
    public Map<String, String> headers;
    public ImageLoaderHelper.DrawableTransform[] transforms;
    public AlResultCallback<Void> callback;

    public ImageLoaderHelper setUrl(String url) {
        this.url = url;
        return this;
    }

    public ImageLoaderHelper setDefaultImageResId(int defaultImageResId) {
        this.defaultImageResId = defaultImageResId;
        return this;
    }

    public ImageLoaderHelper setErrorImageResId(int errorImageResId) {
        this.errorImageResId = errorImageResId;
        return this;
    }

    public ImageLoaderHelper addHeader(String key, String value) {
        // The header map is created on first use; a repeated key replaces the earlier value.
        if (headers == null) headers = new HashMap<>();
        headers.put(key, value);
        return this;
    }

    public ImageLoaderHelper setTransforms(ImageLoaderHelper.DrawableTransform... transforms) {
        this.transforms = transforms;
        return this;
    }

    public ImageLoaderHelper setCallback(AlResultCallback<Void> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onGetImageError(String cacheKey, VolleyError error) {
        super.onGetImageError(cacheKey, error);
        // The callback is invoked only from the error path, with a failure.
        if (callback != null)
            callback.onResult(AlResult.BAD);
    }

    public void applyTo(NetworkImageView imageView) {
        // Zero means the id was never set, so the view keeps whatever placeholder or error image
        // it already has.
        if (defaultImageResId != 0)
            imageView.setDefaultImageResId(defaultImageResId);
        if (errorImageResId != 0)
            imageView.setErrorImageResId(errorImageResId);
        // The view asks this loader for the bitmap and applies the transforms itself when the
        // bitmap arrives.
        imageView.loadImageWithCache(url, this, transforms);
    }

    /**
     * Volley's ImageLoader calls this on a memory cache miss. Both listeners route the result back
     * under the same cacheKey so Volley can match it to the pending load.
     */
    public Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
        Request<Bitmap> r = new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        }, maxWidth, maxHeight, scaleType, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Returns a fresh copy on every call so the request does not share the loader's
                // mutable header map, or an empty map when no header was added.
                return headers != null ? new HashMap<>(headers) : new HashMap<String, String>();
            }
        };
        // Response caching is on only for MODE_CACHE_PLAIN and MODE_CACHE_SHARED.
        r.setShouldCache(cacheMode == MODE_CACHE_PLAIN || cacheMode == MODE_CACHE_SHARED);
        return r;
    }

    /**
     * Turns the loaded bitmap into the drawable the NetworkImageView shows. A null result from the
     * last transform makes the view fall back to the plain bitmap.
     */
    public interface DrawableTransform {
        Drawable transform(BitmapDrawable ori);
    }
}
