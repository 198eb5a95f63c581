/*
 * Data holder for one trip: id, trip number, start time as a String, start and end locations and
 * total fare. CustomDeserializer maps the "trip" type name here, and StatisticsModel keeps a list
 * of these.
 */
package com.beldario.captain.models;

public class Trip extends BeldarioModel{
    public String id, tripNumber, startTime;
    public DefinedLocation start, end;
    public float totalFare;

    public DefinedLocation getEnd() {
        return end;
    }

    public String getId() {
        return id;
    }

    public DefinedLocation getStart() {
        return start;
    }

    public String getStartTime() {
        return startTime;
    }

    public float getTotalFare() {
        return totalFare;
    }

    public String getTripNumber() {
        return tripNumber;
    }

    public Trip() {
    }
}
