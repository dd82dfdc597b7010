/*
 * Keeps the single running application object in a static field when the app is created, and owns
 * one Volley request queue for the whole app that requests are added to and can be cancelled from
 * by tag.
 */
package com.valrara.meinsee;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class AppController extends Application {
    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // One queue for the whole app, made when the first request arrives.
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        mRequestQueue.add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Before the first request no queue exists, so there is nothing to cancel and the call
        // does nothing.
        if (mRequestQueue != null)
            mRequestQueue.cancelAll(tag);
    }
}
