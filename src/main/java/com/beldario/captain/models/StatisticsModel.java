/*
 * Holds statistics for one picked date: acceptance rate, passenger and request counts, work time,
 * earnings, a guarantee text and the trips. Only pickedDate and showTrips have setters.
 * CustomDeserializer maps the "statistics" type name here.
 */
package com.beldario.captain.models;

import java.util.ArrayList;
import java.util.Date;

public class StatisticsModel extends BeldarioModel{
    public float acceptanceRate;
    /**
     * totalWorkSeconds counts seconds, e.g. 2 hours 30 minutes is 9000.
     */
    public int numberOfPassengers, numberOfRequests, numberOfRejectedRequests, totalWorkSeconds;
    public float totalEarnings;
    public Date pickedDate;
    /**
     * Starts as an empty list, so it is non-null on a newly built object.
     */
    public ArrayList<Trip> trips = new ArrayList<>();
    public String guaranteeText;
    public boolean showTrips;

    public float getAcceptanceRate() {
        return acceptanceRate;
    }

    public String getGuaranteeText() {
        return guaranteeText;
    }

    public int getNumberOfPassengers() {
        return numberOfPassengers;
    }

    public int getNumberOfRejectedRequests() {
        return numberOfRejectedRequests;
    }

    public int getNumberOfRequests() {
        return numberOfRequests;
    }

    public Date getPickedDate() {
        return pickedDate;
    }

    public float getTotalEarnings() {
        return totalEarnings;
    }

    public int getTotalWorkSeconds() {
        return totalWorkSeconds;
    }

    public ArrayList<Trip> getTrips() {
        return trips;
    }

    public boolean isShowTrips() {
        return showTrips;
    }

    public void setPickedDate(Date pickedDate) {
        this.pickedDate = pickedDate;
    }

    public void setShowTrips(boolean showTrips) {
        this.showTrips = showTrips;
    }

    public StatisticsModel() {
    }
}
