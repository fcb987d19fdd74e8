package app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

/**
 * Hosts the one fragment its {@link IntentBuilder} names, with an Up arrow that works as BACK, so the fragment's
 * {@code onBackPressed()} runs.
 */
public class BackActivity extends BaseAdsActivity {

    public static class IntentBuilder extends BaseAdsActivity.IntentBuilder {

        public IntentBuilder(@NonNull Context context) {
            super(context, BackActivity.class);
        }

        public IntentBuilder(@NonNull Context context, @NonNull Class<? extends Activity> activityClass) {
            super(context, activityClass);
        }

        public IntentBuilder(@NonNull Context context, @NonNull Intent intent) {
            super(context, intent);
        }
    }/* IntentBuilder */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }/* onCreate() */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }/* onOptionsItemSelected() */

}/* BackActivity */
