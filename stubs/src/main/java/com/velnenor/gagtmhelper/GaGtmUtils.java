/*
 * Stand-in for the analytics helper library's container and event handling: it loads the app's
 * default container from its raw resource (a JSON object of keys and values), and keeps the
 * events and screen views where a test can read them. Nothing is sent.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Loads the container and takes the app's analytics.
 */
public final class GaGtmUtils {

    /** Told when the container has been loaded, or has failed to load. */
    public interface onContainerLoadedListener {
        /**
         * @param success whether a container was loaded
         */
        void onContainerLoaded(boolean success);
    }

    private static GaGtmUtils sInstance;
    private static int sDefaultContainerResId;
    private static onContainerLoadedListener sListener;

    private final Context mContext;
    private final List<String> mEvents = new ArrayList<String>();
    private final List<String> mAppViews = new ArrayList<String>();
    private ContainerHolder mContainerHolder;

    private GaGtmUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Starts loading the container; the listener is told on the main looper, after this returns.
     *
     * @param containerId the container's id
     * @param defaultContainerResId the raw resource of the default container
     * @param timeoutSeconds how long a fetch may take
     * @param listener told when the container is loaded
     */
    public static synchronized void init(String containerId, int defaultContainerResId,
            int timeoutSeconds, onContainerLoadedListener listener) {
        sDefaultContainerResId = defaultContainerResId;
        sListener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean loaded = sInstance != null && sInstance.loadDefaultContainer();
                if (sListener != null) {
                    sListener.onContainerLoaded(loaded);
                }
            }
        });
    }

    /**
     * @param context any context of the app
     * @return the one instance
     */
    public static synchronized GaGtmUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GaGtmUtils(context);
        }
        return sInstance;
    }

    private boolean loadDefaultContainer() {
        try {
            InputStream in = mContext.getResources().openRawResource(sDefaultContainerResId);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Map<String, Object> values = new HashMap<String, Object>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.get(key));
            }
            mContainerHolder = new ContainerHolder(new Container(values));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** @return the holder of the loaded container, or null before it is loaded */
    public ContainerHolder getContainerHolder() {
        return mContainerHolder;
    }

    /**
     * Applies the current container's defaults; here they are the values that it was loaded
     * with, so there is nothing to do.
     */
    public void setContainerDefaults() {
    }

    /** Takes an event. */
    public synchronized void pushEvent(String category, String action, String label, long value) {
        mEvents.add(category + "/" + action + "/" + label + "/" + value);
    }

    /** Takes a screen view. */
    public synchronized void pushAppView(String screenName) {
        mAppViews.add(screenName);
    }

    /** Takes values for the data layer; nothing reads them, so they are dropped. */
    public void pushToDataLayer(Map<String, Object> values) {
    }

    /** @return the events taken, each as category/action/label/value */
    public synchronized List<String> getEvents() {
        return new ArrayList<String>(mEvents);
    }

    /** @return the screen views taken */
    public synchronized List<String> getAppViews() {
        return new ArrayList<String>(mAppViews);
    }
}
