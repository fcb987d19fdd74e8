/*
 * Checks a playlist's video page: adding videos to a new list through the add-to-lists dialog,
 * selecting and removing them, and deleting the list from its tab's popup. It reuses
 * PlaylistManagerFragmentTest's helpers for starting home, selecting tabs, opening popups and
 * finding shown dialogs. It adds lookups for the visible video list and a row's title. The steps
 * share one test because each one needs the state the previous one left.
 */
package app.fragments;

import static app.fragments.PlaylistManagerFragmentTest.dialog;
import static app.fragments.PlaylistManagerFragmentTest.find;
import static app.fragments.PlaylistManagerFragmentTest.popup;
import static app.fragments.PlaylistManagerFragmentTest.select;
import static app.fragments.PlaylistManagerFragmentTest.startHome;
import static app.fragments.PlaylistManagerFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.AppHost;
import app.R;
import app.providers.VideoProvider;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.fragments.InputDialog;
import bratania.android.simpleprovider.SimpleContract;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class PlaylistVideosFragmentTest {

    /** @return the video list on screen. */
    private static RecyclerView videos(FragmentActivity home) {
        // Several pages may hold a recycler with this id. find returns the first one, in view
        // order, that shows any text, which skips empty pages. It yields null when none shows
        // text, which the wait on Trains checks for.
        return (RecyclerView) find(home.getWindow().getDecorView(),
                v -> v.getId() == R.id.fragment__recycler__recycler && !AppHost.texts(v).isEmpty());
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.fragment__playlist_videos__list_item__text__title)).getText().toString();
    }

    /** Taps "add to lists" on the {@code index}-th video on screen; @return the dialog that opens. */
    private static PlaylistItemCreatorFragment addToLists(AppHost host, FragmentActivity home, int index)
            throws Exception {
        // getChildAt counts laid-out children, not adapter positions, so index refers to rows as
        // they sit on screen.
        videos(home).getChildAt(index)
                .findViewById(R.id.fragment__playlist_videos__list_item__button__add_to_playlist).performClick();
        host.pump();
        return dialog(home, PlaylistItemCreatorFragment.class);
    }

    @Test
    public void videosAreAddedToListsRemovedAndAListIsDeleted() throws Exception {
        final AppHost host = new AppHost();
        try {
            final FragmentActivity home = startHome(host);
            // The first two titles are kept so the Trains page can later be checked for both.
            final String first = title(videos(home).getChildAt(0)), second = title(videos(home).getChildAt(1));

            // With no lists yet, the dialog shows its no-lists text and keeps its positive button
            // disabled. The negative button leads to the name dialog that creates a list.
            final PlaylistItemCreatorFragment none = addToLists(host, home, 0);
            host.runUntil("no lists", 10, () -> none.getDialog().findViewById(R.id.text__no_playlists).isShown());
            assertFalse(none.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            none.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.pump();
            final InputDialog name = dialog(home, InputDialog.class);
            ((EditText) find(name.getDialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText("Trains");
            name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.runUntil("the new list", 10, () -> tab(home, "Trains") != null);

            // The second video gets the same dialog, which now lists only Trains.
            final PlaylistItemCreatorFragment lists = addToLists(host, home, 1);
            final RecyclerView rows = lists.getDialog().findViewById(R.id.recycler);
            host.runUntil("the lists", 10, () -> !AppHost.texts(rows).isEmpty());
            assertEquals("[Trains]", AppHost.texts(rows).toString());
            rows.getChildAt(0).performClick();
            // A reload of the lists, as any change to them brings, keeps the tick.
            home.getContentResolver().notifyChange(SimpleContract.getContentUri(home, VideoProvider.class,
                    VideoProvider.Playlists.class), null);
            host.settle();
            lists.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();

            select(host, home, "Trains");
            host.runUntil("both videos in the list", 10, () -> videos(home) != null
                    && AppHost.texts(videos(home)).containsAll(Arrays.asList(first, second)));
            final RecyclerView trains = videos(home);
            // A long-press starts selection mode. A plain click on a second row then adds it,
            // which makes the bar read "2 videos selected".
            trains.getChildAt(0).performLongClick();
            host.pump();
            trains.getChildAt(1).performClick();
            host.pump();
            assertTrue(AppHost.texts(home).contains("2 videos selected"));
            // The remove action sits in the selection bar. The confirmation it opens is accepted,
            // and the list empties.
            find(home.getWindow().getDecorView(), v -> v instanceof ActionMenuItemView
                    && ((ActionMenuItemView) v).getItemData().getItemId() == R.id.action__remove).performClick();
            host.pump();
            dialog(home, Fad7.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.runUntil("an empty list", 10, () -> trains.getAdapter().getItemCount() == 0);

            // The list itself is deleted from its tab's popup after a confirmation, and its tab
            // goes.
            popup(host, home, "Trains", home.getString(R.string.text__remove_playlist));
            dialog(home, Fad7.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.runUntil("the list's tab removed", 10, () -> tab(home, "Trains") == null);
        } finally {
            host.stop();
        }
    }
}
