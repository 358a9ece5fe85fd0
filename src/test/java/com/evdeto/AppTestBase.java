package com.evdeto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.evdeto.general.db.DataManager;
import com.evdeto.general.gcm.GCMManagerHelper;
import com.evdeto.general.gcm.NotificationManager;
import com.evdeto.general.network.NetworkManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/**
 * Starts the app as the launcher does, against the stand-in backend, and records what Java sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase
{
    /** Every URL a web view loaded, javascript: calls included, in order. */
    public static final List<String> loadedUrls = Collections.synchronizedList(new ArrayList<String>());
    /** One server per sandbox: NetworkManager reads its URL once. */
    protected static StandInServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** The activity's CordovaWebView (protected in CordovaActivity). */
    protected CordovaWebView appView;

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView
    {
        /** Whether the app turned on remote debugging of web contents. */
        public static boolean contentsDebuggingEnabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled)
        {
            contentsDebuggingEnabled = enabled;
        }

        @Implementation
        protected void loadUrl(String url)
        {
            // Recorded before the shadow runs, so the list keeps call order.
            loadedUrls.add(url);
            super.loadUrl(url);
        }
    }

    /** What a plugin sent back through its callback. */
    public static class Results extends CallbackContext
    {
        /**
         * Synchronized because plugins may answer from background threads.
         */
        public final List<PluginResult> results = Collections.synchronizedList(new ArrayList<PluginResult>());

        public Results()
        {
            // No web view is needed, since sendPluginResult is overridden and never forwards a
            // result.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult)
        {
            results.add(pluginResult);
        }

        public String last()
        {
            // Null when nothing was sent yet.
            return results.isEmpty() ? null : results.get(results.size() - 1).getMessage();
        }
    }

    @Before
    public void resetAppAndServer() throws Exception
    {
        // Started once per sandbox; the properties must be set before NetworkManager first reads
        // them.
        if (server == null)
        {
            server = new StandInServer(0).start();
            System.setProperty("push.backend.url", server.pushBackendUrl());
            System.setProperty("directions.url", server.directionsUrl());
        }
        // Each test starts with the server's recorded state cleared.
        server.reset();
        loadedUrls.clear();
        RecordingWebView.contentsDebuggingEnabled = false;
        // The app's singletons outlive a test in a shared sandbox; the process starts without them.
        for (Class<?> type : new Class<?>[]{NetworkManager.class, DataManager.class, NotificationManager.class})
        {
            // Each listed class must keep a static field named instance, or every test here fails.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Lets the app initialise push handling again on the next start.
        GCMManagerHelper.IsInitialized = false;
    }

    protected MainActivity startApp()
    {
        // setup drives the activity through create, start and resume, as a launch does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        appView = webView(activity);
        settle();
        return activity;
    }

    public static CordovaWebView webView(CordovaActivity cordovaActivity)
    {
        try
        {
            // Reflection, because the field is protected in another package.
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(cordovaActivity);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** What the web view does when the launch page has loaded: tells the activity's client. */
    protected void finishPageLoad()
    {
        // The shadow never loads pages itself, so the client callback is fired by hand.
        shadowOf(appView).getWebViewClient().onPageFinished(appView, appView.getUrl());
        settle();
    }

    /** Calls a plugin action the way the bridge does, with the plugin that config.xml registers. */
    protected Results exec(String service, String action, String argsJson) throws Exception
    {
        CordovaPlugin plugin = appView.pluginManager.getPlugin(service);
        Results results = new Results();
        plugin.execute(action, new JSONArray(argsJson), results);
        settle();
        return results;
    }

    /** Lets the main looper and the background tasks run until both are quiet. */
    protected void settle()
    {
        // Eight rounds of 40 ms give background tasks about 320 ms to post back to the main
        // looper.
        for (int i = 0; i < 8; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(40);
        }
    }

    /** Settles until the condition holds, failing after ten seconds. */
    protected void await(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call())
        {
            // Fails only when the condition still does not hold after the deadline.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(40);
        }
        // Settles once more so that follow-up work posted by the condition's cause also runs.
        settle();
    }

    protected List<String> jsCalls(String function)
    {
        List<String> result = new ArrayList<>();
        // Iterating a synchronized list needs its lock held by hand.
        synchronized (loadedUrls)
        {
            for (String url : loadedUrls)
            {
                // The name must be followed by a parenthesis, so updateBadge does not match
                // updateBadgeCount.
                if (url.startsWith("javascript:" + function + "("))
                {
                    result.add(url);
                }
            }
        }
        return result;
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
