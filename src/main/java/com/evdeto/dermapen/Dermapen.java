/*
 * Starts a bare Cordova activity that loads the configured launch URL and does nothing else.
 */
package com.evdeto.dermapen;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class Dermapen extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
