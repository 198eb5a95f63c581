/*
 * Holds one rider's trip record as public fields with matching getters; only the color and the
 * completion flag have setters, so other values are written by direct field access. The seven int
 * constants, numbered 0 to 6, name trip stages in ascending order from free through requesting,
 * acceptance, driver arrival, pickup and drop-off.
 */
package com.beldario.captain.models;

public class UserDetails extends BeldarioModel {

    /**
     * Values rise one per stage, so a comparison such as status >= USER_PICKED_UP selects pickup
     * and drop-off (5 and 6).
     */
    public static final int FREE = 0;
    public static final int STARTED = 1;
    public static final int REQUESTING = 2;
    public static final int ACCEPTED = 3;
    public static final int DRIVER_ARRIVED = 4;
    public static final int USER_PICKED_UP = 5;
    public static final int USER_DROPPED_OFF = 6;

    /**
     * Java allows the field and the isCompleted() method to share a name, because fields and
     * methods live in separate namespaces.
     */
    public boolean isCompleted;
    public String userId;
    public String userName;
    public String userPhoto;
    public DefinedLocation end;
    public DefinedLocation start;
    public String mobileNumber;
    public float rate;
    public float couponAmount;
    public boolean usedCoupon;
    public int distance;
    /**
     * Plain int with no range check, so any value outside 0 to 6 is stored as is.
     */
    public int status;
    public float price;
    public String color;

    public boolean isCompleted() {
        return isCompleted;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public DefinedLocation getEnd() {
        return end;
    }

    public DefinedLocation getStart() {
        return start;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public float getRate() {
        return rate;
    }

    public float getCouponAmount() {
        return couponAmount;
    }

    /**
     * This getter has the same name as its field, unlike the get-prefixed accessors around it.
     */
    public boolean usedCoupon() {
        return usedCoupon;
    }

    public int getDistance() {
        return distance;
    }

    public int getStatus() {
        return status;
    }

    public float getPrice() {
        return price;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }
}
