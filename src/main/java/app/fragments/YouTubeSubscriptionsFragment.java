/*
 * Lists the signed-in account's subscribed channels from the video provider, sorted by display
 * name, and opens a channel's videos when a row is tapped. On large screens the videos go into a
 * side pane, and the chosen channel id is kept in the fragment arguments so its row stays
 * highlighted; otherwise this fragment is replaced and the change is added to the back stack.
 * Subscription sync starts on creation when the last update is stale, and again on
 * pull-to-refresh. The fragment binds to the YouTube service and listens for its events, so the
 * refresh spinner mirrors whether this account's synchronizer is running.
 */
package app.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.R;
import app.providers.VideoProvider;
import app.services.YouTubeServices;
import app.utils.AppSettings;

import bratania.android.fad7.utils.Views;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wake_lock_service.IWakeLockService;
import bratania.android.wake_lock_service.IWakeLockServiceEventListener;

import java.io.File;

/**
 * YouTube subscriptions.
 */
public class YouTubeSubscriptionsFragment extends RecyclerFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ServiceConnection {
    private static final String CLASSNAME = YouTubeSubscriptionsFragment.class.getName();

    /**
     * The key is prefixed with the class name to keep it apart from other keys in the shared
     * arguments bundle.
     */
    private static final String EXTRA_SELECTED_SUBSCRIBED_CHANNEL_ID =
            CLASSNAME + ".SELECTED_SUBSCRIBED_CHANNEL_ID";

    /**
     * This is the only loader this fragment starts; onCreateLoader returns null for any other id.
     */
    private final int idLoaderData = 0;

    private TabLayout tabLayout;
    private SwipeRefreshLayout swipeRefreshLayout;

    private SubscriptionAdapter subscriptionAdapter;

    /**
     * Set while bound; it is null before the connection and after a disconnect, which
     * updateSwipeRefreshLayout and onDestroy have to tolerate.
     */
    private IWakeLockService youTubeServices;
    /**
     * The service calls these through binder, off the UI thread, so they only schedule
     * updateSwipeRefreshLayout, which posts to the view.
     */
    private final IWakeLockServiceEventListener youTubeServicesEventListener
            = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(int newState) throws RemoteException {
            updateSwipeRefreshLayout();
        }

