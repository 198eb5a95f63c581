package com.beldario.captain.models;

/**
 * A support chat message. createdAt is kept as sent, "d-M-yyyy H:mm".
 */
public class Message extends BeldarioModel {
    public String messageContent, createdAt;
    public boolean isAdmin;

    public String getCreatedAt() {
        return createdAt;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public boolean isAdmin() {
        return isAdmin;
    }
}
