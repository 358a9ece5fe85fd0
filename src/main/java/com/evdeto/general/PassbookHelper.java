package com.evdeto.general;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a .pkpass file to a pass viewer app, or opens the store page of one.
 */
public class PassbookHelper
{
    /**
     * Returns true only when some installed app can view the pass. With openStoreIfMissing it
     * opens the store listing instead and still returns false.
     */
    public static boolean launchPassWallet(Context context, Uri passUri, boolean openStoreIfMissing)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(passUri, "application/vnd.apple.pkpass");
        // resolveActivity is checked first because startActivity throws when no activity handles
        // the intent.
        if (intent.resolveActivity(context.getPackageManager()) != null)
        {
            context.startActivity(intent);
            return true;
        }
        if (openStoreIfMissing)
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.attidomobile.passwallet")));
        }
        return false;
    }
}
