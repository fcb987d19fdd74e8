package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static app.fragments.PlaylistManagerFragmentTest.dialog;
import static app.fragments.PlaylistManagerFragmentTest.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.AppHost;
import app.R;
import app.activities.BackActivity;
import app.providers.ProfileProvider;
import app.utils.AppSettings;

import bratania.android.fad7.Fad7;
import bratania.android.simpleprovider.SimpleContract;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileSettingsFragmentTest {

    private static void press(Fad7 dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** @return the column of profile {@code id}, or "gone" when there is no such profile. */
    static String profile(AppHost host, long id, String column) {
        try (Cursor c = host.app.getContentResolver().query(SimpleContract.getContentItemUri(host.app,
                ProfileProvider.class, ProfileProvider.Profiles.class, id), null, null, null, null)) {
            return c.moveToFirst() ? text(c, column) : "gone";
        }
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    /** Saves a new profile as its screen first shows it, chooses it in Profiles and returns the home that opens. */
    static FragmentActivity newProfileHome(AppHost host) throws Exception {
        final Activity home = PlaylistManagerFragmentTest.startHome(host);
        shadowOf(home).clickMenuItem(R.id.action__profiles);
        final Activity profiles = host.start(shadowOf(home).getNextStartedActivity());
        final RecyclerView list = profiles.findViewById(R.id.fragment__recycler__recycler);
        host.runUntil("profiles", 10, () -> list.getAdapter().getItemCount() == 5);
        row(list, profiles.getString(R.string.text__new_profile)).performClick();
        final Activity created = host.start(shadowOf(profiles).getNextStartedActivity());
        final Spinner reference = created.findViewById(R.id.spinner__toddle_playlists);
        host.runUntil("the new profile's defaults", 5, () -> reference.getSelectedItemPosition() == 1);
        shadowOf(created).clickMenuItem(R.id.action__save_profile);
        host.runUntil("the new profile", 10, () -> list.getAdapter().getItemCount() == 6);
        list.findViewHolderForAdapterPosition(0).itemView.performClick(); // user profiles come first
        final FragmentActivity restarted = (FragmentActivity) host.start(shadowOf(profiles).getNextStartedActivity());
        host.runUntil("videos", 60, () -> AppHost.texts(restarted).contains("Play all"));
        host.settle();
        return restarted;
    }

    @Test
    public void aNewProfileSavedAsShownGetsToddlerBoysLists() throws Exception {
        final AppHost host = new AppHost();
        try {
            final FragmentActivity home = newProfileHome(host);
            assertTrue(AppHost.texts(home).toString(), AppHost.texts(home).contains("Toy Cars Race 4"));
            final Bundle args = new Bundle();
            args.putLong(ProfileSettingsFragment.EXTRA_PROFILE_ID, AppSettings.getProfileId(home));
            final Activity edited = host.start(new BackActivity.IntentBuilder(host.app)
                    .setFragment(ProfileSettingsFragment.class, args).getIntent());
            host.runUntil("Toddler boy on the edit screen", 5, () -> AppHost.texts(edited).contains("Toddler boy"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void createEditAndDeleteAProfile() throws Exception {
        final AppHost host = new AppHost();
        try {
            ProfileProvider.setupPredefinedProfiles(host.app);
            final FragmentActivity created = (FragmentActivity) host.start(new BackActivity.IntentBuilder(host.app)
                    .setFragment(ProfileSettingsFragment.class).getIntent());
            final Spinner reference = created.findViewById(R.id.spinner__toddle_playlists);
            host.runUntil("the new profile's defaults", 5, () -> reference.getSelectedItemPosition() == 1);

            tap(created, R.id.image__edit);
            final ProfileDisplayNameEditorFragment editor = dialog(created, ProfileDisplayNameEditorFragment.class);
            ((EditText) editor.getDialog().findViewById(R.id.edit__display_name)).setText(" Ann ");
            ((EditText) editor.getDialog().findViewById(R.id.edit__description)).setText("Likes trains");
            editor.getDialog().findViewById(R.id.view_group__image_picker).performClick();
            final ShadowActivity.IntentForResult pick = shadowOf(created).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            final File image = File.createTempFile("picked", ".png");
            ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", image);
            shadowOf(created).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
            assertNotNull(editor.getProfileBitmap());
            press(editor, DialogInterface.BUTTON_POSITIVE);

            tap(created, R.id.view_group__set_pin);
            final PinEditorFragment pinEditor = dialog(created, PinEditorFragment.class);
            final RecyclerView keys = pinEditor.getDialog().findViewById(R.id.widget__pin_view__recycler__pin_numbers);
            for (int key : new int[]{0, 1, 10, 3}) keys.getChildAt(key).performClick();
            press(pinEditor, DialogInterface.BUTTON_POSITIVE);

            created.findViewById(R.id.view_group__require_pin_to_unlock).performClick();
            created.findViewById(R.id.view_group__timeline_control).performClick();
            reference.setSelection(3);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(created).clickMenuItem(R.id.action__save_profile);
            assertTrue(created.isFinishing());

            final Cursor c = host.app.getContentResolver().query(SimpleContract.getContentUri(host.app,
                    ProfileProvider.class, ProfileProvider.Profiles.class), null, "display_name='Ann'", null, null);
            assertTrue(c.moveToFirst());
            final long id = c.getLong(c.getColumnIndex("_id"));
            assertEquals("Likes trains", text(c, "description"));
            assertEquals("1\u00002\u00000\u00004", text(c, "pin"));
            assertEquals("1 0 0 1 3", text(c, "pin_enabled") + " " + text(c, "player_control__play_pause") + " "
                    + text(c, "player_control__prev_next") + " " + text(c, "player_control__timeline") + " "
                    + text(c, "reference_profile_id"));
            assertTrue(new File(Uri.parse(text(c, "image_uri")).getPath()).length() > 0);
            c.close();

            final Bundle args = new Bundle();
            args.putLong(ProfileSettingsFragment.EXTRA_PROFILE_ID, id);
            final FragmentActivity edited = (FragmentActivity) host.start(new BackActivity.IntentBuilder(host.app)
                    .setFragment(ProfileSettingsFragment.class, args).getIntent());
            host.runUntil("the profile", 5, () -> "Ann".equals(
                    ((TextView) edited.findViewById(R.id.text__display_name)).getText().toString()));
            edited.findViewById(R.id.view_group__enable_play_pause).performClick();
            host.runUntil("the edit", 5, () -> "1".equals(profile(host, id, "player_control__play_pause")));

            AppSettings.setProfileId(host.app, 2); // another profile is the active one
            shadowOf(edited).clickMenuItem(R.id.action__delete_profile);
            shadowOf(Looper.getMainLooper()).idle();
            press(dialog(edited, Fad7.class), DialogInterface.BUTTON_POSITIVE);
            host.runUntil("the deletion", 5, () -> "gone".equals(profile(host, id, "_id")));
            assertTrue(edited.isFinishing());
            assertEquals(2, AppSettings.getProfileId(host.app));
        } finally {
            host.stop();
        }
    }
}
