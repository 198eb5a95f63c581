/*
 * Groups one trip's id and trip number with its route and the details of its riders;
 * CustomDeserializer maps the "driver_trip" type name here.
 */
package com.beldario.captain.models;

import java.util.ArrayList;
import java.util.List;

public class DriverTrip extends BeldarioModel{
    public String id, tripNumber;
    public PublicRoute publicRoute;
    /**
     * Starts as an empty list, so a new trip has a list to add to or iterate.
     */
    public List<UserDetails> usersDetails = new ArrayList<>();

    public String getId() {
        return id;
    }

    public PublicRoute getPublicRoute() {
        return publicRoute;
    }

    public String getTripNumber() {
        return tripNumber;
    }

    public List<UserDetails> getUsersDetails() {
        return usersDetails;
    }

    public DriverTrip() {
    }
}
