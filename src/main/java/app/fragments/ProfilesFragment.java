/*
 * Shows all profiles in a grid and lets the user switch to, configure or create one. A cursor
 * loader over the profile table feeds ProfilesAdapter, which adds a final "new profile" command
 * item after the rows. Tapping a profile stores its id in AppSettings and restarts the main
 * screen. The settings icon opens ProfileSettingsFragment in BackActivity with that profile's id,
 * while the command item and the toolbar action open it with no id. RecyclerFragment supplies the
 * list, message and progress handling.
 */
package app.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.R;
import app.activities.BackActivity;
import app.activities.MainActivity;
import app.providers.ProfileProvider;
import app.utils.AppSettings;

import bratania.android.fad7.utils.Views;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;

public class ProfilesFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String GOOGLE_ANALYTICS_LABEL = "Profiles";

    private Toolbar toolbar;
    private ProfilesAdapter profilesAdapter;

    /**
     * Fixed so that a re-created fragment reuses its retained loader through initLoader.
     */
    private final int idLoaderData = 0;

    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        // The column count comes from a resource, so it can differ per configuration;
        // RecyclerFragment builds a new layout manager when the orientation changes, so the new
        // count takes effect.
        return new GridLayoutManager(getContext(), getResources().getInteger(R.integer.fragment__profiles__columns));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = Views.findViewById(view, R.id.toolbar);
        toolbar.inflateMenu(R.menu.fragment__profiles__toolbar);
        toolbar.setOnMenuItemClickListener(toolbarOnMenuItemClickListener);

        // Set before the adapter exists, so updateUI shows this text instead of the progress bar;
        // once the adapter is set, its command item keeps the count at least 1 and the list is
        // shown.
        setEmptyText(R.string.text__no_profiles);

        profilesAdapter = new ProfilesAdapter(getContext());
        setAdapter(profilesAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading starts once the adapter exists, so onLoadFinished always has an adapter to pass
        // the cursor to.
        getLoaderManager().initLoader(idLoaderData, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == idLoaderData) {
            final Uri uri = SimpleContract.getContentUri(getContext(), ProfileProvider.class, ProfileProvider.Profiles.class);
            return new CursorLoader(getContext(), uri, null, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == idLoaderData) {
            // changeCursor refreshes the column indexes and closes the previous cursor before
            // notifying.
            profilesAdapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == idLoaderData) {
            profilesAdapter.changeCursor(null);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__profiles;
    }

    /**
     * Layout resource ids double as view types, so onCreateViewHolder can inflate the viewType it
     * receives directly.
     */
    private class ProfilesAdapter extends BaseCursorAdapter<RecyclerView.ViewHolder> {

        /**
         * Stable id of the command item; rows use their _id values, so this must differ from every
         * row id.
         */
        private final long cmdNewProfile = Long.MIN_VALUE;

        private final int filterColor;

        private int colId;
        private int colDisplayName;
        private int colDescription;
        private int colImageUri;

        public ProfilesAdapter(Context context) {
            super(context);

            // Primary theme colour used to tint the default profile icon and the settings icon,
            // with 0 as the fallback.
            filterColor = Ru.getAttrColor(context, R.attr.colorPrimary, 0);

            // Stable ids from getItemId let RecyclerView keep item identity across
            // notifyDataSetChanged.
            setHasStableIds(true);
        }

        /**
         * Adds the "New profile" command item after the profiles.
         *
         * @return {@inheritDoc}
         */
        @Override
        public int getItemCount() {
            // With a null cursor the base count is 0, so the command item is still shown on its
            // own.
            return super.getItemCount() + 1;
        }

        /**
         * Supports the "New profile" command item, which is the last item.
         *
         * @param position {@inheritDoc}
         * @return {@inheritDoc}
         */
        @Override
        public long getItemId(int position) {
            // With 3 rows the count is 4: position 3 is the command item and positions 0 to 2 read
            // _id from the cursor.
            if (position == getItemCount() - 1) return cmdNewProfile;
            getCursor().moveToPosition(position);
            return getCursor().getLong(colId);
        }

        @Override
        public int getItemViewType(int position) {
            return position == getItemCount() - 1 ? R.layout.fragment__profiles__list_item__cmd_new_profile : //
                    R.layout.fragment__profiles__list_item__profile;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            if (viewType == R.layout.fragment__profiles__list_item__cmd_new_profile) return new CommandViewHolder(view);
            if (viewType == R.layout.fragment__profiles__list_item__profile) return new ProfileViewHolder(view);
            // Not reached for either of the two types that getItemViewType returns.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ProfileViewHolder)
                bindProfileViewHolder(((ProfileViewHolder) holder), position);
            else if (holder instanceof CommandViewHolder) bindCommandViewHolder(((CommandViewHolder) holder), position);
        }

        @SuppressWarnings("ConstantConditions")
        protected void bindProfileViewHolder(ProfileViewHolder holder, int position) {
            // The cursor is shared by every bind, so it is moved to this position before each
            // read.
            getCursor().moveToPosition(position);
            final long profileId = getCursor().getLong(colId);
            final String displayName = getCursor().getString(colDisplayName);
            final String description = getCursor().getString(colDescription);
            final String imageUri = getCursor().getString(colImageUri);

            holder.textTitle.setText(displayName);
            holder.textDescription.setText(description);

            // A profile with no image gets the tinted default icon; images with the
            // android.resource scheme are tinted too, and any other image is shown untinted.
            if (TextUtils.isEmpty(imageUri)) {
                holder.imageImage.setImageResource(R.drawable.ic__profile__default__white__56dp);
                holder.imageImage.setColorFilter(filterColor);
            } else {
                final Uri uri = Uri.parse(imageUri);
                holder.imageImage.setImageURI(uri);
                if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
                    holder.imageImage.setColorFilter(filterColor);
                } else {
                    holder.imageImage.clearColorFilter();
                }
            }

            holder.imageSettings.setColorFilter(filterColor);

            // profileId is captured now, so later cursor moves cannot change which profile a tap
            // selects.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The id is saved before the main screen is restarted, and finishActivity then
                    // closes the current screen.
                    AppSettings.setProfileId(getContext(), profileId);
                    MainActivity.IntentBuilder //
                            .newLauncher(getContext()) //
                            .setShowFirstTimeGuide(false) //
                            .makeRestartTask() //
                            .start();
                    finishActivity();
                }
            });

            holder.imageSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Bundle fragmentArgs = new Bundle();
                    // Because of the short-circuit, the view count is incremented on every tap,
                    // while the last-ad time is read only once that count exceeds 2.
                    fragmentArgs.putLong(ProfileSettingsFragment.EXTRA_PROFILE_ID, profileId);
                    // An ad is shown from the third counted open onward, and only if at least
                    // INTERSTITIAL_ADS_MIN_PERIOD_SHOW_TIME (one minute) has passed since the last
                    // interstitial. For example, a count of 3 with the last ad 90 s ago gives true.
                    final boolean showAd =
                            AppSettings.incrementUserProfileViewCount(getContext()) > 2
                                    && System.currentTimeMillis() - AppSettings.getInterstitialAdLastShow(getContext())
                                            >= AppSettings.INTERSTITIAL_ADS_MIN_PERIOD_SHOW_TIME;
                    new BackActivity.IntentBuilder(getContext()) //
                            .setShowInterstitialAdAtStartup(showAd) //
                            .setFragment(ProfileSettingsFragment.class, fragmentArgs).start();
                }
            });
        }

        protected void bindCommandViewHolder(CommandViewHolder holder, int position) {
            // Sets the underline paint flag again on each bind of the command item.
            holder.textTitle.getPaint().setUnderlineText(true);

            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes no arguments, so ProfileSettingsFragment opens without a profile id.
                    new BackActivity.IntentBuilder(getContext()).setFragment(ProfileSettingsFragment.class).start();
                }
            });
        }

        @Override
        public synchronized void changeCursor(Cursor cursor) {
            // Indexes are resolved before super.changeCursor notifies, so rebinding uses the new
            // cursor's columns; with null the old indexes stay, but only the command item is bound
            // then.
            if (cursor != null) {
                colId = cursor.getColumnIndex("_id");
                colDisplayName = cursor.getColumnIndex("display_name");
                colDescription = cursor.getColumnIndex("description");
                colImageUri = cursor.getColumnIndex("image_uri");
            }
            super.changeCursor(cursor);
        }

        public class ProfileViewHolder extends RecyclerView.ViewHolder {

            public final ImageView imageImage;
            public final TextView textTitle, textDescription;
            public final ImageView imageSettings;

            public ProfileViewHolder(View itemView) {
                super(itemView);

                imageImage = Views.findViewById(itemView, R.id.image__image);
                textTitle = Views.findViewById(itemView, R.id.text__title);
                textDescription = Views.findViewById(itemView, R.id.text__description);
                imageSettings = Views.findViewById(itemView, R.id.image__settings);
            }
        }// class ProfileViewHolder

        public class CommandViewHolder extends RecyclerView.ViewHolder {

            public final TextView textTitle;

            public CommandViewHolder(View itemView) {
                super(itemView);

                textTitle = Views.findViewById(itemView, R.id.text__title);
            }
        }// class CommandViewHolder
    }// class ProfilesAdapter

    private final Toolbar.OnMenuItemClickListener toolbarOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Same action as the command item; other menu items return false and stay unhandled
            // here.
            switch (item.getItemId()) {
                case R.id.action__new_profile:
                    new BackActivity.IntentBuilder(getContext()).setFragment(ProfileSettingsFragment.class).start();
                    return true;
            }
            return false;
        }
    };
}// class ProfilesFragment
