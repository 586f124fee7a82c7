/*
 * Follows the live stream through one lock-screen cycle: the receiver's play becomes a
 * StreamService command, and the player starts on stream_url and claims the session. The
 * notification's Stop then releases the player, and the session turns paused. The last checks read
 * the two analytics events and confirm that the notification now offers Play.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class StreamTest extends HostTest {

    @Test
    public void lockScreenPlayAndStopRunTheLiveStream() throws Exception {
        String url = app().getString(R.string.stream_url);
        media(url);

        broadcast(NotificationPlayerBroadcastReceiver.class, "BROADCAST_PLAYER_PLAY");
        assertEquals(".service.StreamService ACTION_PLAYER_PLAY", sent());
        ServiceController<StreamService> service = start(StreamService.class, "ACTION_PLAYER_PLAY");
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "mediaPlayer");
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app().getCurrentPlayer());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState());
        // While playing, the only session action offered is pause; after stop, play is the only
        // one.
        assertEquals(PlaybackStateCompat.ACTION_PAUSE, app().getmSession().getController().getPlaybackState().getActions());

        assertEquals("Stop", tapAction(service.get()));
        assertEquals(".service.StreamService ACTION_PLAYER_STOP", sent());
        run(service, "ACTION_PLAYER_STOP");
        // The state is END, not PAUSED, because the stream player is released on stop, unlike the
        // podcast player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playbackState());
        assertEquals(PlaybackStateCompat.ACTION_PLAY, app().getmSession().getController().getPlaybackState().getActions());
        assertEquals("streaming_player Bundle[{action=play, source=lock screen}]\n"
                + "streaming_player Bundle[{action=pause, source=lock screen}]", events());
        // The notification's action follows whether a player exists, so after release it offers
        // Play.
        assertEquals("Play", tapAction(service.get()));
    }
}
