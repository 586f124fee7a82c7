/*
 * Plays and releases the live stream on play and stop start intents, keeping BrandedApplication's
 * stream flag, current player and the media session in step. Play first sends a stop to
 * PodcastService if a podcast is playing, creates a player only when none exists, and claims the
 * session; stop releases the player. Every command ends by refreshing the foreground notification,
 * whose playing flag is whether a player exists.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.media.MediaPlayer;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Plays and stops the live stream at stream_url.
 */
public class StreamService extends AndroidAutoService {

    private static final int NOTIFICATION_ID = 1;

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication app = BrandedApplication.getContext();
        String action = intent.getAction();

        if ("com.quarotor.nin929.ACTION_PLAYER_PLAY".equals(action)) {
            // One player at a time: a playing podcast is paused first.
            if (app.isPodcastPlaying()) {
                Intent stopPodcastIntent = new Intent(this, PodcastService.class);
                stopPodcastIntent.setAction("com.quarotor.nin929.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(this, stopPodcastIntent);
            }

            if (mediaPlayer == null) {
                // If startMediaPlayer returns null, nothing is marked playing and the next play
                // tries again.
                mediaPlayer = startMediaPlayer(getString(R.string.stream_url));
            }
            if (mediaPlayer != null) {
                app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
                app.setStreamPlaying(true);
                toggleMediaPlaybackState(true);
            }
        } else if ("com.quarotor.nin929.ACTION_PLAYER_STOP".equals(action)) {
            // A live stream is not paused: it is released, and rejoined live on the next play.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            app.setStreamPlaying(false);
            // The session is left alone when podcasts took over, so stopping the stream for a
            // podcast keeps the session playing.
            if (app.getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE) {
                toggleMediaPlaybackState(false);
            }
        }

        startPlayerForeground(NOTIFICATION_ID, "Listen Live", mediaPlayer != null, NotificationPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }
}
