/*
 * Pairs a status code with a result string; the defaults -1 and "" mark a response built without
 * values.
 */
package com.beldario.captain.models;

/**
 * This class represents a server response
 */
public class ServerResponse {
    public int statusCode = -1;
    public String result = "";

    public String getResult() {
        return result;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public ServerResponse() {
    }

    public ServerResponse(int statusCode, String result) {
        this.statusCode = statusCode;
        this.result = result;
    }
}
