/*
 * Process-wide application object that hands out a Volley request queue and image loader, both
 * created on first use. instance is set in onCreate, so getInstance returns null before the
 * application has been created. The image loader shares the same queue and keeps decoded bitmaps
 * in a BitmapLruCache.
 */
package com.calneno.android;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.calneno.android.impl.BitmapLruCache;

public class MyApplication extends Application {
	
	  /**
     * Log or request TAG
     */
    public static final String TAG = MyApplication.class
            .getSimpleName();

    /**
     * Global request queue for Volley
     */
    private RequestQueue requestQueue;

    /**
     * A singleton instance of the application class for easy access in other places
     */
    private static MyApplication instance;

    /**
     * Global image loader
     */
    private ImageLoader imageLoader;
    
    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
    }

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    public ImageLoader getImageLoader() {
        // Called first so requestQueue exists before the loader is built from the field.
        getRequestQueue();
        if (imageLoader == null) {
            imageLoader = new ImageLoader(this.requestQueue,
                    new BitmapLruCache());
        }

        return this.imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        // Requests that get TAG because no tag was given can all be cancelled at once through
        // cancelAll(TAG).
        getRequestQueue().add(req);
    }


    public void cancelAll(Object tag) {
        // Before any request has been queued there is nothing to cancel, and the queue is not
        // created just for this call.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context, so the queue holds no activity.
            requestQueue = Volley
                    .newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }
}
