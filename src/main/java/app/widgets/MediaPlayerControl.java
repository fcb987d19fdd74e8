/*
 * Builds a media control bar by inflating a layout into itself and wiring its views to one
 * optional EventListener. The layout is the default one or the one named by the mpc_layout
 * attribute. Three button images, a seek bar and two time labels are looked up by fixed IDs.
 * Clicks and user drags go to the listener, and the setters let the owner push duration, position,
 * visibility and the play/pause icon back into the views. Times are milliseconds throughout, and
 * every setter returns this so that calls can be chained.
 */
package app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.R;

import bratania.android.fad7.utils.Views;

/**
 * Simple widget to control playing, pause media.
 */
public class MediaPlayerControl extends RelativeLayout {

    public interface EventListener {
        void onSkipPreviousClick(MediaPlayerControl mediaControl);

        void onPlayPauseClick(MediaPlayerControl mediaControl);

        void onSkipNextClick(MediaPlayerControl mediaControl);

        void onTimelineClick(MediaPlayerControl mediaControl, int millis);
    }

    private EventListener eventListener;

    private ImageView imageSkipPrevious;

    private ImageView imagePlayPause;

    private ImageView imageSkipNext;

    private SeekBar seekBarTimeline;

    private TextView textCurrentTime, textDuration;

    /**
     * One listener serves all three buttons and picks the callback by view ID. Clicks are dropped
     * when no EventListener is set.
     */
    private final OnClickListener commandViewsOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            EventListener eventListener = getEventListener();
            if (eventListener == null) return;

            switch (v.getId()) {
                case R.id.widget__media_player_control__image__skip_previous:
                    eventListener.onSkipPreviousClick(MediaPlayerControl.this);
                    break;

                case R.id.widget__media_player_control__image__play_pause:
                    eventListener.onPlayPauseClick(MediaPlayerControl.this);
                    break;

                case R.id.widget__media_player_control__image__skip_next:
                    eventListener.onSkipNextClick(MediaPlayerControl.this);
                    break;
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekBarTimelineOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label updates on every progress change, including ones made by setTimeline. Only
            // user changes reach the listener, so positions set by the program never come back as
            // seek requests. For example, progress 75000 becomes 75 seconds, which is shown as
            // "01:15".
            textCurrentTime.setText(DateUtils.formatElapsedTime((long) progress / 1000));
            if (fromUser) {
                EventListener eventListener = getEventListener();
                if (eventListener != null)
                    eventListener.onTimelineClick(MediaPlayerControl.this, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    public MediaPlayerControl(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public MediaPlayerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public MediaPlayerControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaPlayerControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int layoutRes = R.layout.widget__media_player_control;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MediaPlayerControl,
                    defStyleAttr, defStyleRes);

            /* Custom layout. */
            layoutRes = a.getResourceId(R.styleable.MediaPlayerControl_mpc_layout, R.layout.widget__media_player_control);

            a.recycle();
        }

        // Passing this as the root attaches the inflated views as children, which has to happen
        // before the lookups below.
        inflate(context, layoutRes, this);

        imageSkipPrevious = Views.findViewById(this, R.id.widget__media_player_control__image__skip_previous);
        imagePlayPause = Views.findViewById(this, R.id.widget__media_player_control__image__play_pause);
        imageSkipNext = Views.findViewById(this, R.id.widget__media_player_control__image__skip_next);
        seekBarTimeline = Views.findViewById(this, R.id.widget__media_player_control__seek_bar__timeline);
        textCurrentTime = Views.findViewById(this, R.id.widget__media_player_control__text__current_time);
        textDuration = Views.findViewById(this, R.id.widget__media_player_control__text__duration);

        for (View v : new View[]{imageSkipPrevious, imagePlayPause, imageSkipNext}) {
            v.setOnClickListener(commandViewsOnClickListener);
        }

        seekBarTimeline.setOnSeekBarChangeListener(seekBarTimelineOnSeekBarChangeListener);
    }

    /**
     * Sets {@link EventListener}.
     *
     * @param listener if this param is {@code null}, current {@link EventListener} will be reset to {@code null}.
     * @return this instance.
     */
    public MediaPlayerControl setEventListener(EventListener listener) {
        this.eventListener = listener;
        return this;
    }

    /**
     * Both internal listeners read the listener through this getter at event time, so a
     * replacement takes effect on the next event.
     */
    protected EventListener getEventListener() {
        return eventListener;
    }

    /**
     * Negative durations are ignored. The seek bar max is the duration cast to int, and the label
     * shows whole seconds: 185000 ms is 185 s, shown as "03:05". Set the duration before calling
     * setTimeline, because setTimeline rejects positions above the current max.
     */
    public MediaPlayerControl setDuration(long duration) {
        if (duration >= 0) {
            seekBarTimeline.setMax((int) duration);
            textDuration.setText(DateUtils.formatElapsedTime(duration / 1000));
        }
        return this;
    }

    public MediaPlayerControl setTimeline(int millis) {
        // Out-of-range positions are ignored, not clamped. With max 185000, a call with 200000
        // leaves the bar unchanged.
        if (millis >= 0 && millis <= seekBarTimeline.getMax())
            seekBarTimeline.setProgress(millis);
        return this;
    }

    public MediaPlayerControl setTimelineVisible(boolean visible) {
        // GONE takes the hidden views out of the layout entirely, so they leave no empty space.
        for (View v : new View[]{textCurrentTime, textDuration, seekBarTimeline})
            v.setVisibility(visible ? VISIBLE : GONE);
        return this;
    }

    public MediaPlayerControl setSkippingVisible(boolean visible) {
        for (View v : new View[]{imageSkipNext, imageSkipPrevious})
            v.setVisibility(visible ? VISIBLE : GONE);
        return this;
    }

    public MediaPlayerControl setSkippingNextEnabled(boolean enabled) {
        imageSkipNext.setEnabled(enabled);
        return this;
    }

    public MediaPlayerControl setSkippingPreviousEnabled(boolean enabled) {
        imageSkipPrevious.setEnabled(enabled);
        return this;
    }

    public MediaPlayerControl setPlayPauseVisible(boolean visible) {
        imagePlayPause.setVisibility(visible ? VISIBLE : GONE);
        return this;
    }

    /**
     * Only the icon changes, and the control keeps no play state. After onPlayPauseClick the owner
     * calls this method or setPlayPauseButtonPause to match the player.
     */
    public MediaPlayerControl setPlayPauseButtonPlay() {
        imagePlayPause.setImageResource(R.drawable.ic__action__media__play__light);
        return this;
    }

    public MediaPlayerControl setPlayPauseButtonPause() {
        imagePlayPause.setImageResource(R.drawable.ic__action__media__pause__light);
        return this;
    }
}
