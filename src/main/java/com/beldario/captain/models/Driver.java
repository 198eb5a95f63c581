/*
 * Plain data holder for one driver's profile, rating, vehicle details and current trip, with
 * getters for every field and setters only for currentTrip and status. As a BeldarioModel, it is
 * the class CustomDeserializer picks for the "driver" type name.
 */
package com.beldario.captain.models;

import java.io.Serializable;

/**
 * This class represents driver model that used for the driver registered in the system
 */

public class Driver extends BeldarioModel implements Serializable {

    public float rate;
    public String id, uid, name, mobileNumber, email, photoUrl;
    /**
     * gender and status are integer codes whose meanings are not defined in this class.
     */
    public int gender;
    /**
     * Starts null, and stays null unless the JSON supplies it or setCurrentTrip is called.
     */
    public DriverTrip currentTrip;
    public boolean isActive;
    public int status;
    public String vehicleNumber, vehicleDescription;
    public boolean airConditioner;
    /**
     * Both default to 0 when the JSON does not supply them.
     */
    public int numberOfSeats, modelYear;

    public DriverTrip getCurrentTrip() {
        return currentTrip;
    }

    public String getEmail() {
        return email;
    }

    public int getGender() {
        return gender;
    }

    public String getId() {
        return id;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfSeats() {
        return numberOfSeats;
    }

    public int getModelYear() {
        return modelYear;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public float getRate() {
        return rate;
    }

    public String getUid() {
        return uid;
    }

    public int getStatus() {
        return status;
    }

    public boolean isAirConditioner() {
        return airConditioner;
    }

    public String getVehicleDescription() {
        return vehicleDescription;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setCurrentTrip(DriverTrip currentTrip) {
        this.currentTrip = currentTrip;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Driver() {
    }
}
