/*
 * Data holder for one station: id, title, place id, number and a location array whose element
 * order is not fixed here. PublicRouteSearch reads its number.
 */
package com.beldario.captain.models;

/**
 * This class represents a station
 */

public class Station extends BeldarioModel {
    public String id, title, placeId;
    public int number;
    public double[] location;

    public String getId() {
        return id;
    }

    public double[] getLocation() {
        return location;
    }

    public int getNumber() {
        return number;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getTitle() {
        return title;
    }

    public Station() {
    }
}
