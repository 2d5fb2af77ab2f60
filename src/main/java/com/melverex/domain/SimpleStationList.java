package com.melverex.domain;

import java.util.List;

/**
 * This class is used as a simplified Station List object with station information.
 */
public class SimpleStationList {

    public Long count;
    /**
     * Count as reported by the server; nothing here checks it against the list size.
     */
    public List<com.melverex.domain.SimpleStation> simpleStations;

    public List<SimpleStation> getSimpleStations() {
        return simpleStations;
    }

}
