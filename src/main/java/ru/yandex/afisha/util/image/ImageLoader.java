/*
 * Loads images for listeners. Callers queue requests as messages to a background looper thread,
 * which starts one worker thread per accepted request. A worker checks the byte cache, and on a
 * miss fetches over HTTP: directly, with a size parameter appended, or through a two-step resizer
 * whose reply gives the real image URL. It then decodes the bytes and posts the item to the
 * handler built in the constructor, which calls the listener. Requests carry rising sequence
 * numbers, so a clear message sent to the front of the queue drops pending requests numbered below
 * it.
 */
package ru.yandex.afisha.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.impl.cookie.DateUtils;

import ru.yandex.afisha.Constants;
import ru.yandex.afisha.cache.CacheManager;
import ru.yandex.afisha.model.cache.RequestURL;
import ru.yandex.afisha.util.StreamUtils;
import ru.yandex.afisha.util.Utils;
import ru.yandex.common.util.Log;

public class ImageLoader {
    private static final String TAG = "ImageLoader";

    /**
     * LOAD_COMPLETE is handled by the handler built in the constructor; the other codes go to the
     * download thread's handler.
     */
    private static final int LOAD_IMAGE = 1;
    private static final int CANCEL = 2;
    private static final int CANCEL_LISTENER = 3;
    private static final int QUIT = 4;
    private static final int LOAD_COMPLETE = 5;
    private static final int CANCEL_ITEM = 6;

    /**
     * Delay in milliseconds for requests sent with delayed set.
     */
    private static final int IMAGE_LOAD_DELAY_TIME = 200;

    /**
     * Filled with the URL-encoded source URL and the target width and height; the first line of
     * the reply body is then fetched as the image URL.
     */
    private static final String RESIZER_URL = "http://resize.yandex.net/genurl?url=%s&width=%d&height=%d";

    /**
     * Appended to the source URL when density-based resizing is asked for: size 1 on low-density
     * screens, size 2 otherwise.
     */
    private static final String SMALL_SIZE_PARAM1 = "&size=1";
    private static final String SMALL_SIZE_PARAM2 = "&size=2";

    private static ImageLoader mInstance = null;

    private SimpleDateFormat httpDateFormat; // RFC 1123, a variant of HTTP-date.

    /**
     * Volatile because worker threads read it to post completions.
     */
    private volatile Handler handler = null;
    private DownloadThread downloadThread = null;

    /**
     * Incremented for each load request and each queue clear, so the download thread can tell
     * which requests were queued before a clear.
     */
    private int msgNumber = 0;

    private boolean isLowDensity = false;

    public static RequestURL getCacheRequestURL(LoadItem loadItem) {
        // Keyed by prefix and the original URL, not the resizer or size URL, so every size of one
        // source shares a single entry.
        return new RequestURL(loadItem.cachePrefix, loadItem.mUrl, Constants.CACHE_TIME_LIFE_IMAGES);
    }

    private ImageLoader() {

    }

