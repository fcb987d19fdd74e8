// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayer (the members the
// app calls); YouTubePlayerSupportFragment provides a simulated one.
package com.google.android.youtube.player;

import java.util.List;

public interface YouTubePlayer {
    enum PlayerStyle {
        CHROMELESS
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    void setPlayerStyle(PlayerStyle style);

    void loadVideo(String videoId);

    void loadVideos(List<String> videoIds);

    void loadVideos(List<String> videoIds, int startIndex, int timeMillis);

    void play();

    void pause();

    boolean isPlaying();

    boolean hasNext();

    void next();

    boolean hasPrevious();

    void previous();

    int getDurationMillis();

    int getCurrentTimeMillis();

    void seekToMillis(int millis);

    void release();
}
