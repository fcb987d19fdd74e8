// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayerSupportFragment: shows
// a plain black view with the simulated player's video id, time and state (see SimulatedPlayer). initialize() reports
// success posted once the fragment is added; wasRestored tells that the player came back from saved state.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private static final String STATE_PLAYER = YouTubePlayerSupportFragment.class.getName() + ".PLAYER";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SimulatedPlayer player = new SimulatedPlayer();
    private boolean restored;
    private YouTubePlayer.OnInitializedListener pendingListener;

    public YouTubePlayerSupportFragment() {
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (TextUtils.isEmpty(developerKey)) {
            handler.post(() -> listener.onInitializationFailure(this,
                    YouTubeInitializationResult.DEVELOPER_KEY_INVALID));
            return;
        }
        pendingListener = listener;
        if (isAdded()) deliverInitialization();
    }

    private void deliverInitialization() {
        final YouTubePlayer.OnInitializedListener listener = pendingListener;
        pendingListener = null;
        handler.post(() -> listener.onInitializationSuccess(this, player, restored));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle state = savedInstanceState == null ? null : savedInstanceState.getBundle(STATE_PLAYER);
        if (state != null) {
            player.restore(state);
            restored = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setBackgroundColor(Color.BLACK);
        TextView text = new TextView(inflater.getContext());
        text.setTextColor(Color.WHITE);
        frame.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        player.setView(text);
        return frame;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (pendingListener != null) deliverInitialization();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle state = new Bundle();
        player.save(state);
        outState.putBundle(STATE_PLAYER, state);
    }

    @Override
    public void onDestroyView() {
        player.setView(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        player.release();
        super.onDestroy();
    }
}
