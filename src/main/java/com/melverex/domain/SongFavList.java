/*
 * A list of song favourites with a count. The count is stored on its own and is not updated by
 * setSongFavs, so the two can differ.
 */
package com.melverex.domain;

import java.util.List;

/**
 * List of song favourites
 */
public class SongFavList {

    public Long count;
    public List<SongFav> songFavs;

    public List<SongFav> getSongFavs() {
        return songFavs;
    }

    public void setSongFavs(List<SongFav> songFavs) {
        this.songFavs = songFavs;
    }
}