    /**
     * The no-argument Handler binds to the calling thread's looper, so the first getInstance call
     * must come from a looper thread, and listeners run on that thread.
     */
    private ImageLoader(Context context) {
        this.isLowDensity = Utils.isLowDensity(context);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case LOAD_COMPLETE:
                        try {
                            LoadItem i = (LoadItem) msg.obj;
                            i.NotifyListener();
                        } catch (Exception e) {

                        }
                        break;
                }
            }
        };

        downloadThread = new DownloadThread(this, context);
        downloadThread.start();
        // Spins until run has created the download handler; otherwise the first request could find
        // getHandler returning null.
        while (!downloadThread.started) {
            Thread.yield();
        }

    }

    /**
     * Only the first call's context is used, both for the density check and by the download
     * thread; contexts passed later are ignored.
     */
    public synchronized static ImageLoader getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ImageLoader(context);
        }
        return mInstance;
    }

    /**
     * A nonzero width or height sends the item through the resizer.
     */
    public void loadImage(String url, String cachePrefix, int w, int h, Object customData, ImageLoadListener listener) {
        sendDownloadMsg(url, cachePrefix, w, h, customData, listener, false, false, false);
    }

    /**
     * Uses an empty cache prefix.
     */
    public void loadImage(String url, int w, int h, Object customData, ImageLoadListener listener) {
        sendDownloadMsg(url, "", w, h, customData, listener, false, false, false);
    }

    /**
     * Zero size and useResizing false, so the URL is fetched as given.
     */
    public void loadImage(String url, String cachePrefix, Object customData, ImageLoadListener listener, boolean ignoreSettings) {
        sendDownloadMsg(url, cachePrefix, 0, 0, customData, listener, false, false, ignoreSettings);
    }

    public void sendDownloadMsg(String url, String cachePrefix, int w, int h, Object customData, ImageLoadListener listener, boolean delayed, boolean useResizing, boolean ignoreSettings) {
        if (url.equals("") || url.equals("http://")) {
            return;
        }

        LoadItem item = new LoadItem(url, cachePrefix, listener, w, h, customData, useResizing, ignoreSettings);

        // arg1 carries the sequence number that later clear messages are compared against.
        Message msg = downloadThread.getHandler().obtainMessage(LOAD_IMAGE, ++msgNumber, 0, item);

        if (downloadThread.isAlive()) {
            if (delayed) {
                downloadThread.getHandler().sendMessageDelayed(msg, IMAGE_LOAD_DELAY_TIME);
            } else {
                downloadThread.getHandler().sendMessage(msg);
            }
        }

    }

    /**
     * Sent to the front of the queue, it only interrupts a worker already running for an item with
     * equal customData; a request still waiting in the queue is not removed by it.
     */
    public void cancelLoading(Object customData) {
        Log.i(TAG, "Cancel item loading: " + customData);
        Message msg = downloadThread.getHandler().obtainMessage(CANCEL_ITEM, new LoadItem(customData));
        if (downloadThread.isAlive()) {
            downloadThread.getHandler().sendMessageAtFrontOfQueue(msg);
        }
    }

    /**
     * Every load queued before this call has a smaller number and is answered with LOAD_CANCELLED
     * when it is dequeued; workers already started keep running.
     */
    public void ClearQueue() {
        Log.i(TAG, "ClearQueue");
        Message msg = downloadThread.getHandler().obtainMessage(CANCEL, ++msgNumber, 0, null);
        if (downloadThread.isAlive()) {
            downloadThread.getHandler().sendMessageAtFrontOfQueue(msg);
        }
    }

    /**
     * Drops queued loads of this one listener only; a later call for another listener replaces the
     * mark, since only one is kept.
     */
    public void ClearQueue(ImageLoadListener listener) {
        Log.i(TAG, "ClearQueue");
        Message msg = downloadThread.getHandler().obtainMessage(CANCEL_LISTENER, ++msgNumber, 0, listener);
        if (downloadThread.isAlive()) {
            downloadThread.getHandler().sendMessageAtFrontOfQueue(msg);
        }
    }

    private Handler getHandler() {
        return handler;
    }

    /**
     * Outcome passed to listeners: OK with a bitmap, FAILED when fetching or decoding gave no
     * bitmap, CANCELLED when the item was dropped from the queue or its worker was interrupted.
     */
    public enum LoadErr {
        LOAD_OK, LOAD_FAILED, LOAD_CANCELLED, LOAD_DISABLED
    }

    /**
     * One request plus, after the download, its result. Equality and hash use only customData, so
     * that value is the key for cancelling, and two running items with equal customData share one
     * slot in the loaders map.
     */
    private class LoadItem {
        public String mUrl;
        public String cachePrefix;
        public int mWidth;
        public int mHeight;
        public ImageLoadListener mListener = null;
        public Bitmap image = null;
        public LoadErr error = LoadErr.LOAD_OK;
        private Object customData = null;
        public boolean useResizer = false;
        public boolean useResizing = true;
        public boolean ignoreSettings = false;

        /**
         * Key-only item used by cancelLoading to find a running worker.
         */
        private LoadItem(Object customData) {
            this.customData = customData;
        }

        public LoadItem(String url, String cachePrefix, ImageLoadListener listener, int width, int height,
                        Object customData, boolean useResizing, boolean ignoreSettings) {
            super();
            this.mUrl =
                    !TextUtils.isEmpty(url) && (!url.startsWith("http://") && !url.startsWith("https://")) ? "http://" + url
                            : url;
            this.cachePrefix = cachePrefix;
            this.mListener = listener;
            this.mWidth = width;
            this.mHeight = height;
            this.customData = customData;
            this.useResizing = useResizing;
            this.ignoreSettings = ignoreSettings;

            // Any nonzero size routes the download through the resizer, which takes precedence
            // over useResizing in download.
            if (width != 0 || height != 0) {
                useResizer = true;
            }

        }

        /**
         * Called on the thread of the handler built in the constructor; an exception thrown by the
         * listener is swallowed there.
         */
        public void NotifyListener() {
            if (mListener != null) {
                mListener.ImageLoadComplete(image, customData, error);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LoadItem loadItem = (LoadItem) o;

            if (customData != null ? !customData.equals(loadItem.customData) : loadItem.customData != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return customData != null ? customData.hashCode() : 0;
        }
    }

    /**
     * Looper thread that handles request and cancel messages one at a time and hands each accepted
     * request to its own worker thread.
     */
    private class DownloadThread extends Thread {

        /**
         * Listener whose queued requests are being dropped, paired with cancelListenerMsgNumber.
         */
        private ImageLoadListener cancelledListener;
        private volatile boolean started = false;
        private int cancelMsgNumber = 0;
        private int cancelListenerMsgNumber = 0;
        /**
         * Running workers keyed by item, that is by customData; synchronized because workers add
         * and remove entries while the looper thread removes entries to interrupt them.
         */
        private Map<Object, Thread> loaders;

        private Context context;
        private ImageLoader loader;
        private volatile Handler handler;

        public DownloadThread(ImageLoader loader, Context context) {
            this.loader = loader;
            this.context = context;
            loaders = Collections.synchronizedMap(new HashMap<Object, Thread>());
            setPriority(Thread.MIN_PRIORITY);
        }

        private Handler getHandler() {
            return handler;
        }

        @Override
        public void run() {
            Looper.prepare();

            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    LoadItem item = null;
                    int number = msg.arg1;

                    switch (msg.what) {
                        case LOAD_IMAGE:
                            item = (LoadItem) msg.obj;
                            // Queued before the latest ClearQueue, so it is answered as cancelled
                            // without any download.
                            if (number < cancelMsgNumber) {
                                cancelDownloading(item);
                                return;
                            }

                            // Listeners are compared by identity; the first request from that
                            // listener numbered after the clear resets the mark, so its later
                            // requests go ahead.
                            if (cancelledListener != null && cancelledListener == item.mListener) {
                                if (number < cancelListenerMsgNumber) {
                                    cancelDownloading(item);
                                    return;
                                } else {
                                    cancelledListener = null;
                                    cancelListenerMsgNumber = 0;
                                }
                            }

                            startDownloading(item);

                            break;

                        case CANCEL:
                            // Keeps the largest number, so an older clear handled late cannot
                            // lower the threshold.
                            if (number > cancelMsgNumber) {
                                cancelMsgNumber = number;
                            }

                            break;

                        case CANCEL_ITEM:
                            item = (LoadItem) msg.obj;
                            if (item != null) {
                                // Removing the entry here means the worker's own remove later
                                // finds nothing; the interrupt is noticed by the read loop, the
                                // retry loop and the checks in download.
                                Thread task = loaders.remove(item);
                                if (task != null) {
                                    task.interrupt();
                                }
                            }
                            break;

                        case CANCEL_LISTENER:
                            cancelListenerMsgNumber = number;
                            cancelledListener = (ImageLoadListener) msg.obj;
                            break;

                        case QUIT:
                            Looper.myLooper().quit();
                            break;

                        default:
                            break;
                    }
                }
            };

            started = true;
            Looper.loop();
        }

        private void startDownloading(final LoadItem loadItem) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The worker registers itself only once it runs, so a cancel handled before
                    // this line finds no entry and the load goes on.
                    loaders.put(loadItem, Thread.currentThread());
                    LoadItem item = download(loadItem);
                    loaders.remove(item);
                    // The finished item is posted to the main handler whether it succeeded, failed
                    // or was cancelled.
                    Message msg = loader.getHandler().obtainMessage(LOAD_COMPLETE, item);
                    loader.getHandler().sendMessage(msg);
                }
            }).start();
        }

        /**
         * Skips the network; the listener gets a null image with LOAD_CANCELLED.
         */
        private void cancelDownloading(LoadItem loadItem) {
            loadItem.error = LoadErr.LOAD_CANCELLED;
            Message msg = loader.getHandler().obtainMessage(LOAD_COMPLETE, loadItem);
            loader.getHandler().sendMessage(msg);
        }

        /**
         * Builds the request URL, tries the cache, fetches on a miss, stores new bytes from a
         * separate thread, decodes unless interrupted, and then sets error: interrupted gives
         * CANCELLED, a bitmap gives OK, anything else FAILED.
         */
        private LoadItem download(final LoadItem item) {
            String url = item.mUrl;
            Log.i(TAG, "download: " + url);
            long beginTime = System.currentTimeMillis();
            byte[] buf = null;

            // For a 200x100 request the template gets the encoded source URL, 200 and 100; with no
            // size but useResizing set, the source URL gets the density size parameter added
            // instead.
            if (item.useResizer) {
                String encodedImageUrl = Uri.encode(item.mUrl);
                url = String.format(RESIZER_URL, encodedImageUrl, item.mWidth, item.mHeight);
            } else if (item.useResizing) {
                url = url + (isLowDensity ? SMALL_SIZE_PARAM1 : SMALL_SIZE_PARAM2);
            }

            final RequestURL requestURL = getCacheRequestURL(item);
            // A cache hit skips the network and is not written again.
            buf = CacheManager.getByteData(context, requestURL);

            if (buf != null) {
                Log.d(TAG, "Image loaded from cache. " + item.mUrl);
            } else {
                try {
                    long reqBeginTime = System.currentTimeMillis();
                    buf = sendRequest(item.useResizer, url);
                    Log.i(TAG, "download: sendRequest " + (System.currentTimeMillis() - reqBeginTime) + "ms for " + url);
                } catch (IOException ioEx) {
                    Log.w(TAG, "Could not to get bytes for URL: " + url);
                }

                if (buf != null) {
                    final byte[] finalBuf = buf;
                    // Storing on its own thread lets decoding start without waiting for the write.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CacheManager.putDataToCache(context, requestURL, finalBuf);
                            Log.d(TAG, "Image has been cached. " + item.mUrl);
                        }
                    }).start();
                }
            }

            // An interrupted worker skips decoding, though fetched bytes are still cached.
            if (buf != null && !Thread.currentThread().isInterrupted()) {
                try {
                    long decodeBeginTime = System.currentTimeMillis();
                    item.image = BitmapFactory.decodeByteArray(buf, 0, buf.length);
                    Log.i(TAG, "download: decodeTime " + (System.currentTimeMillis() - decodeBeginTime) + "ms for " + url);
                } catch (Throwable t) {
                    Log.w(TAG, "Image has not been loaded. ");
                    // A decode error such as running out of memory empties the shared bitmap cache
                    // and asks for a garbage collection; the item then ends as FAILED or
                    // CANCELLED.
                    BitmapUtils.release(context);
                    System.gc();
                }

                if (item.image == null) {
                    Log.w(TAG, "Decoding error! " + url + " (" + buf.length + ")");
                }
            }

            item.error =
                    Thread.currentThread().isInterrupted() ? LoadErr.LOAD_CANCELLED : item.image != null ? LoadErr.LOAD_OK : LoadErr.LOAD_FAILED;

            // A bitmap decoded just before the interrupt is recycled, so the listener gets null
            // together with CANCELLED.
            if (item.error == LoadErr.LOAD_CANCELLED && item.image != null) {
                item.image.recycle();
                item.image = null;
            }

            Log.i(TAG, "download: end " + (System.currentTimeMillis() - beginTime) + "ms for " + url);
            return item;
        }

        /**
         * @param shouldProceed whether the url is a resizer request whose response holds the actual image URL; in
         * case of false the image is requested directly
         * @return bytes of the image read
         * @throws IOException
         */
        private byte[] sendRequest(boolean shouldProceed, String url) throws IOException {
            byte[] buf = null;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            Utils.setupParameters(connection);
            connection.setRequestProperty("Content-Type", "image/*");

            try {
                int responseCode;
                Log.d(TAG, "sending 1st resizer request " + url);
                connection.connect();
                responseCode = connection.getResponseCode();

                // A direct request goes straight to reading the body; a resizer request continues
                // only after a 200 and takes the image URL from the first line of its body.
                if (!shouldProceed || responseCode == 200) {
                    if (shouldProceed) {
                        InputStream inputStream = null;
                        BufferedReader in = null;
                        try {
                            inputStream = connection.getInputStream();
                            in = new BufferedReader(new InputStreamReader(inputStream), 3 * 256);
                            url = in.readLine();
                        } finally {
                            StreamUtils.close(in);
                            StreamUtils.close(inputStream);
                        }
                        // Up to three tries at the image URL, 150 ms apart, stopping on a 200 or
                        // an interrupt; an interrupt during the sleep returns null. If all three
                        // fail, responseCode keeps the last status and no body is read.
                        if (url != null) {
                            // sending 2nd request
                            for (int i = 0; i < 3 && !Thread.currentThread().isInterrupted(); i++) {
                                connection.disconnect();
                                Log.d(TAG, "sending 2nd resizer request. Retry num: " + (i + 1) + ". Image URL: " + url);
                                connection = (HttpURLConnection) new URL(url).openConnection();
                                Utils.setupParameters(connection);
                                connection.setRequestProperty("Referer", "afisha-android.example");
                                connection.connect();
                                responseCode = connection.getResponseCode();
                                if (responseCode == 200) {
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(150);
                                    } catch (InterruptedException e) {
                                        return null;
                                    }
                                }
                            }

                        } else {
                            // Caught by the outer catch below, so the method logs it and returns
                            // null.
                            throw new Exception("bad resizer response");
                        }
                    } else {
                        // sending single image request
                    }
                } else {
                    Log.d(TAG, "The first resizer request is failed: " + url);
                }

                // Also reached after a failed first resizer step, where the non-200 code leads to
                // the log below.
                if (responseCode == 200) {
                    InputStream is = null;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] block_buf = new byte[4096];
                    int nBytes;

                    try {
                        is = connection.getInputStream();
                        // An interrupt ends reading early; the short body then fails the length
                        // check below unless no length was declared.
                        while ((nBytes = is.read(block_buf)) >= 0) {
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }
                            baos.write(block_buf, 0, nBytes);
                        }
                    } finally {
                        StreamUtils.close(is);
                    }

                    nBytes = connection.getContentLength();
                    // With no declared length (-1) whatever was read is accepted; otherwise a
                    // short body yields null, e.g. Content-Length 5000 with 4096 bytes read is
                    // logged and null is returned.
                    if (nBytes < 0 || baos.size() == nBytes) {
                        buf = baos.toByteArray();
                        Log.i(TAG, "success for " + url);
                    } else {
                        Log.w(TAG, "got only " + baos.size() + " of " + nBytes);
                    }

                    baos.close();
                } else {
                    Log.w(TAG, "bad image response " + responseCode);
                }
            } catch (Throwable iox) {
                Log.w(TAG, "problem executing request " + url, iox);
            } finally {
                // The finally block also runs on the early return inside the retry loop, so that
                // connection is disconnected too.
                connection.disconnect();
            }
            return buf;
        }
    }

    /**
     * Parses an HTTP date header with a US-locale RFC 1123 pattern and falls back to the
     * HttpClient DateUtils parser; returns the epoch, Date(0), when the header is null or both
     * parsers fail.
     */
    private Date parseDate(Header responseDate) {
        Date resultDate = new Date(0);
        if (responseDate == null) {
            return resultDate;
        }

        try {
            if (httpDateFormat == null) {
                httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            }

            resultDate = httpDateFormat.parse(responseDate.getValue());
        } catch (Throwable t) {
            try {
                Log.w(TAG, "could not parse using a cool RFC 1123 parser");
                resultDate = DateUtils.parseDate(responseDate.getValue());
            } catch (Throwable t2) {
                Log.w(TAG, "cannot parse the header using DateUtils!", t);
            }
        }
        return resultDate;
    }
}
