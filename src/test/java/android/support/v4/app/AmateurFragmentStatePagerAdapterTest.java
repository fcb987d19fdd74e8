/*
 * Robolectric test of AmateurFragmentStatePagerAdapter inside a ViewPager. The adapter's last page
 * is always the same permanent fragment and every other page is a new Page. getItemPosition
 * returns POSITION_NONE, so each data change drops and rebuilds every page. The test grows the
 * count from 2 to 4, which moves the permanent fragment from position 1 to position 3. It then
 * checks that the fragment stays added, keeps its view, appears once in the fragment manager, and
 * gets the user-visible hint when its page becomes current.
 */
package android.support.v4.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmateurFragmentStatePagerAdapterTest {

    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }
    }

    /** Pages, the last of which is one permanent fragment; every page is re-made when the data change. */
    private static class Adapter extends AmateurFragmentStatePagerAdapter {
        final Page permanent = new Page();
        int count = 2;

        Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // With count 2 the permanent fragment sits at position 1; after count becomes 4 it
            // sits at position 3.
            return position == count - 1 ? permanent : new Page();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and re-instantiate every page on
            // notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public boolean isPermanentFragment(Fragment fragment) {
            // Identity comparison, so only this exact instance counts as permanent.
            return fragment == permanent;
        }
    }

    @Test
    public void aPermanentFragmentStaysAddedWithItsViewWhenItsPageGoesAndComesBack() {
        final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final ViewPager pager = new ViewPager(activity);
        // The fragment manager adds page fragments to their container by its ID, so the pager
        // needs one.
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        final Adapter adapter = new Adapter(activity.getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Idling the main looper runs the pending fragment transactions, so the permanent page has
        // a view to capture.
        shadowOf(Looper.getMainLooper()).idle();
        final View view = adapter.permanent.getView();

        adapter.count = 4;
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.permanent.isAdded());
        // With the current item at 0 and the pager's default of one offscreen page, pages 0 and 1
        // are new Pages, and the permanent fragment at position 3 stays added: 2 + 1 = 3.
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());

        // Jumps straight to position 3, the permanent page, without smooth scrolling.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(view, adapter.permanent.getView());
        // The permanent fragment must not be added a second time when its page is instantiated
        // again.
        assertEquals(1, Collections.frequency(activity.getSupportFragmentManager().getFragments(), adapter.permanent));
        assertTrue(adapter.permanent.getUserVisibleHint());
    }
}
