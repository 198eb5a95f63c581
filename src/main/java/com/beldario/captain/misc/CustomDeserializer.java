/*
 * Builds an ApiResponse from the envelope JSON of an API reply for Gson. parseResponse copies the
 * Error, Code, Message and Value members. It then reads the Type and ArrayType names and asks
 * modelTypeFor which model class, or ArrayList of it, the Data and ArrayData members should
 * become. Nested members are deserialized through the JsonDeserializationContext, so adapters
 * registered on the same Gson instance apply to them. Members absent from the JSON leave the
 * ApiResponse defaults in place.
 */
package com.beldario.captain.misc;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.Document;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.DriverTrip;
import com.beldario.captain.models.Message;
import com.beldario.captain.models.PublicRoute;
import com.beldario.captain.models.PublicRouteSearch;
import com.beldario.captain.models.StatisticsModel;
import com.beldario.captain.models.SupportChat;
import com.beldario.captain.models.TransactionsModel;
import com.beldario.captain.models.Trip;
import com.beldario.captain.models.UserDetails;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

/**
 * This class is used to deserialize API responses into our custom model classes
 */
public class CustomDeserializer implements JsonDeserializer<ApiResponse> {

    /**
     * This method maps a type name used in ApiResponse class to its respective model type
     *
     * @param type    the type name
     * @param isArray determines if it is an array type
     * @return the type specified, or null for an unknown name
     */
    public static Type modelTypeFor(String type, boolean isArray) {
        // type must not be null, since switching on a null String throws NullPointerException; a
        // name not listed leaves returnType null.
        Type returnType = null;
        switch (type) {
            case "driver":
                // An anonymous TypeToken subclass keeps the element type of ArrayList<Driver>,
                // which a plain Class cannot express; e.g. ("driver", true) gives
                // ArrayList<Driver> and ("driver", false) gives Driver.class.
                returnType = isArray ? (new TypeToken<ArrayList<Driver>>() {
                }).getType() : Driver.class;
                break;
            case "user_details":
                returnType = isArray ? (new TypeToken<ArrayList<UserDetails>>() {
                }).getType() : UserDetails.class;
                break;
            case "driver_trip":
                returnType = isArray ? (new TypeToken<ArrayList<DriverTrip>>() {
                }).getType() : DriverTrip.class;
                break;
            case "public_route":
                returnType = isArray ? (new TypeToken<ArrayList<PublicRoute>>() {
                }).getType() : PublicRoute.class;
                break;
            case "document":
                returnType = isArray ? (new TypeToken<ArrayList<Document>>() {
                }).getType() : Document.class;
                break;
            case "public_route_search":
                returnType = isArray ? (new TypeToken<ArrayList<PublicRouteSearch>>() {
                }).getType() : PublicRouteSearch.class;
                break;
            case "support_chat":
                returnType = isArray ? (new TypeToken<ArrayList<SupportChat>>() {
                }).getType() : SupportChat.class;
                break;
            case "message":
                returnType = isArray ? (new TypeToken<ArrayList<Message>>() {
                }).getType() : Message.class;
                break;
            case "statistics":
                returnType = isArray ? (new TypeToken<ArrayList<StatisticsModel>>() {
                }).getType() : StatisticsModel.class;
                break;
            case "trip":
                returnType = isArray ? (new TypeToken<ArrayList<Trip>>() {
                }).getType() : Trip.class;
                break;
            case "transactions":
                returnType = isArray ? (new TypeToken<ArrayList<TransactionsModel>>() {
                }).getType() : TransactionsModel.class;
                break;
        }
        return returnType;
    }

    @Override
    public ApiResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The requested typeOfT is not used; every call goes through parseResponse.
        return parseResponse(json, context);
    }

    public ApiResponse parseResponse(JsonElement json, JsonDeserializationContext context) {
        // The top-level element must be a JSON object for getAsJsonObject to succeed.
        JsonObject jsonObject = json.getAsJsonObject();

        ApiResponse parsed = new ApiResponse();
        // Each member is optional; e.g. {"Code":200} yields code 200, with error still true and
        // message still "" from the ApiResponse defaults.
        if (jsonObject.has("Error"))
            parsed.setError(jsonObject.get("Error").getAsBoolean());

        if (jsonObject.has("Code"))
            parsed.setCode(jsonObject.get("Code").getAsInt());

        if (jsonObject.has("Message"))
            parsed.setMessage(jsonObject.get("Message").getAsString());

        if (jsonObject.has("Value")) {
            JsonObject nestedObject = jsonObject.getAsJsonObject("Value");
            // Value is kept untyped, as a map of names to plain values rather than a model class.
            Type type = new TypeToken<Map<String, Object>>() {
            }.getType();
            parsed.setValue(context.deserialize(nestedObject, type));
        }

        if (jsonObject.has("Data")) {
            // Data is read only when Type is also present, so Data without Type is ignored; Type
            // is stored even when Data is JSON null.
            if (jsonObject.has("Type")) {
                String type = jsonObject.get("Type").getAsString();
                parsed.setType(type);
                // false selects the single-object type, e.g. Type "trip" turns Data into a Trip.
                Type modelType = modelTypeFor(type, false);
                JsonElement nestedObject = jsonObject.get("Data");
                // an explicit JSON null leaves the data unset
                if (!nestedObject.isJsonNull()) {
                    parsed.setData(context.deserialize(nestedObject, modelType));
                }
            }

        }

        if (jsonObject.has("ArrayData")) {
            if (jsonObject.has("ArrayType")) {
                String type = jsonObject.get("ArrayType").getAsString();
                parsed.setArrayType(type);
                // true selects the ArrayList form, e.g. ArrayType "message" turns ArrayData into
                // an ArrayList<Message>.
                Type modelType = modelTypeFor(type, true);
                JsonElement jsonArray = jsonObject.get("ArrayData");
                // As with Data, a JSON null ArrayData leaves arrayData null.
                if (!jsonArray.isJsonNull()) {
                    parsed.setArrayData(context.deserialize(jsonArray, modelType));
                }
            }
        }

        return parsed;
    }
}
