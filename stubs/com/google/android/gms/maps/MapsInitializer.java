// Stand-in for the Google Play services client library (no Play services app on these machines).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static void initialize(Context context) {
    }
}