        @Override
        public void onMessage(Message msg) throws RemoteException {
            // Only the subscriptions synchronizer's state message refreshes the indicator; other
            // codes are ignored.
            if (msg.what == YouTubeServices.MSG_SUBSCRIPTIONS_SYNCHRONIZER_STATE_CHANGED)
                updateSwipeRefreshLayout();
        }
    };

    private final SwipeRefreshLayout.OnRefreshListener swipeRefreshLayoutOnRefreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Clears the gesture's spinner at once; it comes back only when the service
                    // reports the synchronizer running, so the indicator follows the service and
                    // not the gesture.
                    swipeRefreshLayout.setRefreshing(false);
                    YouTubeServices.IntentBuilder.newSubscriptionsSynchronizer(getContext(),
                            getGoogleSignInAccount().getEmail()).start();
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String email = getGoogleSignInAccount().getEmail();
        // Auto-sync only when this account's last update is stale, that is, at least
        // MIN_UPDATE_PERIOD (30 minutes) old.
        if (System.currentTimeMillis() - AppSettings.getLastSubscriptionsUpdated(getContext(), email) >= AppSettings.MIN_UPDATE_PERIOD)
            YouTubeServices.IntentBuilder.newSubscriptionsSynchronizer(getContext(), email).start();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__youtube_subscriptions;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        tabLayout = Views.findViewById(root, R.id.fragment__youtube_subscriptions__tab_layout);
        swipeRefreshLayout = Views.findViewById(root, R.id.fragment__youtube_subscriptions__swipe_refresh);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.text__no_subscriptions);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.subscriptions));

        swipeRefreshLayout.setOnRefreshListener(swipeRefreshLayoutOnRefreshListener);

        subscriptionAdapter = new SubscriptionAdapter(getContext(), getRecyclerView());
        setAdapter(subscriptionAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext().bindService(new Intent(getContext(), YouTubeServices.class), this, Context.BIND_AUTO_CREATE);
        getLoaderManager().initLoader(idLoaderData, null, this);
    }

    @Override
    public void onDestroy() {
        try {
            // Any failure here is logged rather than thrown, so super.onDestroy still runs.
            getContext().unbindService(this);
            // The service outlives this fragment, so it must not keep the listener.
            if (youTubeServices != null)
                youTubeServices.unregisterEventListener(youTubeServicesEventListener);
        } catch (Throwable t) {
            Log.e("TODDLE_CCCAC522_118", t.getMessage(), t);
        }
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every Channels row, sorted by display_name with NOCASE collation, so "apple" and
        // "Apple" sort together before "banana".
        if (id == idLoaderData)
            //@formatter:off
            return new CursorLoader(getContext(),
                    SimpleContract.getContentUri(getContext(), VideoProvider.class, VideoProvider.Channels.class),
                    null,
                    null,
                    null,
                    Strings.join("display_name", "COLLATE", "NOCASE"));
            //@formatter:on

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swapping the cursor into the adapter also refreshes the column indexes it caches.
        if (loader.getId() == idLoaderData)
            subscriptionAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == idLoaderData)
            subscriptionAdapter.changeCursor(null);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Registering here is what lets the listener receive state changes; a RemoteException is
        // only logged, so the spinner then follows only pulls.
        youTubeServices = IWakeLockService.Stub.asInterface(service);
        try {
            youTubeServices.registerEventListener(youTubeServicesEventListener);
        } catch (RemoteException e) {
            Log.e("TODDLE_CCCAC522_118", e.getMessage(), e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Dropping the reference makes onDestroy skip unregistering on a dead connection.
        youTubeServices = null;
    }

    private void setSelectedSubscribedChannelId(long id) {
        // The arguments bundle keeps the selection when the fragment is re-created.
        getArguments().putLong(EXTRA_SELECTED_SUBSCRIBED_CHANNEL_ID, id);
    }

    private long getSelectedSubscribedChannelId() {
        // A result of -1 means no channel has been chosen yet, which triggers the automatic first
        // selection in onBindViewHolder.
        return getArguments().getLong(EXTRA_SELECTED_SUBSCRIBED_CHANNEL_ID, -1);
    }

    private void updateSwipeRefreshLayout() {
        // Posting moves the work onto the view's UI thread. The key joins the synchronizer name
        // and the account email with a dot, so each account's sync state is read separately. Any
        // failure, including a call made before the service connects, is logged and leaves the
        // spinner as it was.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final boolean refreshing = youTubeServices
                            .getBooleanValue(Strings.joinWith('.', "SUBSCRIPTIONS_SYNCHRONIZER",
                                    getGoogleSignInAccount().getEmail()));
                    swipeRefreshLayout.setRefreshing(refreshing);
                } catch (Throwable t) {
                    Log.e("TODDLE_CCCAC522_118", t.getMessage(), t);
                }
            }
        });
    }

    private class SubscriptionAdapter extends BaseCursorAdapter<SubscriptionAdapter.ViewHolder> {
        private int colId;
        private int colDisplayName;
        private int colThumbnailFile;

        private final RecyclerView recyclerView;
        private final boolean largeScreen;

        public SubscriptionAdapter(Context context,
                                   RecyclerView containerView) {
            super(context);

            this.recyclerView = containerView;
            largeScreen = context.getResources().getBoolean(R.bool.large_screen);
        }

        @Override
        public synchronized void changeCursor(Cursor cursor) {
            // Column indexes are looked up once per cursor rather than once per row; with a null
            // cursor the old indexes stay, but no rows are bound.
            if (cursor != null) {
                colId = cursor.getColumnIndex("_id");
                colDisplayName = cursor.getColumnIndex("display_name");
                colThumbnailFile = cursor.getColumnIndex("thumbnail_file");
            }
            super.changeCursor(cursor);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment__youtube_subscriptions__list_item, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Moves the shared cursor to the row being bound; the reads below use the indexes
            // cached by changeCursor.
            getCursor().moveToPosition(position);

            final long id = getCursor().getLong(colId);
            final String title = getCursor().getString(colDisplayName);
            final String thumbnailFile = getCursor().getString(colThumbnailFile);

            holder.textTitle.setText(title);

            // Clears the image for rows without a thumbnail, so a recycled holder doesn't keep the
            // previous row's picture.
            if (TextUtils.isEmpty(thumbnailFile))
                holder.imageThumbnail.setImageBitmap(null);
            else holder.imageThumbnail.setImageURI(Uri.fromFile(new File(thumbnailFile)));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap builds a fresh videos fragment for this channel id and the same
                    // account.
                    final SubscriptionVideosFragment f = (SubscriptionVideosFragment) new SubscriptionVideosFragment()
                            .setPlaylistId(id)
                            .setPlaylistType(VideoProvider.Playlists.TYPE_YOUTUBE_ACCOUNT)
                            .setPlayPlaylistWhenTappedOnSingleVideo(true)
                            .setGoogleSignInAccount(getGoogleSignInAccount());
                    final FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    if (largeScreen) {
                        // Re-tapping the channel that is already selected adds nothing, so the
                        // empty transaction is skipped below.
                        if (getSelectedSubscribedChannelId() != id) {
                            setSelectedSubscribedChannelId(id);
                            transaction.replace(R.id.fragment__my_youtube__subscription_videos, f);

                            // Notify data set changed on our recycler view so we can immediately see the visual changes.
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        // getId() is this fragment's container, so the channel list is swapped
                        // out; Back, or the Subscriptions tab in the videos fragment, restores it.
                        transaction.replace(getId(), f).addToBackStack(null);
                    }

                    if (!transaction.isEmpty())
                        transaction.commit();
                }
            });

            // A background color of 0 is transparent, which leaves rows that aren't selected
            // unhighlighted.
            if (largeScreen) {
                final long currentSelectedChannelId = getSelectedSubscribedChannelId();
                holder.itemView.setBackgroundColor(id == currentSelectedChannelId
                        ? Ru.getAttrColor(getContext(), R.attr.listSelectedItemBackgroundColor, 0)
                        : 0);

                // With nothing selected yet, binding the first row simulates a tap so the side
                // pane shows the first channel; once stored, the id is no longer -1, and this
                // doesn't repeat.
                if (position == 0 && currentSelectedChannelId == -1)
                    holder.itemView.performClick();
            }
        }

        /**
         * Looks up the two child views once per inflated row, so binding doesn't search the view
         * hierarchy.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView imageThumbnail;
            public final TextView textTitle;

            public ViewHolder(View itemView) {
                super(itemView);
                imageThumbnail = Views.findViewById(itemView,
                        R.id.fragment__youtube_subscriptions__list_item__image__thumbnail);
                textTitle = Views.findViewById(itemView,
                        R.id.fragment__youtube_subscriptions__list_item__text__title);
            }
        }
    }
}
