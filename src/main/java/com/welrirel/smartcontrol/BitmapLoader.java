/*
 * Loads bitmaps by URL and keeps them in a memory cache held through soft references, so the
 * garbage collector may drop entries when memory runs low. On a cache hit, the caller gets a
 * scaled copy at once. On a miss, the caller gets null, and a worker thread downloads, scales and
 * caches the image. The worker then posts it through a Handler to the caller's thread, where the
 * callback runs. The cache is one static map shared by every loader and guarded by the class lock.
 */
package com.welrirel.smartcontrol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

class BitmapLoader {

    interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap, String url);
    }

    /**
     * The map is static, yet each constructor call replaces it, so creating another loader
     * discards every entry cached so far.
     */
    private static HashMap<String, SoftReference<Bitmap>> cache;

    BitmapLoader() {
        cache = new HashMap<>();
    }

    private Bitmap fetchBitmap(String url) {
        return downloadBitmap(url);
    }

    /**
     * Every exception is swallowed, so any failure gives null. The stream and the connection are
     * released in finally either way.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            // the device's credentials go only to the device itself
            if (connection.getURL().getHost().equalsIgnoreCase(AppState.deviceIp)) {
                connection.setRequestProperty("Authorization", AppState.authHeader);
            }
            connection.setDoInput(true);
            connection.connect();
            inputStream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
        }
        catch (Exception ignore) {}
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ignore) {}
            }
            if (connection != null)
                connection.disconnect();
        }
        return bitmap;
    }

    /**
     * Must be called on a thread with a Looper, because the Handler built below binds to the
     * calling thread's Looper. For one call, the caller gets either a bitmap now or a callback
     * later, and no callback at all when the download fails.
     */
    Bitmap loadBitmap(final String url, final BitmapCallback callback, final int targetWidth, final int targetHeight) {
        Bitmap bitmap;
        synchronized (BitmapLoader.class) {
            if (cache.containsKey(url)) {
                SoftReference <Bitmap> softReference;
                softReference = cache.get(url);
                if (softReference != null) {
                    bitmap = softReference.get();
                    if (bitmap != null) {
                        // Each hit rescales the cached entry to the size asked for, so callers
                        // wanting different sizes share one entry.
                        bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                        return bitmap;
                    }
                }
            }
        }

        // Holds the loader only weakly and drops the result once the loader is gone. The callback
        // and url are captured from this call.
        class ResultHandler extends Handler {
            private WeakReference<BitmapLoader> bitmapLoaderReference;
            ResultHandler(BitmapLoader bitmapLoaderParam, BitmapLoader ref) {
                bitmapLoaderReference = new WeakReference<>(ref);
            }
            @Override
            public void handleMessage(Message message) {
                BitmapLoader bitmapLoader = bitmapLoaderReference.get();
                if (bitmapLoader != null)
                    callback.onBitmapLoaded((Bitmap)message.obj, url);
            }
        }
        final Handler handler = new ResultHandler(this, this);

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    Bitmap bitmapMaster = fetchBitmap(url);
                    // A failed download ends the thread without a message, so the callback never
                    // runs.
                    if (bitmapMaster == null) return;
                    int width = bitmapMaster.getWidth();
                    int height = bitmapMaster.getHeight();
                    // Only square images take the target size; others keep their own dimensions.
                    // For example, with a 200x100 target, 600x600 becomes 200x100 while 600x400
                    // stays 600x400.
                    if (width == height) {
                        width = targetWidth;
                        height = targetHeight;
                    }
                    Bitmap bitmap = Bitmap.createScaledBitmap(bitmapMaster, width, height, true);
                    SoftReference <Bitmap> softReference = new SoftReference<>(bitmap);
                    synchronized (BitmapLoader.class) {
                        // A later download of the same url replaces the earlier reference.
                        cache.put(url, softReference);
                    }
                    Message message = handler.obtainMessage(0, bitmap);
                    handler.sendMessage(message);
                }
                catch (InterruptedException ignore) {}
            }
        };
        thread.start();
        return null;
    }
}
