// Stand-in for the video view library's EMVideoView, a renderer that can't be had here: an android.widget.VideoView
// plays, with a play/pause button and a loading bar for controls. The shrunk member names are the ones the app calls.
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.devbrackets.android.exomedia.listener.VideoControlsButtonListener;

public class EMVideoView extends FrameLayout {
    private final VideoView videoView;
    private final Button playPauseButton;
    private final ProgressBar loadingView;
    private VideoControlsButtonListener controlsCallback;
    private final Runnable hideControls = new Runnable() {
        public void run() {
            setControlsVisibility(View.GONE);
        }
    };

    public EMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        playPauseButton = new Button(context);
        playPauseButton.setId(R.id.exomedia_controls_play_pause_btn);
        playPauseButton.setText("播放/暂停");
        // The button toggles playback directly and never calls the listener's onPlayPauseClicked.
        // The library's controls ask the listener first and toggle only when it returns false.
        playPauseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (Ii()) {
                    I1();
                } else {
                    Il();
                }
            }
        });
        addView(playPauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        loadingView = new ProgressBar(context);
        loadingView.setId(R.id.exomedia_controls_video_loading);
        loadingView.setVisibility(View.GONE);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setVideoURI(Uri uri) {
        videoView.setVideoURI(uri);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        videoView.setOnPreparedListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        videoView.setOnErrorListener(listener);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        videoView.setOnCompletionListener(listener);
    }

    public long getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public long getDuration() {
        return videoView.getDuration();
    }

    public void setVideoViewControlsCallback(VideoControlsButtonListener callback) {
        controlsCallback = callback;
    }

    public void showControlsDelayed(int delayMillis) {
        setControlsVisibility(View.VISIBLE);
        removeCallbacks(hideControls);
        postDelayed(hideControls, delayMillis);
    }

    private void setControlsVisibility(int visibility) {
        playPauseButton.setVisibility(visibility);
        if (controlsCallback != null) {
            controlsCallback.onVisibilityChanged(visibility);
        }
    }

    /** Stops the playback. */
    public void II() {
        videoView.stopPlayback();
    }

    /** Pauses. */
    public void I1() {
        videoView.pause();
    }

    /** Seeks, then shows the controls in place of the loading bar. */
    public void I(int millis) {
        videoView.seekTo(millis);
        loadingView.setVisibility(View.GONE);
        showControlsDelayed(3000);
    }

    /** Whether the video is playing. */
    public boolean Ii() {
        return videoView.isPlaying();
    }

    /** Starts the playback. */
    public void Il() {
        videoView.start();
    }
}
