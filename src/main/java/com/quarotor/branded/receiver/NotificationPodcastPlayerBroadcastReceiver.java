/*
 * Turns the lock-screen podcast notification's stop and play broadcasts into stop and play
 * commands for PodcastService, and logs two analytics events for each. Both commands depend on the
 * application reporting a selected podcast. With no selection the broadcast is ignored: no service
 * is started and nothing is logged.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null
                || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.nin929.BROADCAST_PLAYER_STOP")) {
            // The selection is read from the application object, not from the intent, so this
            // receiver acts on whichever podcast is selected when the button is tapped.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent stopPlayerIntent = new Intent(context, PodcastService.class);
                stopPlayerIntent.setAction("com.quarotor.nin929.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, stopPlayerIntent);
                
                // Two events per tap: a generic podcast event with no extra value (null third
                // argument), then a player event whose source is "lock screen". Both use the same
                // selected podcast.
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        } else if (intent.getAction().equals("com.quarotor.nin929.BROADCAST_PLAYER_PLAY")) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent playPlayerIntent = new Intent(context, PodcastService.class);
                playPlayerIntent.setAction("com.quarotor.nin929.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playPlayerIntent);

                Analytics.getInstance(context).trackFirebasePodcastEvent("play",BrandedApplication.getContext().getSelectedPodcast(), null, context);
                // The play branch mirrors the stop branch, logging AUDIO_PLAYBACK where stop logs
                // AUDIO_PAUSE.
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
