/*
 * Base for fragments that show a RecyclerView together with a message view and a progress bar,
 * choosing which to show from the adapter's item count and the empty text. Subclasses can supply
 * their own layout with the same view ids and their own layout manager. They set their adapter
 * after the views exist, and an adapter data observer re-runs updateUI on each full change
 * notification. The layout manager is rebuilt when the screen orientation changes. The nested
 * BaseCursorAdapter backs an adapter with a Cursor, closes replaced cursors and can batch change
 * notifications.
 */
package app.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.R;

import bratania.android.fad7.utils.Views;

public abstract class RecyclerFragment extends GoogleSignInAccountBaseFragment {

    private View contentView;
    private RecyclerView recyclerView;
    private TextView textMessage;
    private ProgressBar progressBar;

    /**
     * Orientation last applied to the layout manager, compared in onConfigurationChanged.
     */
    private int screenOrientation;

    protected RecyclerView.LayoutManager newLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    protected void updateLayoutManager() {
        // Checks recyclerView because a configuration change can arrive while no view exists.
        if (recyclerView != null) recyclerView.setLayoutManager(newLayoutManager());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View content = inflater.inflate(getLayoutResourceId(), container, false);

        // Any layout from getLayoutResourceId must contain these ids.
        contentView = content.findViewById(R.id.fragment__recycler__content);
        recyclerView = Views.findViewById(content, R.id.fragment__recycler__recycler);
        textMessage = Views.findViewById(content, R.id.fragment__recycler__text__message);
        progressBar = Views.findViewById(content, R.id.fragment__recycler__progress_bar);

        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateLayoutManager();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a real change of orientation rebuilds the layout manager; other configuration
        // changes keep the current one.
        if (shouldUpdateLayoutManagerWhenScreenOrientationChanged() && screenOrientation != newConfig.orientation) {
            screenOrientation = newConfig.orientation;
            updateLayoutManager();
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        // Uses recyclerView directly, so this must be called after onCreateView; the observer
        // moves from the old adapter to the new one, so only the current adapter triggers
        // updateUI.
        final RecyclerView.Adapter<?> currentAdapter = recyclerView.getAdapter();
        if (currentAdapter != null) {
            currentAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);
        }

        if (adapter != null)
            adapter.registerAdapterDataObserver(mAdapterDataObserver);

        recyclerView.setAdapter(adapter);
        updateUI();
    }

    public void showProgressBar() {
        // Does nothing before the views exist.
        if (contentView == null || progressBar == null) return;
        contentView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        if (contentView == null || progressBar == null) return;
        progressBar.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    public void setEmptyText(int textId) {
        textMessage.setText(textId);
        updateUI();
    }

    public void setEmptyText(CharSequence text) {
        textMessage.setText(text);
        updateUI();
    }

    protected int getLayoutResourceId() {
        return R.layout.fragment__recycler;
    }

    protected boolean shouldUpdateLayoutManagerWhenScreenOrientationChanged() {
        return true;
    }

    protected void updateUI() {
        final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

        // No items and no text shows the progress bar, as while loading; no items with text shows
        // the message; any items show the list.
        if (adapter == null || adapter.getItemCount() == 0) {
            if (TextUtils.isEmpty(textMessage.getText())) {
                showProgressBar();
            } else {
                hideProgressBar();
                recyclerView.setVisibility(View.GONE);
                textMessage.setVisibility(View.VISIBLE);
            }
        } else {
            hideProgressBar();
            textMessage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only onChanged is overridden, so item-range notifications do not call updateUI, while
     * notifyDataSetChanged does.
     */
    private final RecyclerView.AdapterDataObserver mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            updateUI();
        }
    };

    //----------------------------------------------------------------------------------------------
    //
    // CLASS BaseCursorAdapter
    //
    //----------------------------------------------------------------------------------------------

    public static abstract class BaseCursorAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

        private final Context context;

        private Cursor cursor;

        /**
         * Use this to reduce changing data set notification.
         */
        private static final long MIN_PERIOD_DATA_SET_SMOOTH_UPDATE = 250;
        private static final int MSG_UPDATE_DATA_SET = 0;
        /**
         * A Handler built with no looper binds to the creating thread's looper, so the adapter
         * must be created on a thread that has one.
         */
        private final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_UPDATE_DATA_SET) notifyDataSetChanged();
            }// handleMessage()
        };// handler

        public BaseCursorAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // A null cursor counts as 0 items.
            return cursor == null ? 0 : cursor.getCount();
        }

        public Context getContext() {
            return context;
        }

        public synchronized void changeCursor(Cursor cursor) {
            // Only a different cursor closes the old one, so passing the same cursor again leaves
            // it open.
            if (this.cursor != null && this.cursor != cursor)
                this.cursor.close();
            this.cursor = cursor;

            notifyDataSetChanged();
        }

        /**
         * Override this method if you need more flexibility of accessing cursor.
         *
         * @return the cursor of the adapter
         */
        public Cursor getCursor() {
            return cursor;
        }

        public void smoothNotifyDataSetChanged() {
            // Calls are coalesced: with calls at 0, 100 and 200 ms, only the first schedules a
            // message and a single notifyDataSetChanged runs at 250 ms.
            if (!handler.hasMessages(MSG_UPDATE_DATA_SET)) {
                handler.sendEmptyMessageDelayed(MSG_UPDATE_DATA_SET, MIN_PERIOD_DATA_SET_SMOOTH_UPDATE);
            }
        }
    }// BaseCursorAdapter
}// class RecyclerFragment
