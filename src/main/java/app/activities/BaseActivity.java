package app.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import app.utils.AnalyticsTrackers;
import app.utils.AppSettings;
import app.utils.InternalBroadcasts;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.gi3.Gi3;

/**
 * Base of the app's activities: analytics, the theme the user chose, and memory trimming told to the fragments.
 */
public class BaseActivity extends ActivityWithFragments {

    private static final String LOG_TAG = "TODDLE_CCCAC522_118";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AnalyticsTrackers.initialize(this);
        // The user's theme takes the application theme's place; an activity with its own manifest theme keeps it. A
        // theme set through the builder is applied over this one by ActivityWithFragments.
        try {
            if (getPackageManager().getActivityInfo(getComponentName(), 0).theme == 0)
                setTheme(AppSettings.getTheme(this));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        super.onCreate(savedInstanceState);
    }/* onCreate() */

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Gi3.sendBroadcast(this, new Intent(InternalBroadcasts.ACTION_TRIM_MEMORY)
                .putExtra(InternalBroadcasts.EXTRA_LEVEL, level));
    }/* onTrimMemory() */

}/* BaseActivity */
