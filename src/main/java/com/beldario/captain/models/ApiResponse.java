/*
 * Holds one decoded API reply: status members (error, code, message), an untyped value map, and
 * either a single model in data or a list in arrayData. type and arrayType name the model kinds,
 * as read by CustomDeserializer.
 */
package com.beldario.captain.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * This class represents api response model that sent to the clients
 */
public class ApiResponse implements Serializable {
    /**
     * With error defaulting to true and code to -1, a reply that lacks these members reads as a
     * failure.
     */
    public boolean error = true;
    public int code = -1;
    /**
     * Only message gets the "" initialiser; type and arrayType start as null.
     */
    public String type, arrayType, message = "";
    public Map<String, Object> value;
    public BeldarioModel data;
    public ArrayList<BeldarioModel> arrayData;

    public ArrayList<BeldarioModel> getArrayData() {
        return arrayData;
    }

    public String getArrayType() {
        return arrayType;
    }

    public int getCode() {
        return code;
    }

    public BeldarioModel getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public boolean isError() {
        return error;
    }

    public Map<String, Object> getValue() {
        return value;
    }

    public void setArrayData(ArrayList<BeldarioModel> arrayData) {
        this.arrayData = arrayData;
    }

    public void setArrayType(String arrayType) {
        this.arrayType = arrayType;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(BeldarioModel data) {
        this.data = data;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(Map<String, Object> value) {
        this.value = value;
    }

    public ApiResponse() {
    }
}
