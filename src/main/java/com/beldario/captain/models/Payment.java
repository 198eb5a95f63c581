/*
 * Data holder for one payment: amount, payment time as a String, transaction number and id.
 * TransactionsModel keeps a list of these beside the dues.
 */
package com.beldario.captain.models;

import java.io.Serializable;

/**
 * This class represents payment model that used for transaction operations
 */
public class Payment implements Serializable {
    public String transactionNumber, paymentTime, id;
    public float amount;

    public float getAmount() {
        return amount;
    }

    public String getId() {
        return id;
    }

    public String getPaymentTime() {
        return paymentTime;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public Payment() {
    }
}
