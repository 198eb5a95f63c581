/*
 * One support conversation, identified by id and driverId, with its messages; messages has no
 * initialiser and stays null until set.
 */
package com.beldario.captain.models;

import java.util.ArrayList;

public class SupportChat extends BeldarioModel{
    public String id, driverId;
    public ArrayList<Message> messages;

    public String getDriverId() {
        return driverId;
    }

    public String getId() {
        return id;
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }

    public SupportChat() {
    }
}
