/*
 * Shows the user's playlists, leaving out both predefined types, as a checklist for adding one
 * video. A cursor loader feeds the adapter; every tick is kept in a map of playlist id to true
 * that is saved to this fragment's settings on each change, so the choice survives recreation and
 * is read back when the view is built. The static commitChanges later reads the same settings,
 * starts one playlist-item creation per ticked playlist for the given video, and clears them. The
 * positive button is enabled only while at least one playlist is listed.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.R;
import app.providers.VideoProvider;
import app.services.YouTubeServices;

import bratania.android.fad7.utils.Views;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;

import java.util.HashMap;

public class PlaylistItemCreatorFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Settings key under which the tick map is stored as a Serializable.
     */
    private static final String SETTINGS_KEY_MAP_CHECKED_IDS = "KEY_MAP_CHECKED_IDS";

    private static final String CLASSNAME = PlaylistItemCreatorFragment.class.getName();

    public static final String EXTRA_VIDEO_YOUTUBE_ID = CLASSNAME + ".VIDEO_YOUTUBE_ID";

    /**
     * Loader id; the loader callbacks act only on this id and return null or ignore any other.
     */
    private final int idLoaderPlaylists = 0;

    private RecyclerView recyclerView;

    private View textNoPlaylists;

    private PlaylistAdapter playlistAdapter;

    /**
     * Returns the same id that commitChanges passes to getSettings, so both read one settings
     * store.
     */
    @Override
    protected Object getSettingsId() {
        return CLASSNAME;
    }

    /**
     * Synchronized on the class, so concurrent calls run one at a time. It returns quietly when no
     * settings exist. Example: a map {3=true, 7=true} starts two creators, one for playlist 3 and
     * one for playlist 7, each with the given video id.
     */
    public static synchronized void commitChanges(Activity activity, String videoYouTubeId) {
        final Bundle settings = getSettings(activity, CLASSNAME);
        if (settings == null)
            return;

        final HashMap<Long, Boolean> mapCheckedIds = (HashMap<Long, Boolean>)
                settings.getSerializable(SETTINGS_KEY_MAP_CHECKED_IDS);
        if (mapCheckedIds != null)
            for (long id : mapCheckedIds.keySet())
                if (Boolean.TRUE.equals(mapCheckedIds.get(id)))
                    YouTubeServices.IntentBuilder.newPlaylistItemCreator(activity, id, videoYouTubeId)
                            .start();
        // Cleared after the creators are started, so the same ticks are not applied again.
        settings.clear();
    }

    public <T extends PlaylistItemCreatorFragment> T setVideoYouTubeId(String youTubeId) {
        getArguments().putString(EXTRA_VIDEO_YOUTUBE_ID, youTubeId);
        return (T) this;
    }

    public String getVideoYouTubeId() {
        return getArguments().getString(EXTRA_VIDEO_YOUTUBE_ID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.text__add_to_playlists);
        setPositiveButton(R.string.save, false, null);
        setNegativeButton(R.string.text__create_new_playlist);
        setNeutralButton(android.R.string.cancel);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (recyclerView != null)
            return null;

        final View retval = inflater.inflate(R.layout.fragment__playlist_item_creator, container, false);

        recyclerView = Views.findViewById(retval, R.id.recycler);
        textNoPlaylists = retval.findViewById(R.id.text__no_playlists);

        return retval;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The restored map is null when nothing has been saved yet; the adapter then starts with
        // an empty map.
        playlistAdapter = new PlaylistAdapter(
                getContext(),
                (HashMap<Long, Boolean>)
                        getSettings().getSerializable(SETTINGS_KEY_MAP_CHECKED_IDS));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(playlistAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this id and hands back its last cursor instead
        // of creating a new one.
        getLoaderManager().initLoader(idLoaderPlaylists, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection drops rows whose type is either predefined kind; there is no projection,
        // sort or selection args, so all columns come back in the provider's default order.
        if (id == idLoaderPlaylists)
            return new CursorLoader(
                    getContext(),
                    SimpleContract.getContentUri(getContext(), VideoProvider.class,
                            VideoProvider.Playlists.class),
                    null,
                    Strings.join("type", "NOT", "IN",
                            '(', VideoProvider.Playlists.TYPE_PREDEFINED, ',',
                            VideoProvider.Playlists.TYPE_PREDEFINED_PRO, ')'),
                    null,
                    null);
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int id = loader.getId();
        if (id == idLoaderPlaylists) {
            playlistAdapter.changeCursor(data);

            // An empty result hides the list and shows the no-playlists text instead.
            if (playlistAdapter.getItemCount() > 0) {
                textNoPlaylists.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.GONE);
                textNoPlaylists.setVisibility(View.VISIBLE);
            }

            // The button is null while the dialog has none, so it is checked before use.
            final Button button = getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null)
                button.setEnabled(playlistAdapter.getItemCount() > 0);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int id = loader.getId();
        // A reset passes null, which clears the tick map in changeCursor.
        if (id == idLoaderPlaylists)
            playlistAdapter.changeCursor(null);
    }

    //
    // INNER CLASSES
    //

    private class PlaylistAdapter extends
            RecyclerFragment.BaseCursorAdapter<PlaylistAdapter.ViewHolder> {

        /**
         * This very instance is what gets stored in the settings on each toggle, so the adapter
         * and the saved state hold the same entries.
         */
        private final HashMap<Long, Boolean> mapCheckedIds;

        private int colId;

        private int colDisplayName;

        private int colType;

        public PlaylistAdapter(Context context, HashMap<Long, Boolean> mapCheckedIds) {
            super(context);
            this.mapCheckedIds = mapCheckedIds == null ? new HashMap<Long, Boolean>() : mapCheckedIds;
        }

        @Override
        public synchronized void changeCursor(Cursor cursor) {
            // Only a reset clears the ticks; a reloaded cursor keeps those restored or made.
            if (cursor == null)
                mapCheckedIds.clear();
            if (cursor != null) {
                // Column indexes are looked up again for each new cursor, because another cursor
                // may order its columns differently.
                colId = cursor.getColumnIndex("_id");
                colDisplayName = cursor.getColumnIndex("display_name");
                colType = cursor.getColumnIndex("type");
            }
            super.changeCursor(cursor);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.fragment__playlist_item_creator__list_item,
                                    parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The cursor is moved to the row first, since the reads below use its current
            // position.
            getCursor().moveToPosition(position);

            final long playlistId = getCursor().getLong(colId);
            final String displayName = getCursor().getString(colDisplayName);

            holder.textTitle.setText(displayName);
            // The old listener is removed before setChecked; otherwise, on a recycled holder,
            // showing this row's state would fire the previous row's listener and change that
            // row's map entry.
            holder.check.setOnCheckedChangeListener(null);
            holder.check.setChecked(Boolean.TRUE.equals(mapCheckedIds.get(playlistId)));
            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only ticked ids are kept; unticking removes the id, so the map never holds
                    // false values from this path.
                    if (isChecked)
                        mapCheckedIds.put(playlistId, isChecked);
                    else
                        mapCheckedIds.remove(playlistId);

                    // The whole map is saved on every toggle, so commitChanges sees the latest
                    // choice even if the fragment is gone.
                    final Bundle settings = getSettings();
                    settings.putSerializable(SETTINGS_KEY_MAP_CHECKED_IDS, mapCheckedIds);
                    saveSettings(settings);
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row toggles the check box, which runs the listener
                    // above.
                    holder.check.toggle();
                }
            });
        }

        //
        // INNER CLASSES
        //

        public class ViewHolder extends RecyclerView.ViewHolder {

            public final TextView textTitle;

            public final CompoundButton check;

            public ViewHolder(View itemView) {
                super(itemView);
                textTitle = Views.findViewById(itemView,
                        R.id.fragment__playlist_item_creator__list_item__text__title);
                check = Views.findViewById(itemView,
                        R.id.fragment__playlist_item_creator__list_item__check);
            }
        }
    }

}
