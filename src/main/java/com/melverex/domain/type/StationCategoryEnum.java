/*
 * Maps display labels such as "Top 50" to station category constants through a reverse lookup
 * table built once when the enum class initialises.
 */
package com.melverex.domain.type;

import java.util.HashMap;
import java.util.Map;

public enum StationCategoryEnum {
    LOCAL("Local"),
    I_FEEL_LUCKY("I feel lucky"),
    TOP_50("Top 50"),
    FRIENDS("Friends"),
    FEATURED("Featured"),
    RECENT("Recent"),
    MUSIC("Music"),
    TALK("Talk"),
    SPORT("Sport"),
    NEWS("News"),
    RELIGION("Religion"),
    YOUTH("Youth"),
    LANGUAGE("Language");

    private static Map<String, StationCategoryEnum> lookup = new HashMap<String, StationCategoryEnum>();

    private final String label;

    static {
        for (StationCategoryEnum e : values())
            lookup.put(e.getLabel(), e);
    }

    private StationCategoryEnum(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Matching is exact and case-sensitive: get("Top 50") returns TOP_50, while get("top 50")
     * returns null.
     */
    public static StationCategoryEnum get(final String label) {
        return lookup.get(label);
    }
}
