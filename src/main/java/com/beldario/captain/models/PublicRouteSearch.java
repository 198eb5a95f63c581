/*
 * A route search result that carries its end station as a full Station object instead of a station
 * number. getPublicRoute converts it into a PublicRoute for code that expects that type.
 */
package com.beldario.captain.models;

import app.shared.common.utils.AppUtils;

public class PublicRouteSearch extends BeldarioModel{
    public String id, arabicTitle, englishTitle;
    public int startStation, number, count;
    public Station endStationData;
    public double fare, airConditionedFare;

    public double getAirConditionedFare() {
        return airConditionedFare;
    }

    public String getArabicTitle() {
        return arabicTitle;
    }

    public int getCount() {
        return count;
    }

    public Station getEndStation() {
        return endStationData;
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

    public PublicRoute getPublicRoute() {
        // Builds a new PublicRoute on each call and takes the end station number from
        // endStationData, which must be set; e.g. an end Station numbered 7 gives endStation 7.
        return new PublicRoute(id, number, fare, airConditionedFare, englishTitle, arabicTitle, startStation, endStationData.getNumber());
    }

    public int getStartStation() {
        return startStation;
    }

    public PublicRouteSearch() {
    }

    @Override
    public String toString() {
        // Makes the same language choice as PublicRoute.toString.
        if (AppUtils.isArabic())
            return arabicTitle;
        else
            return englishTitle;
    }
}
