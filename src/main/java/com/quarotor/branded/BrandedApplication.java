/*
 * Holds playback state shared by the two player services and initializes Realm when the process
 * starts. onCreate stores the instance in a static field, so getContext returns null until the
 * platform has created the Application. The services record which player is current and whether
 * each one plays. isPlaying is true if either flag is set, and getSelectedPodcast turns the stored
 * URL into a Podcast through a Realm query.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * Opens Realm and keeps what the players share: the session, their state, the selected podcast.
 */
public class BrandedApplication extends Application {

    public enum PlayerType {
        LISTENLIVE,
        PODCASTS
    }

    private static BrandedApplication context;

    private MediaSessionCompat mSession;
    private PlayerType currentPlayer;
    private boolean streamPlaying;
    private boolean podcastPlaying;
    /**
     * Only the URL is kept; getSelectedPodcast queries Realm for it on every call, and null means
     * no selection.
     */
    private String selectedPodcastURL;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        // Must come before any Realm.getDefaultInstance call, such as the one in
        // getSelectedPodcast.
        Realm.init(this);
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public boolean isPlaying() {
        return streamPlaying || podcastPlaying;
    }

    public void setStreamPlaying(boolean streamPlaying) {
        this.streamPlaying = streamPlaying;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    public Podcast getSelectedPodcast() {
        if (selectedPodcastURL == null) {
            return null;
        }

        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        realm.close();
        return podcast;
    }
}
