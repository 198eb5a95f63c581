/*
 * Models a public route with its number, stations, fares, titles, polyline and pending user
 * requests. getAnchors turns one of the four direction constants into placement values. toString
 * returns the title in the language AppUtils reports. PublicRouteSearch builds instances through
 * the eight-argument constructor.
 */
package com.beldario.captain.models;

import app.shared.common.utils.AppUtils;

import java.util.ArrayList;

/**
 * This class represents a public route
 */
public class PublicRoute extends BeldarioModel {
    /**
     * UP, RIGHT, DOWN and LEFT are the position values that getAnchors recognises.
     */
    public final static int UP = 1;
    public final static int RIGHT = 2;
    public final static int DOWN = 3;
    public final static int LEFT = 4;
    public String id, polyline, arabicTitle, englishTitle;
    public int startStation, endStation, number, count, position;
    public double fare, airConditionedFare;
    /**
     * Starts empty, so a route built by either constructor has a list to read.
     */
    public ArrayList<UserRequest> usersRequests = new ArrayList<>();

    /**
     * Returns {x fraction, y fraction, angle in degrees}; e.g. RIGHT gives {1.0, 0.5, 90}, UP
     * gives {0.5, 0.0, 180} and LEFT gives {0.0, 0.5, 270}.
     */
    public static float[] getAnchors(int position) {
        float[] result = {0.5f, 1.0f, 0.0f};
        switch (position) {
            case PublicRoute.UP:
                result[0] = 0.5f;
                result[1] = 0.0f;
                result[2] = 180;
                break;
            case PublicRoute.RIGHT:
                result[0] = 1.0f;
                result[1] = 0.5f;
                result[2] = 90;
                break;
            case PublicRoute.DOWN:
                // DOWN, like any value outside 1 to 4, keeps the starting values {0.5, 1.0, 0}.
                break;
            case PublicRoute.LEFT:
                result[0] = 0.0f;
                result[1] = 0.5f;
                result[2] = 270;
                break;
        }
        return result;
    }

    public double getAirConditionedFare() {
        return airConditionedFare;
    }

    public String getArabicTitle() {
        return arabicTitle;
    }

    public int getCount() {
        return count;
    }

    public int getEndStation() {
        return endStation;
    }

    public String getEnglishTitle() {
        return englishTitle;
    }

    public double getFare() {
        return fare;
    }

    public String getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public String getPolyline() {
        return polyline;
    }

    public int getPosition() {
        return position;
    }

    public int getStartStation() {
        return startStation;
    }

    public ArrayList<UserRequest> getUsersRequests() {
        return usersRequests;
    }

    @Override
    public String toString() {
        // Returns arabicTitle when AppUtils.isArabic() is true, otherwise englishTitle.
        if (AppUtils.isArabic())
            return arabicTitle;
        else
            return englishTitle;
    }

    public PublicRoute() {
    }

    /**
     * Fields not passed here keep their defaults: polyline null, count and position 0, and
     * usersRequests empty.
     */
    public PublicRoute(String id, int number, double fare, double airConditionedFare, String englishTitle, String arabicTitle, int startStationNumber, int endStationNumber) {
        this.id = id;
        this.number = number;
        this.fare = fare;
        this.airConditionedFare = airConditionedFare;
        this.englishTitle = englishTitle;
        this.arabicTitle = arabicTitle;
        this.startStation = startStationNumber;
        this.endStation = endStationNumber;
    }
}
