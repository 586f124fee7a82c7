/*
 * Base for the Robolectric tests; every helper is static and acts on the one Application that
 * Robolectric creates. Tests seed data with store and media, deliver commands with start or run,
 * and read results back with sent, playbackState and events. Several helpers idle the main looper
 * so that queued broadcasts and service starts run before the test goes on.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.stream.Collectors;

/** What the tests share: the app as Robolectric hosts it, its commands, services and log. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    /**
     * Registered with the MediaPlayer shadow by store, so players load it without network access.
     */
    protected static final String PODCAST_URL = "http://127.0.0.1:8000/podcasts/first.mp3";

    protected static BrandedApplication app() {
        return (BrandedApplication) RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void media(String url) {
        // Robolectric's MediaPlayer needs each data source registered before use; this one lasts
        // 60 000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /** Stores a playlist with one podcast, as the app's data would be. */
    protected static void store() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(new PodcastPlaylist("list", "Mornings"));
        realm.copyToRealm(new Podcast("one", PODCAST_URL, "First", "list"));
        realm.commitTransaction();
        realm.close();
        media(PODCAST_URL);
    }

    protected static void broadcast(Class<?> receiver, String action) {
        app().sendBroadcast(new Intent("com.quarotor.nin929." + action).setClass(app(), receiver));
        idle();
    }

    protected static <T extends Service> ServiceController<T> start(Class<T> service, String action) {
        return run(Robolectric.buildService(service).create(), action);
    }

    protected static <T extends Service> ServiceController<T> run(ServiceController<T> service, String action) {
        // Callers name the action without the com.quarotor.nin929. prefix, which is added here.
        service.withIntent(new Intent("com.quarotor.nin929." + action)).startCommand(0, 1);
        idle();
        return service;
    }

    /** The service started last and its command, or null when none was. */
    protected static String sent() {
        idle();
        Intent intent = null;
        // Keeps only the last of the queued intents and empties the queue, so the next call starts
        // fresh.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            intent = next;
        }
        // substring(20) drops the 20-character com.quarotor.nin929. prefix, giving for example
        // ".service.StreamService ACTION_PLAYER_STOP".
        return intent == null ? null : intent.getComponent().getShortClassName() + " " + intent.getAction().substring(20);
    }

    /** Taps the foreground notification's one action and returns its title. */
    protected static CharSequence tapAction(Service service) throws Exception {
        // Fires the PendingIntent of the first action on the service's last foreground
        // notification.
        Notification.Action action = shadowOf(service).getLastForegroundNotification().actions[0];
        action.actionIntent.send();
        idle();
        return action.title;
    }

    protected static int playbackState() {
        return app().getmSession().getController().getPlaybackState().getState();
    }

    protected static String events() {
        // Returns one line per event logged by FirebaseAnalytics, as the event name followed by
        // its Bundle.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }
}
