/*
 * Lists dues and payments together with their totals and net amount. The totals are stored as
 * given and are not computed from the lists in this class.
 */
package com.beldario.captain.models;

import java.util.ArrayList;

public class TransactionsModel extends BeldarioModel{
    public ArrayList<Due> dues;
    public ArrayList<Payment> payments;
    public double totalDues, totalPayments, netAmount;

    public ArrayList<Due> getDues() {
        return dues;
    }

    public double getNetAmount() {
        return netAmount;
    }

    public ArrayList<Payment> getPayments() {
        return payments;
    }

    public double getTotalDues() {
        return totalDues;
    }

    public double getTotalPayments() {
        return totalPayments;
    }

    public TransactionsModel() {
    }
}
