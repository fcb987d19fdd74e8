/*
 * Drives the app's home screen under Robolectric to check playlist management. It covers hiding
 * and showing lists from the Edit lists page and dialog, a pro list that opens the upgrade screen
 * instead of toggling, list creation that ignores an empty name, and a spinner that changes the
 * current profile's reference profile. The static helpers find tabs, rows, popup menus and shown
 * dialogs by the texts their views carry, and the other fragment tests in this package reuse them.
 * Each test builds its own AppHost and stops it in finally, so a failed assertion still tears it
 * down.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.fragments.ProfileSettingsFragmentTest.newProfileHome;
import static app.fragments.ProfileSettingsFragmentTest.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import app.AppHost;
import app.R;
import app.activities.FirstTimeGuideActivity;
import app.activities.ProFeaturesDetailsActivity;
import app.providers.VideoProvider;
import app.utils.AppSettings;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.fragments.InputDialog;
import bratania.android.simpleprovider.SimpleContract;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The fixed screen-size qualifier gives each run the same layout, so the same tabs and rows are
 * laid out every time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class PlaylistManagerFragmentTest {

    /** Starts the app from the launcher, closes the first-run guide and waits for the first list's videos. */
    static FragmentActivity startHome(AppHost host) throws Exception {
        // The guide is started by hand from the intent the home's shadow recorded, since
        // Robolectric only records started activities and does not launch them.
        final FragmentActivity home = (FragmentActivity) host.startLauncher();
        final Activity guide = host.start(shadowOf(home).getNextStartedActivity());
        assertTrue(guide instanceof FirstTimeGuideActivity);
        guide.finish();
        // "Play all" shows once the first list's videos have loaded; settle then lets pending work
        // finish before a test touches the views.
        host.runUntil("videos", 60, () -> AppHost.texts(home).contains("Play all"));
        host.settle();
        return home;
    }

    /**
     * Tabs carry custom views, so the title is matched against the custom view's texts. The method
     * returns null when no tab shows it, which tests use to see that a list was hidden or removed.
     */
    static TabLayout.Tab tab(Activity home, String title) {
        final TabLayout tabs = home.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (AppHost.texts(tabs.getTabAt(i).getCustomView()).contains(title)) return tabs.getTabAt(i);
        return null;
    }

    /** Taps the tab {@code title} and lets the pager scroll to its page (the draws that would scroll it are not run here). */
    static void select(AppHost host, Activity home, String title) throws Exception {
        tab(home, title).select();
        final ViewPager pager = home.findViewById(R.id.pager);
        host.runUntil("the page of " + title, 10, () -> {
            // The scroller is stepped by hand on each check. The page is reached when scrollX
            // equals width times the current item: page 2 of a 1000-px pager sits at 2000.
            pager.computeScroll();
            return pager.getScrollX() == pager.getWidth() * pager.getCurrentItem();
        });
    }

    /** @return the row of {@code list} showing {@code text}, scrolled into view. */
    static View row(RecyclerView list, String text) {
        View found = null;
        // RecyclerView binds only rows near the viewport, so each position is scrolled to in turn.
        // Idling the main looper runs the layout, so the holder for i exists before it is read.
        // The loop stops at the first row whose texts contain text.
        for (int i = 0; found == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            final View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (AppHost.texts(row).contains(text)) found = row;
        }
        assertNotNull("no row " + text, found);
        return found;
    }

    /** Long-presses the tab {@code title} and chooses {@code item} in its popup menu. */
    static void popup(AppHost host, Activity home, String title, String item) throws Exception {
        ((View) tab(home, title).getCustomView().getParent()).performLongClick();
        // The long-press goes to the tab view that holds the custom view. The popup it opens is a
        // window of its own, so every root view the window manager holds is searched below.
        host.pump();
        final ShadowWindowManagerImpl wm = Shadow.extract(home.getWindowManager());
        for (View root : wm.getViews()) {
            final AdapterView<?> menu = (AdapterView<?>) find(root,
                    v -> v instanceof AdapterView && AppHost.texts(v).contains(item));
            // menu is null for roots that are not the popup. Each child showing item is clicked
            // with its position and id, as a real tap on the list would pass them.
            for (int i = 0; menu != null && i < menu.getChildCount(); i++)
                if (AppHost.texts(menu.getChildAt(i)).contains(item))
                    menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
        }
        host.pump();
    }

    /** Opens Edit lists from the popup menu of the tab {@code title}, taps the rows {@code lists} and saves. */
    static void toggleLists(AppHost host, FragmentActivity home, String title, String... lists) throws Exception {
        // The manager dialog comes from the tab's popup, not from the Edit lists page. Rows are
        // tapped only after the adapter holds more than three items, so row() does not scan a list
        // that is still loading. Each tap flips that list's visibility, and the positive button
        // applies the flips.
        popup(host, home, title, home.getString(R.string.text__edit_lists));
        final PlaylistManagerFragment manager = dialog(home, PlaylistManagerFragment.class);
        final RecyclerView recycler = manager.getDialog().findViewById(R.id.recycler);
        host.runUntil("the lists", 10, () -> recycler.getAdapter().getItemCount() > 3);
        for (String list : lists) row(recycler, list).performClick();
        manager.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Searches depth-first in pre-order and returns the first view that passes test, the root
     * itself included, or null when none does.
     */
    static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    /** @return the shown dialog of class {@code cls}, wherever its fragment manager is. */
    static <T extends Fad7> T dialog(FragmentActivity activity, Class<T> cls) {
        // Starts at the activity's manager and recurses into child managers, because a dialog may
        // be shown from a fragment nested in a pager page.
        final T found = dialog(activity.getSupportFragmentManager(), cls);
        assertNotNull("no " + cls.getSimpleName(), found);
        return found;
    }

    private static <T extends Fad7> T dialog(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            // Only an instance whose Dialog exists and is showing counts, so dismissed fragments
            // still held by the manager are skipped. Children are searched only under added
            // fragments.
            if (cls.isInstance(f) && ((Fad7) f).getDialog() != null && ((Fad7) f).getDialog().isShowing())
                return cls.cast(f);
            final T child = f.isAdded() ? dialog(f.getChildFragmentManager(), cls) : null;
            if (child != null) return child;
        }
        return null;
    }

    private static int playlists(AppHost host) {
        // Counts every row of the playlists table through the provider. try-with-resources closes
        // the cursor, even when getCount throws.
        try (Cursor c = host.app.getContentResolver().query(SimpleContract.getContentUri(host.app,
                VideoProvider.class, VideoProvider.Playlists.class), null, null, null, null)) {
            return c.getCount();
        }
    }

    private static void createList(AppHost host, FragmentActivity home, RecyclerView list, String name)
            throws Exception {
        // The "create new playlist" row opens an input dialog. Its first EditText gets the name,
        // and the positive button submits it.
        row(list, home.getString(R.string.text__create_new_playlist)).performClick();
        host.pump();
        final Fad7 input = dialog(home, InputDialog.class);
        ((EditText) find(input.getDialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText(name);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    @Test
    public void listsAreShownHiddenCreatedAndProListsAskForTheUpgrade() throws Exception {
        final AppHost host = new AppHost();
        try {
            final FragmentActivity home = startHome(host);
            // Edit lists is also a pager tab, so here its page is used directly rather than the
            // dialog.
            select(host, home, home.getString(R.string.text__edit_lists));
            final RecyclerView list = home.findViewById(R.id.recycler);

            // Tapping a visible list's row hides it, and its tab disappears.
            row(list, "Music").performClick();
            host.runUntil("Music hidden", 10, () -> tab(home, "Music") == null);

            // A pro list's row does not toggle. It starts the upgrade screen for result, and its
            // checkbox stays unchecked.
            final View pro = row(list, home.getString(R.string.text__pro));
            pro.performClick();
            host.pump();
            assertEquals(ProFeaturesDetailsActivity.class.getName(),
                    shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
            assertFalse(((CompoundButton) pro.findViewById(R.id.check_box__visibility)).isChecked());

            final int before = playlists(host);
            // An empty name must add no playlist, so the count taken before must not change.
            createList(host, home, list, "");
            assertEquals(before, playlists(host));
            createList(host, home, list, "Trains");
            // The created list gets its own tab, and that tab becomes the selected one.
            host.runUntil("the new list's tab", 10, () -> tab(home, "Trains") != null && tab(home, "Trains").isSelected());

            // Music, hidden earlier, is ticked again in the dialog opened from Trains' tab, and
            // its tab returns once saved.
            toggleLists(host, home, "Trains", "Music");
            host.runUntil("Music shown again", 10, () -> tab(home, "Music") != null);
        } finally {
            host.stop();
        }
    }

    /** Picks "Child boy" in {@code spinner} once shown; then the current profile must refer to it and Shows list its videos. */
    private static void pickChildBoy(AppHost host, FragmentActivity home, Spinner spinner, Runnable save)
            throws Exception {
        host.runUntil("the spinner", 10, spinner::isShown);
        // Position 3 is Child boy and must be stored as reference_profile_id "3" on the current
        // profile.
        spinner.setSelection(3);
        host.pump();
        // save is empty when the live page writes on selection. For the dialog it presses the
        // positive button, so the profile changes only on save.
        save.run();
        host.runUntil("the new reference", 10,
                () -> "3".equals(profile(host, AppSettings.getProfileId(home), "reference_profile_id")));
        select(host, home, "Shows");
        // "Starlight Lullaby 6" is a video the Shows page is expected to list once Child boy's
        // lists apply.
        host.runUntil("Child boy's videos", 60, () -> AppHost.texts(home).contains("Starlight Lullaby 6"));
    }

    @Test
    public void theLiveSpinnerSwitchesTheCurrentProfilesLists() throws Exception {
        final AppHost host = new AppHost();
        try {
            final FragmentActivity home = newProfileHome(host);
            // The dialog, cancelled, leaves the same reference in the settings that the live page reads.
            popup(host, home, "Shows", home.getString(R.string.text__edit_lists));
            final PlaylistManagerFragment manager = dialog(home, PlaylistManagerFragment.class);
            host.runUntil("the dialog's spinner", 10,
                    () -> manager.getDialog().findViewById(R.id.spinner__toddle_playlists).isShown());
            manager.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.pump();
            select(host, home, home.getString(R.string.text__edit_lists));
            pickChildBoy(host, home, home.findViewById(R.id.spinner__toddle_playlists), () -> { });
        } finally {
            host.stop();
        }
    }

    @Test
    public void theDialogsSpinnerSwitchesTheCurrentProfilesListsOnSave() throws Exception {
        final AppHost host = new AppHost();
        try {
            final FragmentActivity home = newProfileHome(host);
            popup(host, home, "Shows", home.getString(R.string.text__edit_lists));
            final PlaylistManagerFragment manager = dialog(home, PlaylistManagerFragment.class);
            pickChildBoy(host, home, manager.getDialog().findViewById(R.id.spinner__toddle_playlists),
                    () -> manager.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        } finally {
            host.stop();
        }
    }
}
