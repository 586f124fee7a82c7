/*
 * Builds a Bundle of parameters for each event and logs it through FirebaseAnalytics under one of
 * three event names: streaming_player, podcast or podcast_player. Callers share the single
 * instance from getInstance, which does not use its Context argument. Each tracking method passes
 * its own Context to FirebaseAnalytics.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

public class Analytics {

    public enum PodcastPlayerEvent {
        AUDIO_PLAYBACK,
        AUDIO_PAUSE
    }

    private static final Analytics instance = new Analytics();

    public static Analytics getInstance(Context context) {
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, PodcastPlaylist playlist, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        // podcast is dereferenced, so it must not be null; playlist may be null, and then
        // playlist_title is omitted.
        params.putString("podcast_title", podcast.getTitle());
        if (playlist != null) {
            params.putString("playlist_title", playlist.getTitle());
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = new Bundle();
        // The enum name is lower-cased, so AUDIO_PAUSE is logged as audio_pause.
        params.putString("action", event.name().toLowerCase());
        params.putString("source", source);
        params.putString("podcast_title", podcast.getTitle());
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", params);
    }
}
