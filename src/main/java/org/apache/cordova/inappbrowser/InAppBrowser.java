/*
 * Opening a url stores the callback and builds the dialog on the UI thread. There the dialog
 * enables JavaScript, shows the loading indicator while a page loads and wires its back control to
 * closeDialog. Every close runs through closeDialog on the UI thread, which dismisses the dialog
 * once and answers the stored callback. Later closes find no dialog and do nothing.
 */
package org.apache.cordova.inappbrowser;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * Cordova plugin "InAppBrowser": open [url, configuration] shows the url in an InAppBrowserDialog,
 * close closes it; the open callback gets {"type":"exit"} when the dialog closes.
 */
public class InAppBrowser extends CordovaPlugin {

    /**
     * Touched only on the UI thread; null when no dialog is open.
     */
    private InAppBrowserDialog dialog;
    /**
     * The callback of the latest open, which each open replaces, so exit goes to the most recent
     * caller.
     */
    private CallbackContext callbackContext;

    /** Header look of the dialog; absent keys stay empty, so the layout's defaults remain. */
    public static class VisualConfiguration {
        public String title;
        public String backButtonImageName;
        public String topImageName;
        public String reloadImageName;

        public VisualConfiguration(JSONObject json) {
            title = json.optString("title");
            backButtonImageName = json.optString("backButtonImageName");
            topImageName = json.optString("topImageName");
            reloadImageName = json.optString("reloadImageName");
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("open".equals(action)) {
            final String url = args.getString(0);
            JSONObject json = args.optJSONObject(1);
            // A missing or non-object second argument gives a null configuration.
            final VisualConfiguration configuration = json == null ? null : new VisualConfiguration(json);
            // Stored before the dialog shows so that a close from the back control can answer it.
            this.callbackContext = callbackContext;
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog(url, configuration);
                }
            });
            // Keeps the callback open so closeDialog can send the exit event later.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            return true;
        }
        if ("close".equals(action)) {
            // The close action sends nothing on its own callback; the exit event goes to open's
            // callback.
            closeDialog();
            return true;
        }
        return false;
    }

    private void showDialog(String url, VisualConfiguration configuration) {
        dialog = InAppBrowserDialog.DefaultDialog(cordova.getActivity(),
                android.R.style.Theme_Black_NoTitleBar_Fullscreen, this, configuration);
        dialog.show();
        // Held in a final local so the client's callbacks can reach it.
        final View progress = dialog.loadingProgressBar;
        dialog.contentWebView.getSettings().setJavaScriptEnabled(true);
        dialog.contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        dialog.backButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        // The url is loaded last, after the client is set, so the first page's start and finish
        // also toggle the indicator.
        dialog.contentWebView.loadUrl(url);
    }

    /** Closes the dialog, if one is open, and sends exit to the page. */
    public void closeDialog() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards against a second close, e.g. when the back control and the close action
                // are both queued.
                if (dialog == null) {
                    return;
                }
                dialog.dismiss();
                dialog = null;
                // success sends no keepCallback, so this ends open's callback.
                callbackContext.success(new JSONObject(Collections.singletonMap("type", "exit")));
            }
        });
    }
}
