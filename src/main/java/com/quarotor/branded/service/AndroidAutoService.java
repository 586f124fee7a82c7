/*
 * Exposes the live stream and the podcast playlists stored in Realm to media browsers such as
 * Android Auto, and turns media session commands into start-service intents for StreamService or
 * PodcastService. One media session is kept in the application object: the first instance creates
 * it and later instances reuse it and attach their own callback. Browsing starts at a root that
 * lists Listen Live and, when playlists exist, a Podcasts folder. Deeper levels are built by
 * PodcastService. Play and pause pick their target service from the application's current player
 * type and playing flags. Protected helpers publish playback state, start a MediaPlayer and keep a
 * player in the foreground with a media notification.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * Either created in setupMediaSession or taken from the application, so several service
     * instances can share one session.
     */
    protected MediaSessionCompat mSession;
    /**
     * A controller bound to the same session token, created once the session exists.
     */
    protected MediaControllerCompat mController;

    /**
     * Root id returned to every client. The other two ids are matched in onLoadChildren and
     * playAndroidAuto. Any other id is taken as a playlist id when browsing and as a podcastId
     * when playing.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";

    /**
     * Names the session's custom actions are matched against in onCustomAction. Each one maps to a
     * PodcastService intent.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    /**
     * Channel that startPlayerForeground creates and posts its notification to.
     */
    private static final String PLAYER_CHANNEL_ID = "player";


    @Override
    public void onCreate() {
        super.onCreate();

        // setupMediaSession calls setSessionToken, which a MediaBrowserServiceCompat needs before
        // browser clients can connect.
        setupMediaSession();
    }

    //Create and setup mediasession to be used by the app
    private void setupMediaSession() {
        // The nested MediaButtonIntentReceiver, given to the session as its media button receiver.
        ComponentName mediaButtonReceiver = new ComponentName(
                getPackageName(),
                MediaButtonIntentReceiver.class.getName()
        );

        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
                this, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Reuses the application's session when one exists. Only a newly created session is stored
        // back, so the first instance that runs owns its creation.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver, mediaPendingIntent);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        mController = new MediaControllerCompat(this, mSession.getSessionToken());
        // These flags let the session receive media button and transport control commands.
        // setActive makes it eligible to receive them at all.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);

        this.setSessionToken(mSession.getSessionToken());

        // The callback is set on a reused session as well, replacing any earlier one, so commands
        // go to the instance that ran setupMediaSession last.
        mSession.setCallback(mMediaSessionCallback);
    }
    

    /**
     * Each transport command is mapped to resumeAndroidAuto, stopAndroidAuto or playAndroidAuto.
     * Analytics is logged only when Utility reports car UI mode, with the source "android auto".
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");

            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");

            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        // Stop is handled exactly like pause, including logging the event as "pause".
        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");

            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: "+mediaId);

            playAndroidAuto(mediaId);

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // The search query is ignored and playback resumes on whichever player is current.
            super.onPlayFromSearch(query, extras);
            //TODO: Add search functionality
            System.out.println("PLAY FROM SEARCH");


            //For now just resume the current player
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);

            // Both jumps go to PodcastService whatever the current player type is. An action name
            // matching neither constant does nothing.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                //trigger jump backward 30 seconds
                Intent startPlayerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                startPlayerIntent.setAction("com.quarotor.nin929.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, startPlayerIntent);
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                //trigger jump forward 30 seconds
                Intent startPlayerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                startPlayerIntent.setAction("com.quarotor.nin929.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, startPlayerIntent);
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

            // Replaces the default button handling. It returns true only for a handled key-down,
            // and false for anything else so the event counts as not consumed.
            if (mSession == null) {
                return false;
            }

            String intentAction = mediaButtonEvent.getAction();

            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return false;
            }
            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return false;
            }

            int action = event.getAction();
            // Only ACTION_DOWN is acted on. The matching ACTION_UP reaches the final return false,
            // so one press triggers one command.
            if (action == KeyEvent.ACTION_DOWN) {
                //handle the event
                switch(event.getKeyCode()) {
                    // Stop and pause keys share one branch, and neither logs analytics.
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        stopAndroidAuto();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        resumeAndroidAuto();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // The toggle chooses by the stream's isPlaying flag. Unlike the callback
                        // methods, it logs with the source "lock screen" and without a car-mode
                        // check. For example, if the flag is false, this resumes the current
                        // player and logs "play".
                        if (BrandedApplication.getContext().isPlaying()) {
                            stopAndroidAuto();

                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause","lock screen",AndroidAutoService.this);
                        } else {
                            resumeAndroidAuto();

                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play","lock screen",AndroidAutoService.this);
                        }
                        break;
                    default:
                        return false;
                }

                return true;
            }

            return false;
        }
    };

    /**
     * Registered with the session as its media button receiver. It only reads and prints the key
     * action, then calls abortBroadcast, which stops an ordered broadcast from reaching
     * lower-priority receivers. It sends no commands.
     */
    public static class MediaButtonIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            try {
                int action = event.getAction();
                System.out.println(action);
            } catch (Exception e) {

            }
            abortBroadcast();
            return;
        }
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {

        // Every client gets the same root whatever its package or uid, and the root has no extras.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // A Realm instance is opened on each call. Only the root branch closes it here. The other
        // branches hand the open Realm, the playlists and the result to PodcastService.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        // The playlist query runs for every parentId, sorted A to Z by title, although the last
        // branch does not receive it.
        final RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        if (parentId.equals(ROOT_MEDIA_ID)) {
            //Generate the default sections

            //Listen Live
                MediaDescriptionCompat.Builder listenLiveBuilder = new MediaDescriptionCompat.Builder();
                listenLiveBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
                listenLiveBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                listenLiveBuilder.setTitle("Listen Live");
            // Listen Live is playable, not browsable, so choosing it arrives at onPlayFromMediaId
            // with LISTEN_LIVE_MEDIA_ID.
            mediaItems.add(new MediaBrowserCompat.MediaItem(listenLiveBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

            //Podcasts
            if (playlists.size() > 0) {
                MediaDescriptionCompat.Builder podcastsBuilder = new MediaDescriptionCompat.Builder();
                podcastsBuilder.setMediaId(PODCASTS_MEDIA_ID);
                podcastsBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                podcastsBuilder.setTitle("Podcasts");
                mediaItems.add(new MediaBrowserCompat.MediaItem(podcastsBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

            // Closing before sendResult is possible because mediaItems holds only MediaItems built
            // from constants, not Realm objects.
            realm.close();

            result.sendResult(mediaItems);
        } else if (parentId.equals(PODCASTS_MEDIA_ID)) {

            //Generate the podcast services
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, this);
        } else {
            //generate the podcast items within the selected playlist
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
        }
    }

    private void playAndroidAuto(String mediaId) {
        // Listen Live starts the stream with a plain play action. Every other id is looked up as a
        // Podcast and played through PodcastService with ACTION_PLAYER_PLAY_REMOTE.
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");

            //Trigger player play for listen live
            Intent startPlayerIntent = new Intent(AndroidAutoService.this, StreamService.class);
            startPlayerIntent.setAction("com.quarotor.nin929.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, startPlayerIntent);
        } else {
            Realm realm = Realm.getDefaultInstance();
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();

            if (podcast != null) {
                // The podcast is selected by storing its URL on the application. Playback starts
                // only if the application then reports a selected podcast. An id with no matching
                // Podcast starts nothing.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());

                //Attempt to play the selected media
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");

                    //Trigger player play for podcast
                    Intent startPlayerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    startPlayerIntent.setAction("com.quarotor.nin929.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(AndroidAutoService.this, startPlayerIntent);
                }
            }

            // Closed on both the found and the not-found path, after the podcast's URL has already
            // been read.
            realm.close();
        }
    }

    private void resumeAndroidAuto() {
        // Only PODCASTS goes to PodcastService. LISTENLIVE, and any other value the application
        // returns, resumes the stream.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            //Trigger play action for the podcast player
            Intent startPlayerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            startPlayerIntent.setAction("com.quarotor.nin929.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, startPlayerIntent);
        } else {
            //Trigger play action for the stream player
            Intent startPlayerIntent = new Intent(AndroidAutoService.this, StreamService.class);
            startPlayerIntent.setAction("com.quarotor.nin929.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, startPlayerIntent);
        }

    }

    private void stopAndroidAuto() {
        // A stop is sent only when the current player's own flag says it is playing:
        // isPodcastPlaying for podcasts, isPlaying for the stream. Any other player type sends
        // nothing.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            if (BrandedApplication.getContext().isPodcastPlaying()) {
                //Trigger stop action for the podcast player
                Intent stopPlayerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                stopPlayerIntent.setAction("com.quarotor.nin929.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(AndroidAutoService.this, stopPlayerIntent);
            }
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE) {
            if (BrandedApplication.getContext().isPlaying()) {
                //Trigger stop action for the stream player
                Intent stopPlayerIntent = new Intent(AndroidAutoService.this, StreamService.class);
                stopPlayerIntent.setAction("com.quarotor.nin929.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(AndroidAutoService.this, stopPlayerIntent);
            }
        }
    }

    /**
     * Position is always 0 and speed 1. Only the state and the single advertised action change
     * with isPlaying: pause while playing, play while paused.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        PlaybackStateCompat playbackState;
        if (isPlaying) {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                    .build();
        } else {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1)
                    .build();
        }

        // mSession is assigned only in setupMediaSession, so this must run after onCreate.
        mSession.setPlaybackState(playbackState);
    }

    // A new MediaPlayer that starts playing the address once prepared, or null if it can't open it.
    protected MediaPlayer startMediaPlayer(String url) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            // If the source cannot be opened, the player is released before returning null, so
            // nothing is left holding native resources. Callers must check for null.
            mediaPlayer.setDataSource(url);
        } catch (IOException e) {
            Log.e("AndroidAutoService", "Cannot open " + url, e);
            mediaPlayer.release();
            return null;
        }
        // prepareAsync returns at once, so the returned player is still preparing and starts
        // itself from the prepared callback. Releasing it is the caller's job.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.prepareAsync();
        return mediaPlayer;
    }

    // Keeps a player in the foreground with its lock-screen notification, whose one action
    // broadcasts stop to the player's receiver while playing, and play while stopped.
    protected void startPlayerForeground(int notificationId, String title, boolean isPlaying, Class<? extends BroadcastReceiver> receiver) {
        // Android 8 and later need the channel before posting to it. Creating it again with the
        // same id on each call is allowed.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(PLAYER_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("Player").build());

        Intent actionIntent = new Intent(this, receiver);
        // For example, with isPlaying true and NotificationPlayerBroadcastReceiver as the
        // receiver, the button reads "Stop" and broadcasts BROADCAST_PLAYER_STOP, which that
        // receiver turns into a StreamService stop.
        actionIntent.setAction(isPlaying ? "com.quarotor.nin929.BROADCAST_PLAYER_STOP" : "com.quarotor.nin929.BROADCAST_PLAYER_PLAY");
        // Request code 0 is reused, and FLAG_UPDATE_CURRENT keeps a matching PendingIntent but
        // replaces its extras. The stop and play intents differ by action, so each one keeps its
        // own PendingIntent.
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, PLAYER_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        isPlaying ? "Stop" : "Play", actionPendingIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mSession.getSessionToken())
                        .setShowActionsInCompactView(0))
                .build();
        // Makes this service a foreground service with the given notification id. Services started
        // through startForegroundService are expected to call this.
        startForeground(notificationId, notification);
    }
}
