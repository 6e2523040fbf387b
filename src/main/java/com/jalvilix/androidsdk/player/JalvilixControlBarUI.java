/*
 * A LinearLayout, horizontal by default, that builds its three children in the constructor in the
 * order play/pause, why-this-ad, mode label, and exposes them as public fields. Two setters keep
 * the shown state and the stored state together: setPlaying swaps between the system play and
 * pause icons, and setMode writes the enum's name into the label.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The control bar: play/pause button, "why this ad" button and the VOD/LIVE label.
 */
public class JalvilixControlBarUI extends LinearLayout {

    public enum Mode {VOD, LIVE}

    public final ImageButton playPauseButton;
    public final Button whyThisAdButton;
    public final TextView modeLabel;
    private Mode mode = Mode.VOD;
    private boolean playing;

    public JalvilixControlBarUI(Context context) {
        super(context);
        playPauseButton = new ImageButton(context);
        whyThisAdButton = new Button(context);
        whyThisAdButton.setText("Why this ad?");
        modeLabel = new TextView(context);
        addView(playPauseButton);
        addView(whyThisAdButton);
        addView(modeLabel);
        // Going through the setters gives the button its play icon and the label the text VOD from
        // the start.
        setPlaying(false);
        setMode(Mode.VOD);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        modeLabel.setText(mode.name());
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        // The icon shows the action a tap would take: pause while playing, play otherwise.
        playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    public boolean isPlaying() {
        return playing;
    }
}
