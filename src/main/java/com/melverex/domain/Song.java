/*
 * Carries a song record in public fields filled by setters, with a toString for logs.
 */
package com.melverex.domain;

import com.melverex.domain.type.ScaledImageUrl;

/**
 * The server's song record, keyed by its name, the ICY tag "Artist - Title".
 */
public class Song {

    public String _id, name, artist, album, mbId;
    public ScaledImageUrl coverArtUrl;
    /**
     * These are boxed Longs, so they stay null until set; their setters take a primitive long and
     * autobox it.
     */
    public Long created, updated;

    public Song() {
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return name;
    }

    /**
     * Sets the ICY tag, which getName returns.
     */
    public void setTitle(String title) {
        // There is no separate title field, so setTitle overwrites name.
        this.name = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setMbId(String mbId) {
        this.mbId = mbId;
    }

    public ScaledImageUrl getCoverArtUrl() {
        return coverArtUrl;
    }

    public void setCoverArtUrl(ScaledImageUrl coverArtUrl) {
        this.coverArtUrl = coverArtUrl;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    @Override
    public String toString() {
        // Leaves out mbId, coverArtUrl and the timestamps; null fields print as null.
        return "Song{_id='" + _id + "', name='" + name + "', artist='" + artist + "', album='" + album + "'}";
    }
}
