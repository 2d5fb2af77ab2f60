package com.melverex.domain;

/**
 * The no-argument constructor leaves name null.
 */
public class Genre {

    public String name;

    public Genre() {
    }

    /**
     * Lets a plain JSON string deserialise as a genre name.
     */
    public Genre(String name) {
        this.name = name;
    }
}
