/*
 * Covers PodcastService on Robolectric: lock-screen taps becoming service commands, pause and
 * resume keeping the position, 30-second jumps, and the hand-off between the podcast and stream
 * players. Receivers and services only queue start intents. Each test therefore checks the queued
 * command with sent() and delivers it itself with start or run.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class PodcastTest extends HostTest {

    @Test
    public void lockScreenPausesAndResumesTheSelectedPodcast() throws Exception {
        store();
        // Without a selected URL the receiver drops taps, as
        // broadcastWithNoSelectedPodcastIsDropped checks.
        app().setSelectedPodcastURL(PODCAST_URL);

        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "BROADCAST_PLAYER_PLAY");
        assertEquals(".service.PodcastService ACTION_PLAYER_PLAY", sent());
        // PLAY with no player loaded falls through to loading the selected podcast.
        ServiceController<PodcastService> service = start(PodcastService.class, "ACTION_PLAYER_PLAY");
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "mediaPlayer");
        assertEquals(DataSource.toDataSource(PODCAST_URL), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals("First", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());
        // The player is moved to 20 s so the resume check can see the position kept across the
        // pause.
        player.seekTo(20_000);

        // While playing, the notification's one action is Stop.
        assertEquals("Stop", tapAction(service.get()));
        assertEquals(".service.PodcastService ACTION_PLAYER_STOP", sent());
        run(service, "ACTION_PLAYER_STOP");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playbackState());

        assertEquals("Play", tapAction(service.get()));
        run(service, "ACTION_PLAYER_PLAY");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // It is the same player, still at 20 000 ms: PLAY resumed it rather than reloading the
        // podcast.
        assertEquals(20_000, player.getCurrentPosition());
        // The Stop tap logged a podcast pause and then a lock-screen podcast_player audio_pause,
        // in that order.
        assertTrue(events(), events().contains("podcast Bundle[{action=pause, podcast_title=First}]\n"
                + "podcast_player Bundle[{action=audio_pause, podcast_title=First, source=lock screen}]"));
    }

    @Test
    public void broadcastWithNoSelectedPodcastIsDropped() {
        store();
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "BROADCAST_PLAYER_PLAY");
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "BROADCAST_PLAYER_STOP");
        // Neither tap starts a service or logs an event while no podcast URL is selected, even
        // though podcasts are stored.
        assertNull(sent());
        assertEquals("", events());
    }

    @Test
    public void jumpsMoveThirtySeconds() {
        store();
        app().setSelectedPodcastURL(PODCAST_URL);
        ServiceController<PodcastService> service = start(PodcastService.class, "ACTION_PLAYER_PLAY_REMOTE");
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "mediaPlayer");
        // From 45 000 ms, back gives 45 000 - 30 000 = 15 000, and forward returns to 45 000.
        player.seekTo(45_000);
        idle();

        run(service, "ACTION_PLAYER_BACKWARD");
        assertEquals(15_000, player.getCurrentPosition());
        run(service, "ACTION_PLAYER_FORWARD");
        assertEquals(45_000, player.getCurrentPosition());
    }

    @Test
    public void startingOnePlayerStopsTheOther() {
        store();
        app().setSelectedPodcastURL(PODCAST_URL);
        media(app().getString(R.string.stream_url));
        ServiceController<PodcastService> podcast = start(PodcastService.class, "ACTION_PLAYER_PLAY_REMOTE");

        // Starting the stream queues a stop for the playing podcast; running that stop pauses the
        // podcast but leaves the session playing for LISTENLIVE.
        ServiceController<StreamService> stream = start(StreamService.class, "ACTION_PLAYER_PLAY");
        assertEquals(".service.PodcastService ACTION_PLAYER_STOP", sent());
        run(podcast, "ACTION_PLAYER_STOP");
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app().getCurrentPlayer());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState());

        // In the reverse case, PODCASTS is already current when the stream's stop runs, so the
        // session stays playing.
        run(podcast, "ACTION_PLAYER_PLAY");
        assertEquals(".service.StreamService ACTION_PLAYER_STOP", sent());
        run(stream, "ACTION_PLAYER_STOP");
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app().getCurrentPlayer());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState());
    }
}
