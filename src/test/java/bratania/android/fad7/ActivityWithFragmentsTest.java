/*
 * Builds ActivityWithFragments through its IntentBuilder with a fragment class and a title, then
 * checks the resulting layout and the handling of back presses. The start helper drives the
 * activity through Robolectric's setup, so its views exist and are laid out. The first test checks
 * the toolbar title, that the toolbar sits above the fragment container, and that the requested
 * fragment is shown. The second test checks that back first pops the shown fragment's child back
 * stack and only then finishes the activity.
 */
package bratania.android.fad7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import app.fragments.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityWithFragmentsTest {

    /**
     * The intent always carries the title "Videos" along with the given fragment class.
     */
    private static ActivityWithFragments start(Class<? extends Fragment> fragmentClass) {
        final Intent intent = new ActivityWithFragments.IntentBuilder(RuntimeEnvironment.getApplication(),
                ActivityWithFragments.class).setFragment(fragmentClass).setTitle("Videos").getIntent();
        return Robolectric.buildActivity(ActivityWithFragments.class, intent).setup().get();
    }

    @Test
    public void startedThroughItsBuilderShowsTheFragmentUnderItsToolbarWithTheTitle() {
        final ActivityWithFragments activity = start(BaseFragment.class);

        final ViewGroup root = (ViewGroup) activity.getRootView();
        final Toolbar toolbar = (Toolbar) root.findViewById(R.id.fad7_f5f48ccd__toolbar);
        assertEquals("Videos", toolbar.getTitle().toString());
        // Window coordinates are compared: the toolbar's bottom edge must be at or above the
        // container's top. The height check stops a zero-height toolbar from passing trivially.
        final int[] toolbarXY = new int[2], containerXY = new int[2];
        toolbar.getLocationInWindow(toolbarXY);
        root.findViewById(R.id.fad7_f5f48ccd__fragment).getLocationInWindow(containerXY);
        assertTrue(toolbar.getHeight() > 0 && toolbarXY[1] + toolbar.getHeight() <= containerXY[1]);
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7_f5f48ccd__fragment) instanceof BaseFragment);
    }

    @Test
    public void backGoesToTheShownFad7FirstAndOnlyThenClosesTheActivity() {
        final ActivityWithFragments activity = start(BaseFragment.class);
        final Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7_f5f48ccd__fragment);
        // A child fragment is pushed onto the shown fragment's own back stack, so the first back
        // press has something to pop.
        fragment.getChildFragmentManager().beginTransaction()
                .add(new Fragment(), "child").addToBackStack(null).commit();
        // The commit is asynchronous, so the main looper is idled to apply it before back is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();

        // The first back press only pops the child entry, so the activity must stay open and the
        // child stack must be empty.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(0, fragment.getChildFragmentManager().getBackStackEntryCount());

        // With the child stack now empty, the second back press closes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
