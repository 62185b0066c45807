/*
 * Downloads bitmaps on background threads and keeps them in a shared LRU memory cache sized to one
 * eighth of the heap. load() serves a cache hit at once; otherwise it shows a placeholder and
 * queues the view under its URL, so concurrent requests for one URL share a single download. When
 * that download ends, each queued view is updated on its own thread, but only if its tag still
 * equals the URL.
 */
package com.pelsaria.ai;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Download gambar async + cache di memori (LRU). Tidak butuh library eksternal.
 */
public class ImageLoader {

    public interface LoadListener { void onComplete(boolean success); }

    private static ImageLoader instance;

    /**
     * Lazily creates the one shared instance; the method is synchronized so two threads cannot
     * create two caches.
     */
    public static synchronized ImageLoader get() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    private final LruCache<String, Bitmap> cache;
    // url -> list of {ImageView view, LoadListener listener} yang menunggu
    private Map<String, List<Pending>> pending = new HashMap<String, List<Pending>>();

    private static class Pending {
        final ImageView view; final LoadListener listener;
        Pending(ImageView v, LoadListener l) { view = v; listener = l; }
    }

    ImageLoader() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // The budget is in KB and sizeOf also reports KB: a 256 MB heap gives 32768 KB, and a
        // 100x100 ARGB_8888 bitmap counts as 39 KB.
        int cacheKb = maxKb / 8;
        cache = new LruCache<String, Bitmap>(cacheKb) {
            protected int sizeOf(String k, Bitmap v) { return v.getByteCount() / 1024; }
        };
    }

    public void load(final String url, final ImageView view) {
        load(url, view, null);
    }

    /** Load gambar ke view; listener dipanggil (di main thread) dg true kalau sukses. */
    public void load(final String url, final ImageView view, final LoadListener listener) {
        // Clearing the tag here means a download still running for an earlier URL will not replace
        // the placeholder.
        if (url == null || url.length() == 0) {
            view.setImageResource(R.drawable.avatar_placeholder);
            view.setTag(null);
            if (listener != null) listener.onComplete(false);
            return;
        }
        // The tag is set before any return below, so results for a URL this view no longer wants
        // are ignored when posted.
        view.setTag(url);

        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            if (listener != null) listener.onComplete(true);
            return;
        }

        view.setImageResource(R.drawable.avatar_placeholder);

        boolean startFetch;
        // Only the first request for a URL creates the list and starts a thread; later requests
        // just join the list and wait.
        synchronized (pending) {
            List<Pending> list = pending.get(url);
            if (list == null) {
                list = new ArrayList<Pending>();
                pending.put(url, list);
                startFetch = true;
            } else {
                startFetch = false;
            }
            list.add(new Pending(view, listener));
        }
        if (!startFetch) return;

        new Thread(new Runnable() {
            public void run() {
                Bitmap bmp = null;
                HttpURLConnection conn = null;
                try {
                    URL u = new URL(url);
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(20000);
                    // User-Agent browser
                    conn.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Linux; Android 14; Mobile) "
                            + "AppleWebKit/537.36 (KHTML, like Gecko) "
                            + "Chrome/120.0.0.0 Mobile Safari/537.36");
                    conn.setRequestProperty("Referer", "https://spicychat.ai/");
                    conn.setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8");
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    bmp = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Throwable t) {
                } finally {
                    if (conn != null) conn.disconnect();
                }
                final Bitmap result = bmp;
                final boolean ok = (result != null);
                if (ok) {
                    try {
                        cache.put(url, result);
                    } catch (Throwable t) {
                    }
                }
                List<Pending> list;
                // Removing the list under the lock ends this batch; a load() that arrives
                // afterward hits the cache or, if decoding failed, starts a new download.
                synchronized (pending) { list = pending.remove(url); }
                if (list == null) return;
                for (final Pending p : list) {
                    // A view that was re-tagged in the meantime gets neither the bitmap nor a
                    // listener callback.
                    p.view.post(new Runnable() { public void run() {
                        // pastikan view masih menunggu url yg sama
                        if (url.equals(p.view.getTag())) {
                            if (ok) p.view.setImageBitmap(result);
                            if (p.listener != null) p.listener.onComplete(ok);
                        }
                    }});
                }
            }
        }).start();
    }
}
