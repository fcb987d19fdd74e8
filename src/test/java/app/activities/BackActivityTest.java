package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;

import app.R;
import app.fragments.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackActivityTest {

    /** Handles the first BACK itself. */
    public static class OneBackFragment extends BaseFragment {
        int backs;

        @Override
        public boolean onBackPressed() {
            return ++backs == 1;
        }
    }

    @Test
    public void showsItsFragmentAndUpGoesToTheFragmentFirst() {
        final BackActivity activity = Robolectric.buildActivity(BackActivity.class,
                new BackActivity.IntentBuilder(RuntimeEnvironment.getApplication())
                        .setFragment(OneBackFragment.class).getIntent()).setup().get();
        final OneBackFragment fragment = (OneBackFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7_f5f48ccd__fragment);
        assertTrue(fragment.isResumed());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(1, fragment.backs);
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(2, fragment.backs);
        assertTrue(activity.isFinishing());
    }
}
