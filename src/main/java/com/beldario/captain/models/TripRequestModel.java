package com.beldario.captain.models;

import java.io.Serializable;

/**
 * This class represents trip request model object
 */
public class TripRequestModel implements Serializable {
    /**
     * This class does not extend BeldarioModel, so it has no type name in
     * CustomDeserializer.modelTypeFor. No units for distance or responseTime are fixed here.
     */
    public DefinedLocation start, end;
    public String id, userName, userId;
    public int numberOfPassengers, distance, responseTime, gender;
    public float price;

    public int getDistance() {
        return distance;
    }

    public DefinedLocation getEnd() {
        return end;
    }

    public int getGender() {
        return gender;
    }

    public String getId() {
        return id;
    }

    public int getNumberOfPassengers() {
        return numberOfPassengers;
    }

    public float getPrice() {
        return price;
    }

    public int getResponseTime() {
        return responseTime;
    }

    public DefinedLocation getStart() {
        return start;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public TripRequestModel() {
    }
}
