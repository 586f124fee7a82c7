package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.stream.Collectors;

/** What the tests share: the app as Robolectric hosts it, its broadcasts, services and log. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected static BrandedApplication app() {
        return (BrandedApplication) RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets MediaPlayer open the address: a minute long, prepared at once. */
    protected static void media(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /** Sends the foreground notification's one action, as a tap on it would, and returns it. */
    protected static Notification.Action tapAction(Service service) throws Exception {
        Notification.Action action = shadowOf(service).getLastForegroundNotification().actions[0];
        action.actionIntent.send();
        idle();
        return action;
    }

    /** The intent of the service that was started last, or null when none was. */
    protected static Intent startedService() {
        Intent intent = null;
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            intent = next;
        }
        return intent;
    }

    protected static int playbackState() {
        PlaybackStateCompat state = app().getmSession().getController().getPlaybackState();
        return state.getState();
    }

    protected static String events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }
}
