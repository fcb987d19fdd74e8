// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker: a hit is only written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    public void send(Map<String, String> params) {
        Log.d("GAv4", "hit " + params);
    }
}
