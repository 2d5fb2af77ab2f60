/*
 * A static factory for an empty ArrayList with an inferred element type.
 */
package com.melverex.util;

import java.util.ArrayList;

public class Lists {

    private Lists() {
    }

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
