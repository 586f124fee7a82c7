package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class StreamTest extends HostTest {

    @Test
    public void lockScreenPlayAndStopRunTheLiveStream() throws Exception {
        String url = app().getString(R.string.stream_url);
        media(url);

        app().sendBroadcast(new Intent("com.quarotor.nin929.BROADCAST_PLAYER_PLAY").setClass(app(), NotificationPlayerBroadcastReceiver.class));
        idle();
        Intent play = startedService();
        assertEquals(StreamService.class.getName(), play.getComponent().getClassName());
        assertEquals("com.quarotor.nin929.ACTION_PLAYER_PLAY", play.getAction());

        ServiceController<StreamService> service = Robolectric.buildService(StreamService.class, play).create().startCommand(0, 1);
        idle();
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertTrue(app().isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app().getCurrentPlayer());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState());

        assertEquals("Stop", tapAction(service.get()).title);
        Intent stop = startedService();
        assertEquals("com.quarotor.nin929.ACTION_PLAYER_STOP", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(app().isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playbackState());
        assertEquals("Play", shadowOf(service.get()).getLastForegroundNotification().actions[0].title);

        String events = events();
        assertTrue(events, events.contains("action=play") && events.contains("action=pause"));
        assertTrue(events, events.contains("source=lock screen"));
    }
}
