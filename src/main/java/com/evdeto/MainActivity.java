/*
 * Hosts the Cordova web app as the launch activity: it shows a splash screen, loads the launch URL
 * and installs a web view client whose page-finished hook hides the splash and sends device
 * identity to the page. Push registration runs on a finished page load unless GCMManagerHelper
 * reports it is already initialized; in that case only the device id is sent. Location updates and
 * a server refresh of notifications also start from onCreate. JavaScript reaches the page as
 * "javascript:" URLs loaded on the UI thread.
 */
package com.evdeto;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.evdeto.general.AcApplication;
import com.evdeto.general.gcm.GCMManagerHelper;
import com.evdeto.general.gcm.NotificationManager;
import com.evdeto.general.location.UpdateLocationService;
import com.evdeto.general.utils.Util;
import com.obnotra.BuildConfig;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AcApplication.ShowSplashScreen(this);

        // Just for debuging WEB, in debug builds only
        if (BuildConfig.DEBUG && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        loadUrl(launchUrl);

        // The splash shown above is hidden only by this client's onPageFinished.
        appView.setWebViewClient(new CustomWebViewClient(this, appView));

        // Start Location Updating service
        UpdateLocationService.StartUpdating(this);

        NotificationManager.Instance().updateNotificationsFromServer();
    }

    /**
     * Execute JavaScript from Java code
     *
     * @param method     Invocation method name
     * @param parameters Method invocation parameters array in JSON string
     */
    private void evaluateJs(final String method, final String parameters)
    {
        runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Builds a URL such as "javascript:setDeviceId("abc")". Each "%" becomes
                        // "%25" so the URL load does not read it as an escape. A null parameter
                        // prints as "null".
                        String invocationString = String.format("javascript:%s(%s)", method,
                                parameters == null ? null : parameters.replace("%", "%25"));
                        appView.loadUrl(invocationString);
                    }
                }
        );
    }


    private class CustomWebViewClient extends CordovaWebViewClient
    {

        public CustomWebViewClient(CordovaInterface cordova, CordovaWebView view)
        {
            super(cordova, view);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            AcApplication.HideSplashScreen();

            // Registration runs only when the flag is false, and its callback later sends both the
            // id and the token.
            if (!GCMManagerHelper.IsInitialized)
            {
                GCMManagerHelper.initiateRegistrationProcess(MainActivity.this,
                        new GCMManagerHelper.IGCMRegistrationCallback()
                        {
                            @Override
                            public void onRegistered(String registrationId)
                            {
                                evaluateJs("setDeviceId", String.format("\"%s\"", Util.getDeviceId()));
                                String tokenId = registrationId;
                                // An empty or null registration id reaches the page as the quoted
                                // string "undefined", not the JavaScript undefined value.
                                if (TextUtils.isEmpty(registrationId))
                                {
                                    tokenId = "undefined";
                                }
                                evaluateJs("setDeviceToken", String.format("\"%s\"", tokenId));
                            }
                        }
                );
            }
            else
            {
                evaluateJs("setDeviceId", String.format("\"%s\"", Util.getDeviceId()));
            }

        }


    }
}
