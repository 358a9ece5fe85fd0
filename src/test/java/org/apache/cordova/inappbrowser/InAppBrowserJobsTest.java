/*
 * Robolectric tests that drive the InAppBrowser plugin through exec calls and inspect the dialog
 * it shows. The tests open a fixed local URL with a JSON options object, take the newest dialog,
 * and check its title, logo, header images, loaded URL and progress bar. The closing test requires
 * the back button, the back key and the close action each to dismiss the dialog and send an exit
 * event to the open call's results.
 */
package org.apache.cordova.inappbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.evdeto.AppTestBase;
import com.evdeto.general.utils.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InAppBrowserJobsTest extends AppTestBase
{
    /**
     * The configuration text is spliced in as the second element of the JSON argument array, so it
     * must itself be a JSON value. The first result must keep its callback, because later events
     * such as exit arrive through the same results.
     */
    private Results open(String configuration) throws Exception
    {
        startApp();
        Results results = exec("InAppBrowser", "open", "[\"http://127.0.0.1/page\"," + configuration + "]");
        assertTrue(results.results.get(0).getKeepCallback());
        return results;
    }

    /**
     * This is only meaningful right after an open, and the cast fails if the newest dialog is some
     * other kind.
     */
    private InAppBrowserDialog dialog()
    {
        return (InAppBrowserDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Gives the resource id the drawable was created from, so a test can tell which image a view
     * was given.
     */
    private int drawable(ImageView view)
    {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openWithTitleShowsTitleAndLoadsPage() throws Exception
    {
        open("{\"title\":\"News\"}");
        InAppBrowserDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals("News", d.titleTextView.getText().toString());
        assertEquals(View.INVISIBLE, d.titleLogoImageView.getVisibility());
        assertEquals("http://127.0.0.1/page", shadowOf(d.contentWebView).getLastLoadedUrl());
        WebViewClient client = shadowOf(d.contentWebView).getWebViewClient();
        // The bar is hidden first so that the next assert proves onPageStarted is what shows it.
        d.loadingProgressBar.setVisibility(View.GONE);
        client.onPageStarted(d.contentWebView, "http://127.0.0.1/page", null);
        assertEquals(View.VISIBLE, d.loadingProgressBar.getVisibility());
        client.onPageFinished(d.contentWebView, "http://127.0.0.1/page");
        assertEquals(View.GONE, d.loadingProgressBar.getVisibility());
    }

    @Test
    public void openWithoutTitleShowsLogo() throws Exception
    {
        open("{}");
        assertEquals(View.VISIBLE, dialog().titleLogoImageView.getVisibility());
        assertNotNull(dialog().titleLogoImageView.getDrawable());
        // Rule: absent image names keep the layout's images.
        assertEquals(Util.getResourcesId("button_back", "drawable"), drawable(dialog().backButtonImageView));
    }

    @Test
    public void imageNamesReplaceHeaderImages() throws Exception
    {
        // The back button gets icon instead of its layout image button_back, so each assert shows
        // that the given name was applied.
        open("{\"backButtonImageName\":\"icon\",\"topImageName\":\"button_reload\",\"reloadImageName\":\"button_back\"}");
        InAppBrowserDialog d = dialog();
        assertEquals(Util.getResourcesId("icon", "drawable"), drawable(d.backButtonImageView));
        assertEquals(Util.getResourcesId("button_reload", "drawable"), drawable(d.topImageView));
        assertEquals(Util.getResourcesId("button_back", "drawable"), drawable(d.reloadButtonImageView));
    }

    @Test
    public void reloadReloadsAndBackKeyAndCloseExit() throws Exception
    {
        Results results = open("{}");
        InAppBrowserDialog d = dialog();
        d.reloadButtonImageView.performClick();
        assertEquals(1, shadowOf(d.contentWebView).getReloadInvocations());
        d.backButtonImageView.performClick();
        settle();
        assertFalse(d.isShowing());
        assertEquals("{\"type\":\"exit\"}", results.last());

        // Opens again on the already running app, so results now belongs to this new open call.
        results = exec("InAppBrowser", "open", "[\"http://127.0.0.1/page\",{}]");
        d = dialog();
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertFalse(d.isShowing());
        assertEquals("{\"type\":\"exit\"}", results.last());

        results = exec("InAppBrowser", "open", "[\"http://127.0.0.1/page\",{}]");
        exec("InAppBrowser", "close", "[]");
        assertFalse(dialog().isShowing());
        assertEquals("{\"type\":\"exit\"}", results.last());
        // Rule: a second close finds no dialog and sends nothing more.
        exec("InAppBrowser", "close", "[]");
        // The two results are the kept one from open and the exit from the first close.
        assertEquals(2, results.results.size());
    }

    @Test
    public void withoutConfigurationLayoutDefaultsRemain() throws Exception
    {
        startApp();
        exec("InAppBrowser", "open", "[\"http://127.0.0.1/page\"]");
        InAppBrowserDialog d = dialog();
        assertEquals(Util.getResourcesId("header_background", "drawable"), drawable(d.topImageView));
        // The logo has no drawable here, while open with an empty object does set one.
        assertNull(d.titleLogoImageView.getDrawable());
    }
}
