/*
 * Checks start-up on Robolectric. Launching the main activity shows the splash dialog over the web
 * view. Finishing the page load hides the splash and sends the page the device id and then the
 * push token. Each test calls startApp from AppTestBase first, then drives the page with
 * finishPageLoad and waits on background work with await. Other tests check that a registration id
 * saved under another app version is dropped, and that a second activity becomes current when the
 * first one stops.
 */
package com.evdeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.provider.Settings;

import com.evdeto.dermapen.Dermapen;
import com.evdeto.general.AcApplication;
import com.evdeto.general.preferences.SharedPreferencesHelper;
import com.evdeto.ui.SplashScreen;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase
{
    /**
     * Both the main activity and Dermapen are expected to load this page first.
     */
    private static final String LAUNCH_PAGE = "file:///android_asset/www/index.html";

    @Test
    public void mainActivityStartsWithSplashAndRegistersForPushOncePageHasLoaded() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // The page later gets this id in setDeviceId, as the expected call below spells out.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        startApp();
        assertTrue(RuntimeEnvironment.getApplication() instanceof AcApplication);
        assertEquals(LAUNCH_PAGE, shadowOf(appView).getLastLoadedUrl());
        assertFalse(RecordingWebView.contentsDebuggingEnabled);
        DialogFragment splash = (DialogFragment) activity.getFragmentManager().findFragmentByTag(SplashScreen.DIALOG_TAG);
        assertTrue(splash.getDialog().isShowing());

        finishPageLoad();
        // Registration finishes in the background, so the test polls until exactly one token call
        // has reached the page before it checks the splash.
        await(() -> jsCalls("setDeviceToken").size() == 1);
        assertNull(activity.getFragmentManager().findFragmentByTag(SplashScreen.DIALOG_TAG));
        String registrationId = SharedPreferencesHelper.getSavedRegistrationId(context);
        assertFalse(registrationId.isEmpty());
        // Order matters: the last two page calls must be the device id and then the token, and the
        // token must equal the id saved in preferences.
        assertEquals(Arrays.asList("javascript:setDeviceId(\"a1b2c3\")", "javascript:setDeviceToken(\"" + registrationId + "\")"),
                loadedUrls.subList(loadedUrls.size() - 2, loadedUrls.size()));

        // Registered: a later page load only tells the device id.
        finishPageLoad();
        assertEquals(2, jsCalls("setDeviceId").size());
        assertEquals(1, jsCalls("setDeviceToken").size());
    }

    @Test
    public void registrationIdSavedUnderAnotherVersionIsNotReused() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // Writes the stored id straight into the preferences file under a version number the
        // running build is expected not to have, so the helper answers an empty string.
        context.getSharedPreferences("_gcm_preferences_name", Context.MODE_PRIVATE).edit()
                .putString("registration_id", "old-id").putInt("appVersion", 101000).commit();
        assertEquals("", SharedPreferencesHelper.getSavedRegistrationId(context));
        startApp();
        finishPageLoad();
        await(() -> jsCalls("setDeviceToken").size() == 1);
        assertNotEquals("old-id", SharedPreferencesHelper.getSavedRegistrationId(context));
    }

    @Test
    public void dermapenLoadsTheLaunchPageAndStaysCurrentWhenTheActivityBeforeItStops()
    {
        startApp();
        finishPageLoad();
        // The first activity is paused before Dermapen is built and stopped only afterwards, so
        // stopping it must not take the current activity back.
        controller.pause();
        Dermapen dermapen = Robolectric.buildActivity(Dermapen.class).setup().get();
        controller.stop();
        assertEquals(LAUNCH_PAGE, shadowOf(webView(dermapen)).getLastLoadedUrl());
        assertSame(dermapen, AcApplication.GetCurrentActivity());
    }
}
