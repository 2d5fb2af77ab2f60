package com.melverex.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Station counterpart of SimpleStationList; the list is empty until set.
 */
public class StationList {

    public List<Station> stations = new ArrayList<Station>();

    public StationList() {
    }

    public List<Station> getStations() {
        return stations;
    }

    /**
     * Replaces the list, so a null argument makes getStations return null.
     */
    public void setStations(List<Station> stations) {
        this.stations = stations;
    }
}
