// Stand-in for the video view library's controls listener: the callbacks that VideoPlayerActivity overrides.
package com.devbrackets.android.exomedia.listener;

public interface VideoControlsButtonListener {
    boolean onPlayPauseClicked();

    boolean onPreviousClicked();

    boolean onNextClicked();

    boolean onRewindClicked();

    boolean onFastForwardClicked();

    boolean onRepeatModeChanged(int repeatMode);

    boolean onShuffleModeEnabledChanged(boolean enabled);

    boolean onVisibilityChanged(int visibility);
}
