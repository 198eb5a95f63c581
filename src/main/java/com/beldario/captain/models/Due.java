/*
 * Data holder for one due charge: its amount, when it was added, and the transaction and trip
 * numbers it belongs to. TransactionsModel keeps lists of these.
 */
package com.beldario.captain.models;

import java.io.Serializable;

/**
 * This class represents due model that used for transaction operations
 */
public class Due implements Serializable {
    /**
     * timeAdded is held as a String; no date format is fixed here.
     */
    public String timeAdded, transactionNumber, tripNumber, id;
    public float amount;

    public float getAmount() {
        return amount;
    }

    public String getId() {
        return id;
    }

    public String getTimeAdded() {
        return timeAdded;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public String getTripNumber() {
        return tripNumber;
    }

    public Due() {
    }
}
