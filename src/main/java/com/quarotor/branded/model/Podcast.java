/*
 * A podcast stored in Realm, tied to its PodcastPlaylist through playlistId; queries name
 * podcastURL and playlistId as strings, so renaming those fields breaks them.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Podcast extends RealmObject {
    private String podcastId;
    private String podcastURL;
    private String title;
    private String playlistId;

    public Podcast() {
    }

    public Podcast(String podcastId, String podcastURL, String title, String playlistId) {
        this.podcastId = podcastId;
        this.podcastURL = podcastURL;
        this.title = title;
        this.playlistId = playlistId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public String getTitle() {
        return title;
    }
}
