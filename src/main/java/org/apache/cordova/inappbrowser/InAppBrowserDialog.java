/*
 * Shows an in-app browser page inside a themed dialog with a header bar above a WebView.
 * DefaultDialog builds the dialog and stores the browser and visual configuration. onCreate then
 * inflates the layout, looks up each view by resource name through Util.getResourcesId, wires the
 * reload button and applies the configuration before setting the content view. The configuration
 * is read only inside onCreate, so it must be assigned before the dialog is first shown. Back
 * presses go to the owning InAppBrowser when one is set.
 */
package org.apache.cordova.inappbrowser;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdeto.general.Logger;
import com.evdeto.general.utils.Util;

import java.io.IOException;
import java.io.InputStream;

public class InAppBrowserDialog extends Dialog {

    public static final String TAG = InAppBrowserDialog.class.getSimpleName();

	Context context;
    /**
     * These public view fields stay null until onCreate has run, so callers must not touch them
     * before the dialog is shown.
     */
    public WebView contentWebView;
    public ProgressBar loadingProgressBar;
    InAppBrowser inAppBrowser = null;
    public ImageView topImageView;
    public TextView titleTextView;
    public ImageView backButtonImageView;
    public ImageView titleLogoImageView;
    public ImageView reloadButtonImageView;
    InAppBrowser.VisualConfiguration visualConfiguration;

    /**
     * Reloads whatever page contentWebView holds; it is attached only in onCreate, after
     * contentWebView has been assigned.
     */
    private View.OnClickListener onReloadButtonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			contentWebView.reload();
		}
	};
	
	public InAppBrowserDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	
	/**
	 * requestWindowFeature must run before any content is set, and setContentView happens later in
	 * onCreate, so calling it here works.
	 */
	public static InAppBrowserDialog DefaultDialog(Context context, int theme, InAppBrowser inAppBrowser,InAppBrowser.VisualConfiguration visualConfig) {
		InAppBrowserDialog defaultDialog =  new InAppBrowserDialog(context, theme);
        defaultDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;            
		defaultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		defaultDialog.setCancelable(true);
		defaultDialog.setInAppBrowser(inAppBrowser);
		defaultDialog.visualConfiguration = visualConfig;
		return defaultDialog;
	}

    public void setInAppBrowser (InAppBrowser inAppBrowser) {
        this.inAppBrowser = inAppBrowser;
    }

    /**
     * Without an owning browser the dialog simply dismisses itself; otherwise closeDialog is left
     * to handle the close.
     */
    @Override
    public void onBackPressed() {
        if (this.inAppBrowser == null) {
            this.dismiss();
        } else {
            this.inAppBrowser.closeDialog();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = this.getLayoutInflater();
        View rootView = inflater.inflate(Util.getResourcesId("inapp_browser", "layout"), null);

        contentWebView = (WebView)rootView.findViewById(Util.getResourcesId("webview", "id"));
        topImageView = (ImageView)rootView.findViewById(Util.getResourcesId("top_background", "id"));
        titleTextView = (TextView)rootView.findViewById(Util.getResourcesId("title_label", "id"));
        backButtonImageView = (ImageView) rootView.findViewById(Util.getResourcesId("back_button_imageview", "id"));
        titleLogoImageView = (ImageView)rootView.findViewById(Util.getResourcesId("title_imageview", "id"));
        reloadButtonImageView = (ImageView)rootView.findViewById(Util.getResourcesId("reload_button_imageview", "id"));

        //TODO: Determine if we can jsut replace this with we should we set button click in xml?
        reloadButtonImageView.setOnClickListener(onReloadButtonClick);

        //TODO: there must be better place to put the identifier
        loadingProgressBar = (ProgressBar)rootView.findViewById(Util.getResourcesId("progress_indicator", "id"));

        // Only loading the bundled header image can throw here. When it does, the remaining image
        // settings after it are skipped, but the layout is still set below.
        try {
            applyVisualConfig();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(TAG, "Cannot apply visual config");
        }

        // The content view is set after styling, so the dialog first appears with the configured
        // header.
        this.setContentView(rootView);
	}

    private void applyVisualConfig() throws IOException {
        // With no configuration, the layout's own default images and text are kept.
        if (visualConfiguration == null) {
            return;
        }

        // A null or empty title shows the bundled logo image instead. INVISIBLE hides the logo but
        // keeps its space in the layout.
        if (TextUtils.isEmpty(visualConfiguration.title)) {
            titleLogoImageView.setImageBitmap(this.loadDrawable("www/skin/image/childBrowser/cb_header_name.png"));
            titleLogoImageView.setVisibility(View.VISIBLE);
        } else {
            titleLogoImageView.setVisibility(View.INVISIBLE);
        }

        titleTextView.setText(visualConfiguration.title);

        // Each non-empty image name is looked up as "drawable/<name>" of type "drawable"; for
        // example "btn_back" becomes "drawable/btn_back". An empty name keeps the layout's image.
        final String backButtonName = visualConfiguration.backButtonImageName;
        if (!TextUtils.isEmpty(backButtonName)) {
            //TODO: check if drawable exists?
            backButtonImageView.
                    setImageDrawable(context.getResources()
                            .getDrawable(Util.getResourcesId(String.format("drawable/%s", backButtonName), "drawable")));
        }

        final String topBackgroundName = visualConfiguration.topImageName;
        if (!TextUtils.isEmpty(topBackgroundName)) {
            //TODO: check if drawable exists?
            topImageView.
                    setImageDrawable(context.getResources()
                            .getDrawable(Util.getResourcesId(String.format("drawable/%s", topBackgroundName), "drawable")));
        }

        final String reloadButtonName = visualConfiguration.reloadImageName;
        if (!TextUtils.isEmpty(reloadButtonName)) {
            //TODO: check if drawable exists?
            reloadButtonImageView.
                    setImageDrawable(context.getResources()
                            .getDrawable(Util.getResourcesId(String.format("drawable/%s", reloadButtonName), "drawable")));
        }

    }

    //TODO: remove it - this is used for hard coded names.
    private Bitmap loadDrawable(String filename) throws IOException {
        // The path is relative to the app's assets folder. The finally block closes the stream
        // even if decoding throws, and decodeStream returns null for data it cannot decode.
        InputStream input = context.getAssets().open(filename);
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            input.close();
        }
    }
}
