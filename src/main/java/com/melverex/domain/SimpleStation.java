package com.melverex.domain;

import java.util.List;

/**
 * This class is used as a simplified Station object with station information.
 */
public class SimpleStation {

    /**
     * Field name matches the server's identifier key and is read back through getId.
     */
    public String _id;
    public String icon;
    public String name;
    public String language;
    public String city, country;
    public List<String> genres, categories;
    /**
     * Boxed; isFavourite treats an unset value as false.
     */
    public Boolean favourite;
    public Long created, updated;

    public String getId() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getLanguage() {
        return language;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public List<String> getGenres() {
        return genres;
    }

    public List<String> getCategories() {
        return categories;
    }

    /**
     * Returns false when the server omitted favourite.
     */
    public boolean isFavourite() {
        return Boolean.TRUE.equals(favourite);
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }
}
