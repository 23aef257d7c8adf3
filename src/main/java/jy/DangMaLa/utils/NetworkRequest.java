/*
 * Wraps a single Volley queue that is built on first use. The public post and get methods build a
 * request, and add tags it by its error listener and turns caching off before queueing it. Both
 * request types read the body through parseBody, and the image loader shares the same queue with
 * its own memory cache. cancelAll depends on the tag that add sets, so callers must pass the very
 * listener object they gave the request.
 */
package jy.DangMaLa.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import jy.DangMaLa.App;

/**
 * One Volley queue for the whole app. Every request goes to the URL it is given; POST bodies are
 * the form fields of Utils.getParams. Bodies are read as UTF-8 whatever the server's headers say,
 * since they carry Chinese text and Volley's own default is ISO-8859-1.
 */
public class NetworkRequest {
    private static final String CHARSET = "UTF-8";

    /**
     * Built on the first getInstance call; App.getInstance must already return the application
     * context by then.
     */
    private static NetworkRequest sInstance;

    private static ImageLoader sImageLoader;

    private final RequestQueue mQueue;

    private NetworkRequest() {
        mQueue = Volley.newRequestQueue(App.getInstance());
    }

    /**
     * Synchronized so two threads calling at once never build two queues.
     */
    public static synchronized NetworkRequest getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkRequest();
        }
        return sInstance;
    }

    /**
     * Shares the queue; pictures are kept in a memory cache of an eighth of the heap.
     */
    public static synchronized ImageLoader getImageLoader() {
        if (sImageLoader == null) {
            // maxMemory is in bytes, so a 64 MB heap gives an 8 MB cache; sizeOf counts bytes to
            // match.
            final int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Bytes per row times rows: a 200×200 picture at four bytes a pixel counts 800
                    // × 200 = 160,000.
                    return value.getRowBytes() * value.getHeight();
                }
            };
            sImageLoader = new ImageLoader(getInstance().mQueue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return sImageLoader;
    }

    /**
     * A form POST whose reply body is handed over as a String.
     */
    public void post(String url, final Map<String, String> params, Response.Listener<String> listener,
                     Response.ErrorListener errorListener) {
        // StringRequest sends no body of its own; this override supplies params, which Volley
        // encodes as form fields.
        Request<String> request = new Utf8StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        add(request);
    }

    /**
     * A form POST whose reply is parsed by Gson into clazz. A reply that does not parse is
     * delivered to the error listener.
     */
    public <T> void post(String url, Map<String, String> params, Class<T> clazz, Response.Listener<T> listener,
                         Response.ErrorListener errorListener) {
        // Volley parses the reply off the main thread in its network dispatcher, then delivers the
        // object to listener.
        add(new GsonRequest<T>(url, params, clazz, listener, errorListener));
    }

    public void get(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        add(new Utf8StringRequest(Request.Method.GET, url, listener, errorListener));
    }

    /**
     * Drops the replies still to come for the requests whose error listener is errorListener, so a
     * list that starts again from its first page gets no later page from before.
     */
    public void cancelAll(Response.ErrorListener errorListener) {
        // A cancelled request reaches neither listener, and only requests tagged with this exact
        // object are affected.
        mQueue.cancelAll(errorListener);
    }

    private void add(Request<?> request) {
        // Every call goes to the one /NewApi URL of its host, so no reply may be taken from the
        // cache for another.
        request.setShouldCache(false);
        // The error listener doubles as the tag that cancelAll matches.
        request.setTag(request.getErrorListener());
        mQueue.add(request);
    }

    /**
     * Ignores any charset in the Content-Type header. UTF-8 is always supported in Java, but the
     * checked exception still has to be handled.
     */
    private static String parseBody(NetworkResponse response) throws UnsupportedEncodingException {
        return new String(response.data, CHARSET);
    }

    private static class Utf8StringRequest extends StringRequest {

        Utf8StringRequest(int method, String url, Response.Listener<String> listener,
                          Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                // The cache headers are parsed, but with caching off the entry is never stored.
                return Response.success(parseBody(response), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    private static class GsonRequest<T> extends Request<T> {
        private final Map<String, String> mParams;
        private final Class<T> mClazz;
        /**
         * Not final, so onFinish can drop it once the request is done.
         */
        private Response.Listener<T> mListener;

        GsonRequest(String url, Map<String, String> params, Class<T> clazz, Response.Listener<T> listener,
                    Response.ErrorListener errorListener) {
            super(Method.POST, url, errorListener);
            mParams = params;
            mClazz = clazz;
            mListener = listener;
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            return mParams;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // A fresh Gson is made for each reply. Malformed JSON throws JsonSyntaxException,
                // a subclass of JsonParseException, so it becomes a ParseError.
                T result = new Gson().fromJson(parseBody(response), mClazz);
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JsonParseException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            // The null check skips delivery once onFinish has cleared the listener.
            if (mListener != null) {
                mListener.onResponse(response);
            }
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            // Clearing the listener stops the finished request from keeping the caller it refers
            // to reachable.
            mListener = null;
        }
    }
}
