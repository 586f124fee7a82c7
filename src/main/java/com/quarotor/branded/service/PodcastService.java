/*
 * Runs one MediaPlayer for podcasts, driven by action strings in start intents, and mirrors the
 * outcome in BrandedApplication's state, the media session and a foreground notification. Play
 * resumes the loaded player or, with none loaded, loads the selected podcast. Play-remote reloads
 * the selected podcast even when one is loaded, and stop only pauses. Starting playback first
 * sends a stop to StreamService when the stream is current and playing. Two static helpers fill
 * Android Auto browse results and close the Realm they are given.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays, pauses, resumes and jumps in the selected podcast, and lists the podcasts for Android Auto.
 */
public class PodcastService extends AndroidAutoService {

    private static final int NOTIFICATION_ID = 2;
    private static final int JUMP_MILLIS = 30000;

    private MediaPlayer mediaPlayer;
    /**
     * The loaded podcast, whose title labels the notification; it stays null until a play loads
     * one.
     */
    private Podcast podcast;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication app = BrandedApplication.getContext();
        // String.valueOf turns a null action into "null", which matches no case, so only the
        // notification is refreshed.
        switch (String.valueOf(intent.getAction())) {
            case "com.quarotor.nin929.ACTION_PLAYER_PLAY":
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    setPlaying(app);
                    break;
                }
                // With none loaded, falls through to play the selected podcast.
            case "com.quarotor.nin929.ACTION_PLAYER_PLAY_REMOTE":
                Podcast selected = app.getSelectedPodcast();
                if (selected != null) {
                    // The old player is released before a new one is created; if startMediaPlayer
                    // returns null, nothing is marked playing, though podcast already holds the
                    // new selection.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    podcast = selected;
                    mediaPlayer = startMediaPlayer(podcast.getPodcastURL());
                    if (mediaPlayer != null) {
                        setPlaying(app);
                    }
                }
                break;
            case "com.quarotor.nin929.ACTION_PLAYER_STOP":
                // Pausing rather than releasing keeps the loaded podcast and its position for the
                // next play.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                app.setPodcastPlaying(false);
                // The session turns paused only while podcasts own it, so a stop sent because the
                // stream took over leaves the stream's playing state in place.
                if (app.getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
                    toggleMediaPlaybackState(false);
                }
                break;
            case "com.quarotor.nin929.ACTION_PLAYER_BACKWARD":
                if (mediaPlayer != null) {
                    // Clamped at 0: from 20 000 ms this seeks to max(0, -10 000) = 0; from 45 000
                    // ms it seeks to 15 000.
                    mediaPlayer.seekTo(Math.max(0, mediaPlayer.getCurrentPosition() - JUMP_MILLIS));
                }
                break;
            case "com.quarotor.nin929.ACTION_PLAYER_FORWARD":
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + JUMP_MILLIS);
                }
                break;
        }

        // Runs after every action, known or not; the title is null before any podcast is loaded.
        startPlayerForeground(NOTIFICATION_ID, podcast == null ? null : podcast.getTitle(),
                app.isPodcastPlaying(), NotificationPodcastPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    private void setPlaying(BrandedApplication app) {
        // One player at a time: a playing stream is stopped first.
        if (app.getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && app.isPlaying()) {
            // StreamService handles this later as a start command; by then the current player is
            // PODCASTS, so its stop releases the stream but leaves the session playing.
            Intent stopStreamIntent = new Intent(this, StreamService.class);
            stopStreamIntent.setAction("com.quarotor.nin929.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, stopStreamIntent);
        }

        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        app.setPodcastPlaying(true);
        toggleMediaPlaybackState(true);
    }

    // One browsable item a playlist, in the order given.
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> playlists, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        for (PodcastPlaylist playlist : playlists) {
            MediaDescriptionCompat.Builder playlistBuilder = new MediaDescriptionCompat.Builder();
            playlistBuilder.setMediaId(playlist.getPlaylistId());
            playlistBuilder.setTitle(playlist.getTitle());
            mediaItems.add(new MediaBrowserCompat.MediaItem(playlistBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        // Closes the caller's Realm, which must not be used once this returns.
        realm.close();
        result.sendResult(mediaItems);
    }

    // One playable item a podcast of the playlist parentId.
    public static void generateAndroidAutoPodcastItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            MediaDescriptionCompat.Builder podcastBuilder = new MediaDescriptionCompat.Builder();
            podcastBuilder.setMediaId(podcast.getPodcastId());
            podcastBuilder.setTitle(podcast.getTitle());
            mediaItems.add(new MediaBrowserCompat.MediaItem(podcastBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        realm.close();
        result.sendResult(mediaItems);
    }
}
