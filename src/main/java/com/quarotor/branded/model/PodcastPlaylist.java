/*
 * A playlist stored in Realm; a Podcast belongs to it when their playlistId values match, and that
 * id is also its Android Auto media id.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class PodcastPlaylist extends RealmObject {
    private String playlistId;
    private String title;

    public PodcastPlaylist() {
    }

    public PodcastPlaylist(String playlistId, String title) {
        this.playlistId = playlistId;
        this.title = title;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public String getTitle() {
        return title;
    }
}
