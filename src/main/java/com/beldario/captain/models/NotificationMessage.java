/*
 * Carries one notification as an integer operation code, a data string and a uid, all set through
 * the single constructor.
 */
package com.beldario.captain.models;

import java.io.Serializable;

/**
 * This class represents a notification message
 */
public class NotificationMessage implements Serializable {
    public String data;
    /**
     * The "" initialiser is always replaced by the constructor argument.
     */
    public String uid = "";
    public int operation;

    public String getData() {
        return data;
    }

    public int getOperation() {
        return operation;
    }

    public String getUid() {
        return uid;
    }

    public NotificationMessage(int operation, String data, String uid) {
        this.operation = operation;
        this.data = data;
        this.uid = uid;
    }
}
