package com.evdeto;

import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.evdeto.ui.SplashScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: Robolectric hosts the app as a phone would, with the stand-in push backend on
 * 127.0.0.1, and this prints what the app did. The host's part only: it checks nothing.
 */
public class StartApp extends AppTestBase
{
    @Test
    public void start()
    {
        // The device's id, which a phone has from its first boot.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21d7e04b68");
        startApp();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Page loaded: " + shadowOf(appView).getLastLoadedUrl());
        System.out.println("Splash shown: " + (activity.getFragmentManager().findFragmentByTag(SplashScreen.DIALOG_TAG) != null));
        finishPageLoad();
        // Waits at most 25 settle rounds for the token call, so a push backend that never answers
        // ends the run instead of hanging it.
        for (int i = 0; i < 25 && jsCalls("setDeviceToken").isEmpty(); i++)
        {
            settle();
        }
        System.out.println("Splash hidden after the page loaded: " + (activity.getFragmentManager().findFragmentByTag(SplashScreen.DIALOG_TAG) == null));
        for (String url : loadedUrls)
        {
            // Only javascript: loads are calls into the page; the launch page load is printed
            // above.
            if (url.startsWith("javascript:"))
            {
                System.out.println("Page call: " + url);
            }
        }
        System.out.println("Push backend at " + server.pushBackendUrl() + " received: " + server.requests());
    }
}
