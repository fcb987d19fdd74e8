// Part of the stand-in for the YouTube Android Player API: a player without video. Every video lasts
// DURATION_MILLIS; time runs with SystemClock.uptimeMillis() while playing, and at the end of a video the next one
// of the list starts, or playing stops after the last. The given TextView shows the video id, time and state.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

final class SimulatedPlayer implements YouTubePlayer {
    static final int DURATION_MILLIS = 60000;

    private ArrayList<String> ids = new ArrayList<>();
    private int index;
    private long position, updatedAt;
    private boolean playing, released;
    private TextView view;

    void setView(TextView view) {
        this.view = view;
        if (!released) show();
    }

    void save(Bundle out) {
        advance();
        out.putStringArrayList("ids", ids);
        out.putInt("index", index);
        out.putLong("position", position);
        out.putBoolean("playing", playing);
    }

    void restore(Bundle in) {
        ids = in.getStringArrayList("ids");
        index = in.getInt("index");
        position = in.getLong("position");
        playing = in.getBoolean("playing");
        updatedAt = SystemClock.uptimeMillis();
    }

    private void advance() {
        if (released) throw new IllegalStateException("This YouTubePlayer has been released");
        long now = SystemClock.uptimeMillis();
        if (playing) position += now - updatedAt;
        while (playing && position >= DURATION_MILLIS) {
            if (index < ids.size() - 1) {
                index++;
                position -= DURATION_MILLIS;
            } else {
                position = DURATION_MILLIS;
                playing = false;
            }
        }
        updatedAt = now;
        show();
    }

    private void show() {
        if (view == null) return;
        view.setText(ids.isEmpty() ? "" : ids.get(index) + " · " + position / 1000 + " s / " + DURATION_MILLIS / 1000
                + " s · " + (playing ? "playing" : "paused"));
    }

    @Override
    public void setPlayerStyle(PlayerStyle style) {
        advance();
    }

    @Override
    public void loadVideo(String videoId) {
        loadVideos(Collections.singletonList(videoId), 0, 0);
    }

    @Override
    public void loadVideos(List<String> videoIds) {
        loadVideos(videoIds, 0, 0);
    }

    @Override
    public void loadVideos(List<String> videoIds, int startIndex, int timeMillis) {
        advance();
        ids = new ArrayList<>(videoIds);
        index = startIndex;
        position = Math.max(0, Math.min(timeMillis, DURATION_MILLIS));
        playing = true;
        show();
    }

    @Override
    public void play() {
        advance();
        if (ids.isEmpty()) return;
        if (position >= DURATION_MILLIS) position = 0;
        playing = true;
        show();
    }

    @Override
    public void pause() {
        advance();
        playing = false;
        show();
    }

    @Override
    public boolean isPlaying() {
        advance();
        return playing;
    }

    @Override
    public boolean hasNext() {
        advance();
        return index < ids.size() - 1;
    }

    @Override
    public void next() {
        if (!hasNext()) throw new NoSuchElementException("No next video");
        index++;
        position = 0;
        playing = true;
        show();
    }

    @Override
    public boolean hasPrevious() {
        advance();
        return index > 0;
    }

    @Override
    public void previous() {
        if (!hasPrevious()) throw new NoSuchElementException("No previous video");
        index--;
        position = 0;
        playing = true;
        show();
    }

    @Override
    public int getDurationMillis() {
        advance();
        return ids.isEmpty() ? 0 : DURATION_MILLIS;
    }

    @Override
    public int getCurrentTimeMillis() {
        advance();
        return (int) position;
    }

    @Override
    public void seekToMillis(int millis) {
        advance();
        position = Math.max(0, Math.min(millis, getDurationMillis()));
        show();
    }

    @Override
    public void release() {
        released = true;
        playing = false;
    }
}
