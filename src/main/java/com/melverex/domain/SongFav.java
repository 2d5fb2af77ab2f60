/*
 * A favourite song entry that links a Song to a station name and a last-played time. The
 * constructors cover each mix of these, and setters allow later changes.
 */
package com.melverex.domain;

/**
 * Song favourite entry.
 * @see #getSong()
 */
public class SongFav {

    public String _id;
    public Song song;
    public String stationName;
    /**
     * Primitive, so it is 0 when not given, unlike AdFav, whose boxed lastPlayed stays null.
     */
    public long lastPlayed;

    /**
     * Returns _id, which no constructor sets. It is filled only through the public field.
     */
    public String getId() {
        return _id;
    }

    public SongFav() {
    }

    public SongFav(Song song) {
        this.song = song;
    }

    public SongFav(Song song, String stationName) {
        this.song = song;
        this.stationName = stationName;
    }

    public SongFav(Song song, long lastPlayed) {
        this.song = song;
        this.lastPlayed = lastPlayed;
    }

    public SongFav(Song song, String stationName, long lastPlayed) {
        this.song = song;
        this.stationName = stationName;
        this.lastPlayed = lastPlayed;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    public void setLastPlayed(long lastPlayed) {
        this.lastPlayed = lastPlayed;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    /**
     * Leaves out _id and lastPlayed. The song is printed through its own toString.
     */
    @Override
    public String toString() {
        return "SongFav{" +
                "song=" + song +
                ", stationName=" + stationName +
                '}';
    }
}
