package com.mividex.esqrscanner;

import android.app.Activity;
import android.media.MediaPlayer;

/**
 * Rewinds the beep when it has played, so that the next decode plays it again.
 */
final class BeepCompletionListener implements MediaPlayer.OnCompletionListener {

    BeepCompletionListener(Activity activity) {
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.seekTo(0);
    }
}
