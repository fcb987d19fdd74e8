/*
 * Drives the guide activity under Robolectric through its three exits: paging forward and
 * finishing, skipping, and ending the second guide with got-it. Each test builds the activity from
 * its IntentBuilder with start and clicks buttons on the page the ViewPager currently shows
 * through clickOnShownPage. It then checks whether the activity is finishing, its result code, and
 * what AppSettings holds afterwards.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.CompoundButton;

import app.R;
import app.utils.AppSettings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FirstTimeGuideActivityTest {

    /**
     * Builds the activity from an intent carrying the chosen guide constant and runs setup, so it
     * is created, started and resumed before any click. Callers either take get() or keep the
     * controller to drive later lifecycle steps such as pause.
     */
    private static ActivityController<FirstTimeGuideActivity> start(int guide) {
        return Robolectric.buildActivity(FirstTimeGuideActivity.class, FirstTimeGuideActivity.IntentBuilder
                .newBuilder(RuntimeEnvironment.getApplication()).setGuide(guide).getIntent()).setup();
    }

    /** Clicks {@code id} on the page the pager shows. */
    private static void clickOnShownPage(FirstTimeGuideActivity activity, int id) {
        // The manager can hold several page fragments with views at once, so the target is picked
        // by matching its EXTRA_PAGE_INDEX argument against the pager's current item. A plain
        // lookup by id across the activity could click a neighbouring page instead.
        final int current = ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt(FirstTimeGuideActivity.PageFragment.EXTRA_PAGE_INDEX) == current)
                f.getView().findViewById(id).performClick();
        // Advancing the main looper by a second lets posted work started by the click, such as a
        // page change, finish before the next click or assertion reads the pager.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void nextThroughTheFirstTimeGuideAndFinishGiveGetStarted() {
        final FirstTimeGuideActivity activity = start(FirstTimeGuideActivity.FIRST_TIME_GUIDE).get();
        // Three clicks on next move the pager from page 0 to page 3, which the assertion below
        // expects while the activity is still open.
        for (int i = 0; i < 3; i++)
            clickOnShownPage(activity, R.id.cmd__next);
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertFalse(activity.isFinishing());

        // Finish is clicked on page 3, and the assertions require it to end the activity with
        // RESULT_GET_STARTED and to clear the first-time flag.
        clickOnShownPage(activity, R.id.image__finish);
        assertTrue(activity.isFinishing());
        assertEquals(FirstTimeGuideActivity.RESULT_GET_STARTED, shadowOf(activity).getResultCode());
        assertFalse(AppSettings.isFirstTime(activity));
    }

    @Test
    public void skipGivesCanceledAndTheShowAtStartupBoxIsSaved() {
        final ActivityController<FirstTimeGuideActivity> controller = start(FirstTimeGuideActivity.FIRST_TIME_GUIDE);
        final FirstTimeGuideActivity activity = controller.get();
        final CompoundButton box = (CompoundButton) activity.findViewById(R.id.check_box__show_at_startup);
        final boolean shown = AppSettings.shouldShowQuickGuideAtStartup(activity);
        // The box starts out matching the stored setting. The test reads that setting first, so
        // after one click it can expect the opposite value, whichever value it started with.
        assertEquals(shown, box.isChecked());
        box.performClick();

        activity.findViewById(R.id.cmd__skip).performClick();
        // The setting is read only after pause, so the test expects the box's new value to be
        // stored by the time the activity is paused.
        controller.pause();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(!shown, AppSettings.shouldShowQuickGuideAtStartup(activity));
    }

    @Test
    public void gotItEndsTheNetflixGuideWithGotIt() {
        final FirstTimeGuideActivity activity = start(FirstTimeGuideActivity.NETFLIX_GUIDE).get();
        // This guide must not show the show-at-startup box at all.
        assertFalse(activity.findViewById(R.id.check_box__show_at_startup).isShown());
        for (int i = 0; i < 3; i++)
            clickOnShownPage(activity, R.id.cmd__next);
        // Got-it is clicked on the page reached by three next clicks, and it must end the activity
        // with RESULT_GOT_IT.
        clickOnShownPage(activity, R.id.cmd__got_it);
        assertTrue(activity.isFinishing());
        assertEquals(FirstTimeGuideActivity.RESULT_GOT_IT, shadowOf(activity).getResultCode());
    }
}
