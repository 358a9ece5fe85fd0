/*
 * Keeps static handles that other code can reach without a context: the application instance, set
 * in onCreate, and a weak reference to the foreground activity, kept up to date by a lifecycle
 * callback. It also owns the single splash screen, so showing a new one first dismisses the
 * previous one. The static getters return null before onCreate runs or when no activity is in
 * front.
 */
package com.evdeto.general;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.activeandroid.app.Application;
import com.evdeto.ui.SplashScreen;

import java.lang.ref.WeakReference;

public class AcApplication extends Application {

    private static AcApplication instance;
    /**
     * Held weakly so a finished activity can still be collected, and get() may then return null.
     */
    private static WeakReference<Activity> currentActivity;

    private static SplashScreen splashScreen;

    private ActivityLifecycleCallbacks defaultLifecycleHandler = new ActivityLifecycleCallbacks()
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            currentActivity = new WeakReference<>(activity);
        }

        // Clears the reference only if the pausing activity is the tracked one. A late pause from
        // an old activity therefore does not wipe the reference to a newer one that has already
        // started.
        @Override
        public void onActivityPaused(Activity activity)
        {
            if (GetCurrentActivity() == activity)
            {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            if (GetCurrentActivity() == activity)
            {
                currentActivity = null;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
        }
    };

    public static Context GetApplicationContext()
    {
        Context result = null;
        if (instance != null)
        {
            result = instance.getApplicationContext();
        }
        return result;
    }

    public static Activity GetCurrentActivity()
    {
        Activity result = null;
        if (currentActivity != null)
        {
            result = currentActivity.get();
        }
        return result;
    }

    public static void ShowSplashScreen(Activity fromActivity)
    {
        if (splashScreen != null)
        {
            splashScreen.dismissAllowingStateLoss();
        }
        // Only the most recent splash is tracked, so HideSplashScreen dismisses this one.
        splashScreen = SplashScreen.Show(fromActivity);
    }

    public static void HideSplashScreen()
    {
        if (splashScreen != null)
        {
            splashScreen.dismissAllowingStateLoss();
        }
        splashScreen = null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must run before GetApplicationContext or FileManager.getRootDirectoryPath are used,
        // because they would otherwise see null.
        instance = this;
        instance.registerActivityLifecycleCallbacks(defaultLifecycleHandler);
    }

}
