/*
 * Lets the user edit a profile's display name, description and picture, with the fragment's
 * arguments bundle holding the current values. Chained setters write the profile id, bitmap, name
 * and description into the arguments before the fragment is shown. onViewCreated copies those
 * values into the views. The cursor loader started in onActivityCreated then loads the row for
 * getProfileId() and, when a row exists, replaces the view contents with the stored values. A
 * picked image is scaled, shown and written back into the arguments, and callers read the trimmed
 * text through getDisplayName and getDescription.
 */
package app.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.R;
import app.providers.ProfileProvider;
import app.utils.Bitmaps;
import app.widgets.CircleAccentImageView;

import bratania.android.fad7.utils.Views;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wake_lock_service.ToastsService;

import java.io.IOException;

public class ProfileDisplayNameEditorFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request code that onActivityResult matches to recognise the result of the image pick started
     * by the click listener.
     */
    private static final int REQ_PICK_IMAGE = 0;
    private static final String CONTENT_TYPE_IMAGES = "image/*";

    private static final String CLASSNAME = ProfileDisplayNameEditorFragment.class.getName();
    /**
     * Keys are prefixed with the class name so they cannot collide with other keys in the same
     * arguments bundle.
     */
    public static final String EXTRA_PROFILE_ID = CLASSNAME + ".PROFILE_ID";
    public static final String EXTRA_PROFILE_BITMAP = CLASSNAME + ".PROFILE_BITMAP";
    public static final String EXTRA_DISPLAY_NAME = CLASSNAME + ".DISPLAY_NAME";
    public static final String EXTRA_DESCRIPTION = CLASSNAME + ".DESCRIPTION";

    private EditText editDisplayName, editDescription;
    private CircleAccentImageView imageProfileImage;

    @SuppressWarnings("unchecked")
    public <T extends ProfileDisplayNameEditorFragment> T setProfileId(long profileId) {
        // Writes straight into the arguments, so an arguments bundle must already be set; the
        // unchecked cast returns this typed as the caller's subclass so setters can be chained.
        getArguments().putLong(EXTRA_PROFILE_ID, profileId);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends ProfileDisplayNameEditorFragment> T setProfileBitmap(Bitmap bitmap) {
        // This bitmap is also what getProfileBitmap returns and the fallback image used when no
        // profile row loads.
        getArguments().putParcelable(EXTRA_PROFILE_BITMAP, bitmap);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends ProfileDisplayNameEditorFragment> T setDisplayName(CharSequence displayName) {
        getArguments().putCharSequence(EXTRA_DISPLAY_NAME, displayName);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends ProfileDisplayNameEditorFragment> T setDescription(CharSequence description) {
        getArguments().putCharSequence(EXTRA_DESCRIPTION, description);
        return (T) this;
    }

    public CharSequence getDisplayName() {
        // Returns null before onCreateView has run; otherwise the text with outer whitespace
        // removed, so "  Home  " gives "Home" and an all-blank field gives an empty string.
        final CharSequence result = editDisplayName != null ? editDisplayName.getText() : null;
        return result != null ? result.toString().trim() : result;
    }

    public CharSequence getDescription() {
        final CharSequence result = editDescription != null ? editDescription.getText() : null;
        return result != null ? result.toString().trim() : result;
    }

    public Bitmap getProfileBitmap() {
        // Holds the image a caller set or the one last picked and scaled by updateProfileBitmap;
        // an image shown from the row's image_uri is not reflected here.
        return getArguments().getParcelable(EXTRA_PROFILE_BITMAP);
    }

    /**
     * Loader callbacks compare against this id so that results from other loaders are ignored. It
     * is fixed, so a re-created fragment takes over its retained loader instead of starting another.
     */
    private final int idLoaderData = 0;

    @Override
    protected Object getSettingsId() {
        return CLASSNAME;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setPositiveButton(R.string.save);
        setNegativeButton(android.R.string.cancel);

        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("RedundantCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (imageProfileImage != null) {
            /** We know that `imageProfileImage` cannot be `null` after has been created **/
            return null;
        }
        // Inflated without attaching to the container, because the fragment framework adds the
        // returned view itself.
        final View content = inflater.inflate(R.layout.fragment__profile_display_name_editor, container, false);

        imageProfileImage = Views.findViewById(content, R.id.image__profile_image);
        editDisplayName = Views.findViewById(content, R.id.edit__display_name);
        editDescription = Views.findViewById(content, R.id.edit__description);

        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Argument values fill the form at once; a later loader result with a row replaces them.
        imageProfileImage.setImageBitmap((Bitmap) getArguments().getParcelable(EXTRA_PROFILE_BITMAP));
        editDisplayName.setText(getArguments().getCharSequence(EXTRA_DISPLAY_NAME));
        editDescription.setText(getArguments().getCharSequence(EXTRA_DESCRIPTION));

        // Further clickable views can share the same listener by adding their ids to this array.
        for (final int resId : new int[] { R.id.view_group__image_picker }) {
            view.findViewById(resId).setOnClickListener(commandViewsOnClickListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fixed id lets initLoader reuse an existing loader and redeliver its last cursor
        // instead of querying again.
        getLoaderManager().initLoader(idLoaderData, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_PICK_IMAGE:
                // A cancelled pick is ignored silently; the toast appears only for an OK result
                // whose data has no URI or cannot be decoded.
                if (resultCode == Activity.RESULT_OK && !updateProfileBitmap(data.getData())) {
                    /**
                     * If we couldn't pick an image, show a toast.
                     */
                    ToastsService.toastShort(getContext(), R.string.text__unknown_error_try_again);
                }
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == idLoaderData) {
            // Addresses the single row for getProfileId(), which is -1 when no id was put in the
            // arguments.
            final Uri uri =
                    SimpleContract.getContentItemUri(getContext(), ProfileProvider.class, ProfileProvider.Profiles.class, getProfileId());
            return new CursorLoader(getContext(), uri, null, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == idLoaderData) {
            changeCursorData(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == idLoaderData) {
            changeCursorData(null);
        }
    }

    /**
     * Cursor currently shown; this fragment closes it once a different cursor replaces it.
     */
    private Cursor cursorData;

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void changeCursorData(Cursor newCursor) {
        // Comparing first keeps a redelivered identical cursor open instead of closing the one
        // about to be read.
        if (cursorData != null && cursorData != newCursor) {
            cursorData.close();
        }

        cursorData = newCursor;
        // moveToFirst is false for an empty cursor, so a profile with no row takes the else branch
        // and keeps the text from the arguments.
        if (cursorData != null && cursorData.moveToFirst()) {
            final String displayName = cursorData.getString(cursorData.getColumnIndex("display_name"));
            final String description = cursorData.getString(cursorData.getColumnIndex("description"));
            final String imageUri = cursorData.getString(cursorData.getColumnIndex("image_uri"));

            // A null or empty URI clears the image instead of being parsed.
            if (TextUtils.isEmpty(imageUri))
                imageProfileImage.setImageBitmap(null);
            else
                imageProfileImage.setImageURI(Uri.parse(imageUri));

            editDisplayName.setText(displayName);
            editDescription.setText(description);
        } else {
            // Without a row, a bitmap from the arguments (set by a caller or by a pick) is kept;
            // otherwise the default profile drawable is shown.
            if (getArguments().containsKey(EXTRA_PROFILE_BITMAP))
                imageProfileImage.setImageBitmap((Bitmap) getArguments().getParcelable(EXTRA_PROFILE_BITMAP));
            else imageProfileImage.setImageResource(R.drawable.ic__profile__default__white__56dp);
        }
    }

    public long getProfileId() {
        // -1 is returned when no id was set.
        return getArguments().getLong(EXTRA_PROFILE_ID, -1);
    }

    /**
     * Returns true only when the image decodes; a null URI or an IOException gives false, which
     * makes onActivityResult show the toast.
     */
    private boolean updateProfileBitmap(Uri imageUri) {
        if (imageUri == null) return false;

        try {
            final int size = getResources().getDimensionPixelSize(R.dimen.profile__image__display_size__150pct);
            // Scales within a square bound from the dimension resource, passing the rotation
            // Bitmaps reads from the same URI.
            final Bitmap bitmap = Bitmaps.scaleDown(getContext(), imageUri, size, size, Bitmaps.getRotation(getContext(), imageUri));
            imageProfileImage.setImageBitmap(bitmap);
            // Stored in the arguments so getProfileBitmap and the no-row fallback in
            // changeCursorData use the picked image.
            getArguments().putParcelable(EXTRA_PROFILE_BITMAP, bitmap);
            return true;
        } catch (IOException e) {
            Log.e("TODDLE_CCCAC522_118", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Shared listener that dispatches on the clicked view's id.
     */
    private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {

        @Override
        @SuppressWarnings("ConstantConditions")
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.view_group__image_picker:
                    try {
                        // ActivityNotFoundException is thrown when no installed app handles
                        // picking images, and it is caught to show a toast instead.
                        startActivityForResult(new Intent(Intent.ACTION_PICK).setType(CONTENT_TYPE_IMAGES), REQ_PICK_IMAGE);
                    } catch (ActivityNotFoundException e) {
                        ToastsService.toastShort(getContext(), R.string.text__unknown_error_try_again);
                    }
                    break;
            }
        }
    };
}// class ProfileDisplayNameEditorFragment
