package com.evdeto.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdeto.general.utils.Util;

public class SplashScreen extends DialogFragment {
    public static final String DIALOG_TAG = "dialog_splash_screen";
    private ImageView animationImageView;

    /**
     * Creates an instance of the dialog and shows it.
     * You must get the dialog to be able to deal with it later on on different fragments\activities.
     * @param context A context to be able to work with the fragment manager.
     */
    public static SplashScreen Show(Activity context) {
        // Any splash dialog already shown under DIALOG_TAG is removed in the same transaction, so
        // only one stays on screen.
        FragmentTransaction ft = context.getFragmentManager().beginTransaction();

        Fragment prev = context.getFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog
        SplashScreen newFragment = new SplashScreen();

        // The style is resolved by name at runtime and must be set before show() to take effect.
        newFragment.setStyle(STYLE_NORMAL, Util.getResourcesId("Fullscreen.Dialog", "style"));
        newFragment.show(ft, DIALOG_TAG);
        // Back and outside touches cannot dismiss the splash, so the caller must keep the returned
        // instance to close it.
        newFragment.setCancelable(false);
        return newFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(Util.getResourcesId("splash_screen", "layout"), null);
        animationImageView = (ImageView)v.findViewById(Util.getResourcesId("imageview", "id"));
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Window sizing is done in onStart because the dialog window is only available once
            // the dialog exists.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The image in the layout must be an AnimationDrawable, or this cast throws; onCreateView
        // has to run first to set the view.
        AnimationDrawable frameAnimation = (AnimationDrawable) animationImageView.getDrawable();
        frameAnimation.start();
    }
}
