/*
 * Holds a user's ad, station and song favourites as three lists. The add methods append directly
 * and never create a list, so they throw NullPointerException while the matching list is null.
 * User.addAdFavourite creates the ad list if needed and removes entries with the same id.
 */
package com.melverex.domain;

import java.util.List;

public class UserFavourites {
    public String _id;

    public List<AdFav> adFavourites;
    public List<Station> stationFavourites;
    public List<SongFav> songFavourites;

    public List<AdFav> getAdFavourites() {
        return adFavourites;
    }

    public void setAdFavourites(List<AdFav> adFavourites) {
        this.adFavourites = adFavourites;
    }

    /**
     * Appends without checking for duplicates, so the same id can appear more than once.
     */
    public void addAdFavourite(AdFav adFav) {
        this.adFavourites.add(adFav);
    }

    public List<Station> getStationFavourites() {
        return stationFavourites;
    }

    public void setStationFavourites(List<Station> stationFavourites) {
        this.stationFavourites = stationFavourites;
    }

    public void addStationFavourite(Station station) {
        this.stationFavourites.add(station);
    }

    public List<SongFav> getSongFavourites() {
        return songFavourites;
    }

    public void setSongFavourites(List<SongFav> songFavourites) {
        this.songFavourites = songFavourites;
    }

    public void addSongFavourite(SongFav songFav) {
        this.songFavourites.add(songFav);
    }

}
