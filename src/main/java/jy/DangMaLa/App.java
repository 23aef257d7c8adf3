/*
 * Holds state shared across the process. onCreate records the instance, so getInstance returns
 * null until the application has been created. Activities register and unregister through one
 * static list. getDefaultTracker builds the analytics tracker on its first call and returns the
 * same tracker from then on.
 */
package jy.DangMaLa;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.LinkedList;
import java.util.List;

/**
 * The application: keeps the open activities (each adds itself in onCreate and removes itself in
 * onDestroy), the analytics tracker, and the context that NetworkRequest and DirUtils use.
 */
public class App extends Application {
    private static final String TRACKING_ID = "UA-00000000-1";

    /**
     * Static, so it lives as long as the process, and it holds each activity until
     * popActivityRemove drops it.
     */
    private static final List<Activity> sActivities = new LinkedList<Activity>();

    private static App sInstance;

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static App getInstance() {
        return sInstance;
    }

    public static void addActivity(Activity activity) {
        sActivities.add(activity);
    }

    /**
     * Only removes the activity from the list; it is called after super.onDestroy().
     */
    public static void popActivityRemove(Activity activity) {
        sActivities.remove(activity);
    }

    /**
     * The tracker is created on first use and shared by every screen.
     */
    public synchronized Tracker getDefaultTracker() {
        // Because the method is synchronized, the null check and the creation run as one step, so
        // two threads calling it first cannot make two trackers.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
