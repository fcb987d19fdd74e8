/*
 * Checks that the video player screen and its media control stay linked. The player fragment shows
 * its state as text: id, position, length, and playing or paused. The play/pause button and the
 * timeline seek bar change that state. The second test recreates the activity and checks that the
 * control still drives the rebuilt player.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class YouTubeVideoPlayerActivityTest {

    @Test
    public void playsVideoAndMediaPlayerControlDrivesPlayer() {
        final YouTubeVideoPlayerActivity activity = Robolectric.buildActivity(YouTubeVideoPlayerActivity.class,
                YouTubeVideoPlayerActivity.IntentBuilder.newVideoPlayer(RuntimeEnvironment.getApplication(), "vid123")
                        .getIntent()).setup().get();
        // Idling runs posted work, so the player has started and its text reads playing at 0 s of
        // 60 s.
        shadowOf(Looper.getMainLooper()).idle();
        final TextView screen = (TextView) ((ViewGroup) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7_f5f48ccd__fragment).getView()).getChildAt(0);
        assertEquals("vid123 · 0 s / 60 s · playing", screen.getText().toString());

        activity.findViewById(R.id.widget__media_player_control__image__play_pause).performClick();
        assertEquals("vid123 · 0 s / 60 s · paused", screen.getText().toString());
        // The second click resumes playback, so the seek below starts from a playing state and the
        // text must still say playing.
        activity.findViewById(R.id.widget__media_player_control__image__play_pause).performClick();

        // A user step on the timeline (max 60 s, step 1/20) seeks the player to 3 s.
        final SeekBar timeline = activity.findViewById(R.id.widget__media_player_control__seek_bar__timeline);
        // A key press is used because the SeekBar reports a key step as a change made by the user,
        // which a plain setProgress call is not.
        timeline.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("vid123 · 3 s / 60 s · playing", screen.getText().toString());
    }

    @Test
    public void aRecreatedPlayerIsDrivenByItsControl() {
        final ActivityController<YouTubeVideoPlayerActivity> controller = Robolectric.buildActivity(
                YouTubeVideoPlayerActivity.class, YouTubeVideoPlayerActivity.IntentBuilder.newVideoPlayer(
                        RuntimeEnvironment.getApplication(), "vid123").getIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity from its saved state, and the idle after it
        // lets the new fragment and control attach before the click.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        final YouTubeVideoPlayerActivity activity = controller.get();
        final TextView screen = (TextView) ((ViewGroup) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7_f5f48ccd__fragment).getView()).getChildAt(0);
        activity.findViewById(R.id.widget__media_player_control__image__play_pause).performClick();
        // One click shows paused at 0 s, so the control acts on the restored player rather than on
        // the one that was destroyed.
        assertEquals("vid123 · 0 s / 60 s · paused", screen.getText().toString());
    }
}
