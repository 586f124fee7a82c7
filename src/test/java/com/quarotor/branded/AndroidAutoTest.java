/*
 * Acts as an Android Auto client by calling the session's binder callback directly, and checks
 * which service command each request produces. connect builds AndroidAutoService and takes that
 * callback from the session held by BrandedApplication. children captures what onLoadChildren
 * sends through a SentResult. sent() and events() from HostTest read the started-service queue and
 * the analytics log.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.session.ISessionCallback;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.media.SentResult;

import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

/** The car reaches the service as a client: its calls arrive in the session's callback stub. */
public class AndroidAutoTest extends HostTest {

    private AndroidAutoService service;
    private ISessionCallback car;

    @Before
    public void connect() {
        service = Robolectric.buildService(AndroidAutoService.class).create().get();
        // The leading "car", 0, 0 arguments of each call below are the caller's package name, pid
        // and uid.
        car = ReflectionHelpers.getField(app().getmSession().getMediaSession(), "mCbStub");
    }

    private List<MediaItem> children(String parentId) {
        SentResult<List<MediaItem>> result = new SentResult<>();
        service.onLoadChildren(parentId, result);
        return result.sent;
    }

    private String titles(String parentId) {
        // Each item becomes mediaId:title, plus a trailing / when it is not playable, and the
        // items are joined by commas.
        return children(parentId).stream().map(item -> item.getMediaId() + ":" + item.getDescription().getTitle()
                + (item.isPlayable() ? "" : "/")).collect(Collectors.joining(","));
    }

    private static Intent mediaButton(int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void browsesLiveThenPlaylistsByTitleThenTheirPodcasts() {
        // With no playlists stored, the root lists only Listen Live, whose icon bitmap must be
        // set.
        assertEquals("listenLiveMediaId:Listen Live", titles("rootMediaId"));
        assertNotNull(children("rootMediaId").get(0).getDescription().getIconBitmap());

        // store() adds list/Mornings with podcast one/First; Afternoons is added after it yet
        // listed first, so the order is not insertion order.
        store();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(new PodcastPlaylist("later", "Afternoons"));
        realm.commitTransaction();
        // The Podcasts folder appears only once a playlist exists.
        assertEquals("listenLiveMediaId:Listen Live,podcastsMediaId:Podcasts/", titles("rootMediaId"));
        assertEquals("later:Afternoons/,list:Mornings/", titles("podcastsMediaId"));
        assertEquals("one:First", titles("list"));
        // An unknown parent yields an empty list, not null.
        assertEquals("", titles("unknown"));
    }

    @Test
    public void playsFromMediaId() throws Exception {
        store();
        // sent() drains the started-service queue, so each assertion sees only the command the
        // last call produced.
        car.onPlayFromMediaId("car", 0, 0, "listenLiveMediaId", null);
        assertEquals(".service.StreamService ACTION_PLAYER_PLAY", sent());
        car.onPlayFromMediaId("car", 0, 0, "one", null);
        // A podcast id also selects that podcast in BrandedApplication before PodcastService gets
        // the remote-play command.
        assertEquals(".service.PodcastService ACTION_PLAYER_PLAY_REMOTE", sent());
        assertEquals("First", app().getSelectedPodcast().getTitle());
        car.onPlayFromMediaId("car", 0, 0, "unknown", null);
        assertNull(sent());
    }

    @Test
    public void transportControlsReachTheCurrentPlayer() throws Exception {
        // Pause with nothing playing starts no service; play then defaults to the live stream.
        car.onPause("car", 0, 0);
        assertNull(sent());
        car.onPlay("car", 0, 0);
        assertEquals(".service.StreamService ACTION_PLAYER_PLAY", sent());
        // No event has been logged yet; source=android auto is checked only after car mode is set
        // below.
        assertEquals("", events());

        // Robolectric's UiModeManager shadow reports car mode from here on.
        shadowOf((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        app().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        app().setPodcastPlaying(true);
        car.onPause("car", 0, 0);
        // With podcasts current and playing, pause and stop both become PodcastService's stop
        // command, and play becomes its play command.
        assertEquals(".service.PodcastService ACTION_PLAYER_STOP", sent());
        car.onStop("car", 0, 0);
        assertEquals(".service.PodcastService ACTION_PLAYER_STOP", sent());
        car.onPlay("car", 0, 0);
        assertEquals(".service.PodcastService ACTION_PLAYER_PLAY", sent());
        assertTrue(events(), events().contains("source=android auto"));
    }

    @Test
    public void customActionsJumpThePodcast() throws Exception {
        car.onCustomAction("car", 0, 0, AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, null);
        assertEquals(".service.PodcastService ACTION_PLAYER_BACKWARD", sent());
        car.onCustomAction("car", 0, 0, AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        assertEquals(".service.PodcastService ACTION_PLAYER_FORWARD", sent());
    }

    @Test
    public void mediaButtonsTogglePlayPauseAndLeaveOtherKeys() throws Exception {
        // Exactly one manifest receiver answers ACTION_MEDIA_BUTTON.
        assertEquals(1, app().getPackageManager().queryBroadcastReceivers(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY), 0).size());
        app().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        app().setStreamPlaying(true);
        // PLAY_PAUSE follows the app's playing flag: it sends stop while the stream plays, and
        // play once the flag is cleared.
        car.onMediaButton("car", 0, 0, mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), 0, null);
        assertEquals(".service.StreamService ACTION_PLAYER_STOP", sent());
        app().setStreamPlaying(false);
        car.onMediaButton("car", 0, 0, mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), 0, null);
        assertEquals(".service.StreamService ACTION_PLAYER_PLAY", sent());

        MediaSessionCompat.Callback callback = ReflectionHelpers.getField(service, "mMediaSessionCallback");
        assertFalse(callback.onMediaButtonEvent(mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT)));
    }
}
