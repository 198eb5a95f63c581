/*
 * Serves the driver app's API and stored files from in-memory maps. The API and file handlers and
 * the operator methods hold the server's own lock while they read or change that state. handleApi
 * parses the query and body into a Form before taking the lock. It then checks the path, the
 * bearer token (except for SignIn and Verify) and that the form's Uid is the token's driver, and
 * call passes the request by function name to a handler, which builds the envelope with reply and
 * data. Operator methods change the same maps and only build push messages. The ids it creates
 * come from the nextNumber counter, and tokens and Uids come from random UUIDs.
 */
package backend;

// Stands in for the app's HTTP backend (<base>/Api/Drivers/<Function>), which can't be had here.
// Plain JVM: the JDK's HttpServer on 127.0.0.1 and Gson. The state lives in memory and starts from
// /backend/seed.json (stubs/backend/seed.json). Every reply is the ApiResponse envelope with
// PascalCase keys: Error, Code, Message, Value, Type, Data, ArrayType, ArrayData.
//
// In-process: BackendServer server = BackendServer.start(0); server.baseUrl(); server.stop();
// Operator actions: the public methods below; each returns the push message the app receives.
//
// Codes (Code of the envelope):
//    1  success; a driver's: approved
//   -3  app version below the minimum (Start)
//   -4  documents uploaded, awaiting review (Start, UploadDocuments)
//   -5  the Uid is not the signed-in driver's (auth error)
//   -6  wrong verification code, or none requested (Verify)
//   -7  a field is missing or malformed
//   -8  unknown Uid (auth error)
//   -9  not signed up (Verify, Start, UploadDocuments)
//  -10  documents missing, or an unknown document slug (Verify, SignUp, Start, UploadDocuments)
//  -11  the trip request was already taken (DriverAccepted)
//  -12  the driver has no current trip (UpdateLocation)
//  -13  no such trip request, or it was withdrawn (DriverAccepted)
//  -15  no such passenger on that trip (RateUser)
//  -27  too many code requests for the number (SignIn: 5 an hour)
//  -29  the passenger was already rated on that trip (RateUser)
//  -36  coming soon (Start; not an error)
// HTTP: 401 for a missing or unknown token, 404 for an unknown path, 500 for a fault in the
// stand-in itself.

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    // Formats: times shown as sent (chat CreatedAt, trip StartTime, due TimeAdded, PaymentTime),
    // Date fields (StatisticsModel.PickedDate, ISO 8601) and the Date asked for by GetStatistics.
    public static final String TIME_FORMAT = "d-M-yyyy H:mm";
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DAY_FORMAT = "d/M/yyyy";
    public static final int MAX_CODES_PER_HOUR = 5;
    public static final int PAGE_SIZE = 10;
    public static final String[] COLORS = {"#E53935", "#1E88E5", "#43A047", "#FB8C00", "#8E24AA"};

    public final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
    public final Random random = new Random();
    public HttpServer server;
    public Seed seed;
    public boolean comingSoon;
    public int nextNumber = 100001;

    public final Map<String, Driver> drivers = new LinkedHashMap<>();   // by uid
    public final Map<String, String> tokens = new HashMap<>();          // token -> uid
    public final Map<String, String> pendingCodes = new HashMap<>();    // mobile -> code to verify
    public final Map<String, String> sentCodes = new HashMap<>();       // mobile -> last code sent
    public final Map<String, List<Long>> codeTimes = new HashMap<>();   // mobile -> times sent
    public final Map<String, TripRequest> requests = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();           // path under /Files/

    //
    // Model (JSON keys are the PascalCase field names; transient fields stay in the server)
    //
    public static class Seed {
        public int minimumAppVersion;
        public String supportPhoneNumber, comingSoonEnglishMessage, comingSoonArabicMessage;
        public String approvedEnglishMessage, approvedArabicMessage, guaranteeText;
        public boolean comingSoon;
        public double commissionRate;
        public List<Document> documents;
        public List<Station> stations;
        public List<Route> routes;
    }

    public static class Document {
        public String id, name, slug;
        public boolean isOptional;
    }

    public static class Station {
        public String id, title, placeId;
        public int number;
        public double[] location;
    }

    public static class Route {
        public String id, polyline, arabicTitle, englishTitle;
        public int number, startStation, endStation;
        public double fare, airConditionedFare;
    }

    public static class Location {
        public double latitude, longitude;
        public String title;

        public Location(double latitude, double longitude, String title) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.title = title;
        }
    }

    public static class Driver {
        public String id, uid, name, mobileNumber, email, photoUrl, vehicleNumber, vehicleDescription;
        public int gender, status, numberOfSeats, modelYear;
        public float rate;
        public boolean isActive, airConditioner;
        public transient String instanceId, whatsAppNumber, city, neighborhood;
        public transient Double latitude, longitude;
        public transient Trip currentTrip;
        public transient Set<String> documents = new HashSet<>();
        public transient List<Trip> history = new ArrayList<>();
        public transient List<Due> dues = new ArrayList<>();
        public transient List<Payment> payments = new ArrayList<>();
        public transient List<Message> chat = new ArrayList<>();
    }

    // A passenger on a trip (UserDetails)
    public static class Passenger {
        public String userId, userName, userPhoto, mobileNumber, color;
        public Location start, end;
        public float rate, couponAmount, price;
        public boolean usedCoupon, isCompleted;
        public int distance, status;
        public transient int numberOfPassengers;
        public transient Float rating;
    }

    // A pending trip request as pushed by operation 3 (TripRequestModel)
    public static class TripRequest {
        public String id, userName, userId;
        public Location start, end;
        public int numberOfPassengers, distance, responseTime, gender;
        public float price;
        public transient String uid, mobileNumber, state = "pending", acceptedBy;
        public transient int routeNumber;
        public transient long createdAt;
    }

    // A trip: the current one (DriverTrip, built in tripJson) and a finished one (Trip)
    public static class Trip {
        public String id, tripNumber, startTime;
        public Location start, end;
        public float totalFare;
        public transient Route route;
        public transient List<Passenger> passengers = new ArrayList<>();
        public transient long started, ended;
    }

    public static class Due {
        public String id, timeAdded, transactionNumber, tripNumber;
        public float amount;
    }

    public static class Payment {
        public String id, transactionNumber, paymentTime;
        public float amount;
    }

    public static class Message {
        public String id, messageContent, createdAt;
        public boolean isAdmin;
    }

    // A parsed request: its fields and file parts
    public static class Form {
        public Map<String, String> fields = new HashMap<>();
        public Map<String, byte[]> files = new HashMap<>();
        public Map<String, String> fileNames = new HashMap<>();

        public String get(String key) {
            return fields.get(key);
        }
    }

    //
    // Start and stop
    //
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer();
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json")) {
            backend.seed = backend.gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        }
        backend.comingSoon = backend.seed.comingSoon;
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        backend.server.createContext("/Api/", backend::handleApi);
        backend.server.createContext("/Files/", backend::handleFile);
        backend.server.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    //
    // The app's API
    //
    public void handleApi(HttpExchange exchange) throws IOException {
        Form form = readForm(exchange);
        String[] path = exchange.getRequestURI().getPath().split("/");
        int status = 200;
        JsonObject reply;
        synchronized (this) {
            String uid = null;
            if (path.length != 4 || !path[2].equals("Drivers")) {
                status = 404;
                reply = reply(true, -7, "Unknown function");
            } else if (!path[3].equals("SignIn") && !path[3].equals("Verify")
                    && (uid = tokenUid(exchange.getRequestHeaders().getFirst("Authorization"))) == null) {
                status = 401;
                reply = reply(true, -5, "Unknown token");
            } else if (uid != null && empty(form.get("Uid"))) {
                reply = reply(true, -7, "Uid is required");
            } else if (uid != null && !drivers.containsKey(form.get("Uid"))) {
                reply = reply(true, -8, "Unknown Uid");
            } else if (uid != null && !uid.equals(form.get("Uid"))) {
                reply = reply(true, -5, "The Uid is not the signed-in driver's");
            } else {
                Driver driver = uid == null ? null : drivers.get(uid);
                try {
                    reply = call(path[3], form, driver);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status = 500;
                    reply = reply(true, -7, String.valueOf(e));
                }
                if (reply == null) {
                    status = 404;
                    reply = reply(true, -7, "Unknown function");
                }
            }
        }
        send(exchange, status, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    public JsonObject call(String function, Form form, Driver driver) {
        switch (function) {
            case "SignIn": return signIn(form);
            case "Verify": return verify(form);
            case "SignUp": return signUp(form, driver);
            case "Start": return start(form, driver);
            case "GetDocuments": return getDocuments();
            case "UploadDocuments": return uploadDocuments(form, driver);
            case "DriverAccepted": return driverAccepted(form, driver);
            case "RateUser": return rateUser(form, driver);
            case "GetBalance": return getBalance(driver);
            case "GetTransactions": return getTransactions(driver);
            case "GetTrips": return getTrips(form, driver);
            case "GetStatistics": return getStatistics(form, driver);
            case "GetSupportChat": return getSupportChat(driver);
            case "SendChatMessage": return sendChatMessage(form, driver);
            case "UpdateLocation": return updateLocation(form, driver);
        }
        return null;
    }

    public JsonObject signIn(Form form) {
        String mobile = form.get("MobileNumber"), channel = form.get("Channel");
        if (empty(mobile) || empty(channel)) return reply(true, -7, "MobileNumber and Channel are required");
        long now = System.currentTimeMillis();
        List<Long> times = codeTimes.computeIfAbsent(mobile, k -> new ArrayList<>());
        times.removeIf(time -> now - time > 3600000L);
        if (times.size() >= MAX_CODES_PER_HOUR) return reply(true, -27, "Too many code requests for this number");
        times.add(now);
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        pendingCodes.put(mobile, code);
        sentCodes.put(mobile, code);
        // "Sent" by the channel: logged, and readable through lastCode
        System.out.println(String.format(Locale.US, "[backend] %s to %s: verification code %s", channel, mobile, code));
        JsonObject reply = reply(false, 1, "Code sent");
        reply.add("Value", object("MobileNumber", mobile, "Channel", channel));
        return reply;
    }

    public JsonObject verify(Form form) {
        String mobile = form.get("MobileNumber"), code = form.get("VerificationCode");
        if (empty(mobile) || code == null || !code.equals(pendingCodes.get(mobile)))
            return reply(true, -6, "Wrong verification code");
        pendingCodes.remove(mobile);
        Driver driver = null;
        for (Driver each : drivers.values()) {
            if (each.mobileNumber.equals(mobile)) driver = each;
        }
        if (driver == null) {
            driver = new Driver();
            driver.id = String.valueOf(nextNumber++);
            driver.uid = UUID.randomUUID().toString();
            driver.mobileNumber = mobile;
            driver.status = -9;
            drivers.put(driver.uid, driver);
        }
        if (!empty(form.get("Data"))) driver.instanceId = form.get("Data");
        // A new token ends the driver's earlier session
        final String uid = driver.uid;
        tokens.values().removeIf(uid::equals);
        String token = UUID.randomUUID().toString();
        tokens.put(token, uid);
        JsonObject reply = reply(false, driver.status == 1 || driver.status == -9 ? driver.status : -10, "Verified");
        reply.add("Value", object("AuthorizationToken", token));
        return data(reply, "driver", driverJson(driver));
    }

    public JsonObject signUp(Form form, Driver driver) {
        for (String key : new String[]{"Name", "Gender", "WhatsAppNumber", "City", "Neighborhood", "NumberOfSeats", "VehicleNumber", "ModelYear", "AirConditioner"}) {
            if (empty(form.get(key))) return reply(true, -7, key + " is required");
        }
        try {
            driver.gender = Integer.parseInt(form.get("Gender"));
            driver.numberOfSeats = Integer.parseInt(form.get("NumberOfSeats"));
            driver.modelYear = Integer.parseInt(form.get("ModelYear"));
        } catch (NumberFormatException e) {
            return reply(true, -7, "Gender, NumberOfSeats and ModelYear are numbers");
        }
        driver.name = form.get("Name");
        driver.whatsAppNumber = form.get("WhatsAppNumber");
        driver.city = form.get("City");
        driver.neighborhood = form.get("Neighborhood");
        driver.vehicleNumber = form.get("VehicleNumber");
        driver.airConditioner = Boolean.parseBoolean(form.get("AirConditioner"));
        driver.email = form.get("Email");
        if (!empty(form.get("InstanceId"))) driver.instanceId = form.get("InstanceId");
        if (form.files.containsKey("PhotoFile")) {
            String path = driver.uid + "/photo" + extension(form.fileNames.get("PhotoFile"));
            files.put(path, form.files.get("PhotoFile"));
            driver.photoUrl = baseUrl() + "/Files/" + path;
        } else if (!empty(form.get("PhotoUrl"))) {
            driver.photoUrl = form.get("PhotoUrl");
        }
        if (driver.status == -9) driver.status = -10;
        return data(reply(false, driver.status == 1 ? 1 : -10, "Signed up"), "driver", driverJson(driver));
    }

    public JsonObject start(Form form, Driver driver) {
        if (!empty(form.get("InstanceId"))) driver.instanceId = form.get("InstanceId");
        int version;
        try {
            version = Integer.parseInt(form.get("AppVersion"));
        } catch (NumberFormatException e) {
            version = 0;
        }
        if (version < seed.minimumAppVersion) return reply(true, -3, "Please update the app");
        if (driver.status == -9) return data(reply(true, -9, "Not signed up"), "driver", driverJson(driver));
        if (driver.status == -10) return data(reply(true, -10, "Documents missing"), "driver", driverJson(driver));
        if (driver.status == -4) return reply(true, -4, "Documents awaiting review");
        JsonObject reply;
        if (comingSoon) {
            reply = reply(false, -36, "Coming soon");
            JsonObject value = object("ComingSoonEnglishMessage", seed.comingSoonEnglishMessage, "ComingSoonArabicMessage", seed.comingSoonArabicMessage);
            int count = 0;
            for (Driver each : drivers.values()) {
                if (each.status != -9) count++;
            }
            value.addProperty("ComingSoonCount", count);
            reply.add("Value", value);
        } else {
            reply = reply(false, 1, "Started");
        }
        JsonArray routes = new JsonArray();
        for (Route route : seed.routes) {
            JsonObject json = gson.toJsonTree(route).getAsJsonObject();
            json.addProperty("Count", pendingRequests(route.number).size());
            json.add("EndStationData", gson.toJsonTree(station(route.endStation)));
            routes.add(json);
        }
        reply.addProperty("ArrayType", "public_route_search");
        reply.add("ArrayData", routes);
        return data(reply, "driver", driverJson(driver));
    }

    public JsonObject getDocuments() {
        JsonObject reply = reply(false, 1, "Documents");
        reply.add("Value", object("Data", seed.supportPhoneNumber));
        reply.addProperty("ArrayType", "document");
        reply.add("ArrayData", gson.toJsonTree(seed.documents));
        return reply;
    }

    public JsonObject uploadDocuments(Form form, Driver driver) {
        for (String slug : form.files.keySet()) {
            if (document(slug) == null) return reply(true, -10, "Unknown document: " + slug);
        }
        if (driver.status == -9) return data(reply(true, -9, "Not signed up"), "driver", driverJson(driver));
        for (String slug : form.files.keySet()) {
            files.put(driver.uid + "/" + slug + extension(form.fileNames.get(slug)), form.files.get(slug));
            driver.documents.add(slug);
        }
        if (driver.status == 1) return data(reply(false, 1, "Documents uploaded"), "driver", driverJson(driver));
        for (Document document : seed.documents) {
            if (!document.isOptional && !driver.documents.contains(document.slug))
                return reply(true, -10, "Documents missing: " + document.slug);
        }
        driver.status = -4;
        return reply(true, -4, "Documents uploaded, awaiting review");
    }

    public JsonObject driverAccepted(Form form, Driver driver) {
        TripRequest request = requests.get(form.get("TripId"));
        if (request == null || !request.userId.equals(form.get("UserId")) || request.state.equals("withdrawn"))
            return reply(true, -13, "No such trip request");
        if (!request.state.equals("pending")) return reply(true, -11, "The trip request was already taken");
        request.state = "accepted";
        request.acceptedBy = driver.uid;
        Trip trip = driver.currentTrip;
        if (trip == null) {
            trip = new Trip();
            trip.id = String.valueOf(nextNumber++);
            trip.tripNumber = String.valueOf(nextNumber++);
            trip.route = route(request.routeNumber);
            trip.started = System.currentTimeMillis();
            trip.startTime = format(TIME_FORMAT, trip.started);
            driver.currentTrip = trip;
        }
        Passenger passenger = new Passenger();
        passenger.userId = request.userId;
        passenger.userName = request.userName;
        passenger.mobileNumber = request.mobileNumber;
        passenger.start = request.start;
        passenger.end = request.end;
        passenger.price = request.price;
        passenger.distance = request.distance;
        passenger.numberOfPassengers = request.numberOfPassengers;
        passenger.status = 3;
        passenger.color = COLORS[trip.passengers.size() % COLORS.length];
        trip.passengers.add(passenger);
        return data(reply(false, 1, "Trip accepted"), "driver", driverJson(driver));
    }

    public JsonObject rateUser(Form form, Driver driver) {
        Trip trip = null;
        List<Trip> trips = new ArrayList<>(driver.history);
        if (driver.currentTrip != null) trips.add(driver.currentTrip);
        for (Trip each : trips) {
            if (each.tripNumber.equals(form.get("TripNumber"))) trip = each;
        }
        Passenger passenger = trip == null ? null : passenger(trip, form.get("UserId"));
        if (passenger == null) return reply(true, -15, "No such passenger on this trip");
        if (passenger.rating != null) return reply(true, -29, "This passenger was already rated on this trip");
        try {
            passenger.rating = Float.parseFloat(form.get("Rating"));
        } catch (RuntimeException e) {
            return reply(true, -7, "Rating is a number");
        }
        passenger.isCompleted = true;
        return reply(false, 1, "Rated");
    }

    public JsonObject getBalance(Driver driver) {
        JsonObject reply = reply(false, 1, "Balance");
        JsonObject value = new JsonObject();
        value.addProperty("Data", total(driver.payments) - total(driver.dues));
        reply.add("Value", value);
        return reply;
    }

    public JsonObject getTransactions(Driver driver) {
        List<Due> dues = new ArrayList<>(driver.dues);
        List<Payment> payments = new ArrayList<>(driver.payments);
        Collections.reverse(dues);
        Collections.reverse(payments);
        JsonObject transactions = new JsonObject();
        transactions.add("Dues", gson.toJsonTree(dues));
        transactions.add("Payments", gson.toJsonTree(payments));
        transactions.addProperty("TotalDues", total(driver.dues));
        transactions.addProperty("TotalPayments", total(driver.payments));
        transactions.addProperty("NetAmount", total(driver.payments) - total(driver.dues));
        return data(reply(false, 1, "Transactions"), "transactions", transactions);
    }

    public JsonObject getTrips(Form form, Driver driver) {
        List<Trip> trips = new ArrayList<>(driver.history);
        Collections.reverse(trips);
        int from = 0;
        if (!empty(form.get("Data"))) {
            from = trips.size();
            for (int i = 0; i < trips.size(); i++) {
                if (trips.get(i).id.equals(form.get("Data"))) from = i + 1;
            }
        }
        JsonObject reply = reply(false, 1, "Trips");
        reply.addProperty("ArrayType", "trip");
        reply.add("ArrayData", gson.toJsonTree(trips.subList(from, Math.min(from + PAGE_SIZE, trips.size()))));
        return reply;
    }

    public JsonObject getStatistics(Form form, Driver driver) {
        Date day;
        try {
            day = new SimpleDateFormat(DAY_FORMAT, Locale.US).parse(form.get("Date"));
        } catch (ParseException | RuntimeException e) {
            return reply(true, -7, "Date is d/M/yyyy");
        }
        boolean showTrips = Boolean.parseBoolean(form.get("ShowTrips"));
        int numberOfRequests = 0, accepted = 0, rejected = 0, passengers = 0;
        for (TripRequest request : requests.values()) {
            if (!request.uid.equals(driver.uid) || !sameDay(day, request.createdAt)) continue;
            numberOfRequests++;
            // Rejected: not accepted in time (the app tells no rejection) or taken by another driver
            if (driver.uid.equals(request.acceptedBy)) accepted++;
            else if (!request.state.equals("withdrawn") && (!request.state.equals("pending")
                    || System.currentTimeMillis() - request.createdAt > request.responseTime * 1000L)) rejected++;
        }
        List<Trip> trips = new ArrayList<>();
        long seconds = 0;
        float earnings = 0;
        for (Trip trip : driver.history) {
            if (!sameDay(day, trip.started)) continue;
            trips.add(trip);
            seconds += (trip.ended - trip.started) / 1000;
            earnings += trip.totalFare;
            for (Passenger passenger : trip.passengers) passengers += passenger.numberOfPassengers;
        }
        JsonObject statistics = new JsonObject();
        statistics.addProperty("AcceptanceRate", numberOfRequests == 0 ? 0f : accepted * 100f / numberOfRequests);
        statistics.addProperty("NumberOfPassengers", passengers);
        statistics.addProperty("NumberOfRequests", numberOfRequests);
        statistics.addProperty("NumberOfRejectedRequests", rejected);
        statistics.addProperty("TotalWorkSeconds", seconds);
        statistics.addProperty("TotalEarnings", earnings);
        statistics.addProperty("PickedDate", format(DATE_FORMAT, day.getTime()));
        statistics.addProperty("ShowTrips", showTrips);
        statistics.addProperty("GuaranteeText", seed.guaranteeText);
        if (showTrips) statistics.add("Trips", gson.toJsonTree(trips));
        return data(reply(false, 1, "Statistics"), "statistics", statistics);
    }

    public JsonObject getSupportChat(Driver driver) {
        JsonObject chat = object("Id", "chat-" + driver.id, "DriverId", driver.id);
        chat.add("Messages", gson.toJsonTree(driver.chat));
        return data(reply(false, 1, "Support chat"), "support_chat", chat);
    }

    public JsonObject sendChatMessage(Form form, Driver driver) {
        if (empty(form.get("MessageContent"))) return reply(true, -7, "MessageContent is required");
        Message message = addMessage(driver, form.get("MessageContent"), false);
        return data(reply(false, 1, "Message sent"), "message", gson.toJsonTree(message));
    }

    public JsonObject updateLocation(Form form, Driver driver) {
        if (driver.currentTrip == null) return reply(true, -12, "No current trip");
        try {
            driver.latitude = Double.parseDouble(form.get("Latitude"));
            driver.longitude = Double.parseDouble(form.get("Longitude"));
        } catch (RuntimeException e) {
            return reply(true, -7, "Latitude and Longitude are numbers");
        }
        return reply(false, 1, "Location updated");
    }

    //
    // Operator actions (what the operator, passengers and support staff do); each returns the push
    // message the driver's app receives (Operation, Data, Uid), or null when nothing is pushed
    //
    public synchronized String lastCode(String mobileNumber) {
        return sentCodes.get(mobileNumber);
    }

    public synchronized Map<String, String> approveDriver(String uid) {
        Driver driver = driver(uid);
        if (driver.status == -9) throw new IllegalStateException("The driver has not signed up");
        driver.status = 1;
        driver.isActive = true;
        return push(4, object("en", seed.approvedEnglishMessage, "ar", seed.approvedArabicMessage, "default", seed.approvedEnglishMessage), uid);
    }

    // A passenger asks for a trip on the route, starting near the driver (else at the route's start)
    public synchronized Map<String, String> requestTrip(String uid, int routeNumber, String userName, int gender, int numberOfPassengers) {
        Driver driver = driver(uid);
        Route route = route(routeNumber);
        if (driver.status != 1) throw new IllegalStateException("The driver is not approved");
        if (route == null) throw new IllegalArgumentException("Unknown route " + routeNumber);
        Station start = station(route.startStation), end = station(route.endStation);
        TripRequest request = new TripRequest();
        request.id = String.valueOf(nextNumber++);
        request.userId = String.valueOf(nextNumber++);
        request.mobileNumber = String.format(Locale.US, "+2499%08d", Integer.parseInt(request.userId));
        request.userName = userName;
        request.gender = gender;
        request.numberOfPassengers = numberOfPassengers;
        request.start = driver.latitude == null ? new Location(start.location[0], start.location[1], start.title)
                : new Location(driver.latitude + 0.002, driver.longitude, start.title);
        request.end = new Location(end.location[0], end.location[1], end.title);
        request.distance = driver.latitude == null ? 0
                : (int) meters(driver.latitude, driver.longitude, request.start.latitude, request.start.longitude);
        request.responseTime = 30;
        request.price = (float) ((driver.airConditioner ? route.airConditionedFare : route.fare) * numberOfPassengers);
        request.uid = uid;
        request.routeNumber = routeNumber;
        request.createdAt = System.currentTimeMillis();
        requests.put(request.id, request);
        return push(3, gson.toJsonTree(request).getAsJsonObject(), uid);
    }

    // The passenger withdraws a pending request (nothing pushed) or leaves the trip (operation 1)
    public synchronized Map<String, String> cancelTrip(String userId) {
        TripRequest request = request(userId);
        if (request.state.equals("pending")) {
            request.state = "withdrawn";
            return null;
        }
        Driver driver = drivers.get(request.acceptedBy);
        Passenger passenger = driver.currentTrip == null ? null : passenger(driver.currentTrip, userId);
        if (passenger == null) throw new IllegalStateException("The passenger's trip is over");
        request.state = "cancelled";
        driver.currentTrip.passengers.remove(passenger);
        return push(1, object("TripNumber", driver.currentTrip.tripNumber, "Name", passenger.userName), driver.uid);
    }

    public synchronized Map<String, String> applyCoupon(String userId, float amount) {
        TripRequest request = request(userId);
        Driver driver = request.acceptedBy == null ? null : drivers.get(request.acceptedBy);
        Passenger passenger = driver == null || driver.currentTrip == null ? null : passenger(driver.currentTrip, userId);
        if (passenger == null) throw new IllegalStateException("The passenger is not on a trip");
        passenger.usedCoupon = true;
        passenger.couponAmount = amount;
        return push(2, object("TripNumber", driver.currentTrip.tripNumber, "Name", passenger.userName,
                "Amount", String.format(Locale.US, "%.2f", amount)), driver.uid);
    }

    // The trip enters the history; the commission becomes a due and the coupons a payment
    public synchronized Map<String, String> finishTrip(String uid) {
        Driver driver = driver(uid);
        Trip trip = driver.currentTrip;
        if (trip == null) throw new IllegalStateException("The driver has no current trip");
        trip.ended = System.currentTimeMillis();
        float coupons = 0;
        for (Passenger passenger : trip.passengers) {
            passenger.status = 6;
            trip.totalFare += passenger.price;
            coupons += passenger.couponAmount;
        }
        Station start = station(trip.route.startStation), end = station(trip.route.endStation);
        trip.start = trip.passengers.isEmpty() ? new Location(start.location[0], start.location[1], start.title) : trip.passengers.get(0).start;
        trip.end = new Location(end.location[0], end.location[1], end.title);
        driver.history.add(trip);
        driver.currentTrip = null;
        String time = format(TIME_FORMAT, trip.ended);
        float commission = (float) (trip.totalFare * seed.commissionRate);
        if (commission > 0) {
            Due due = new Due();
            due.id = String.valueOf(nextNumber++);
            due.transactionNumber = String.valueOf(nextNumber++);
            due.tripNumber = trip.tripNumber;
            due.timeAdded = time;
            due.amount = commission;
            driver.dues.add(due);
        }
        if (coupons > 0) {
            Payment payment = new Payment();
            payment.id = String.valueOf(nextNumber++);
            payment.transactionNumber = String.valueOf(nextNumber++);
            payment.paymentTime = time;
            payment.amount = coupons;
            driver.payments.add(payment);
        }
        return push(14, new JsonObject(), uid);
    }

    public synchronized Map<String, String> supportReply(String uid, String messageContent) {
        addMessage(driver(uid), messageContent, true);
        return push(5, new JsonObject(), uid);
    }

    // News for every driver (operation 4): the text per language, with a link to open when given
    public synchronized Map<String, String> announce(String english, String arabic, String link) {
        JsonObject data = object("en", english, "ar", arabic, "default", english);
        if (!empty(link)) data.addProperty("link", link);
        return push(4, data, "");
    }

    public synchronized Map<String, String> setComingSoon(boolean on) {
        comingSoon = on;
        JsonObject data = new JsonObject();
        data.addProperty("ComingSoonAlert", on);
        return push(15, data, "");
    }

    // Stored photos and documents
    public void handleFile(HttpExchange exchange) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = files.get(exchange.getRequestURI().getPath().substring("/Files/".length()));
        }
        exchange.getRequestBody().readAllBytes();
        if (bytes == null) send(exchange, 404, new byte[0], "text/plain");
        else send(exchange, 200, bytes, "application/octet-stream");
    }

    //
    // Helpers
    //
    public String tokenUid(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
    }

    public Driver driver(String uid) {
        Driver driver = uid == null ? null : drivers.get(uid);
        if (driver == null) throw new IllegalArgumentException("Unknown Uid " + uid);
        return driver;
    }

    // The passenger's latest request that was not withdrawn
    public TripRequest request(String userId) {
        TripRequest found = null;
        for (TripRequest request : requests.values()) {
            if (request.userId.equals(userId) && !request.state.equals("withdrawn")) found = request;
        }
        if (found == null) throw new IllegalArgumentException("No request of user " + userId);
        return found;
    }

    public List<TripRequest> pendingRequests(int routeNumber) {
        List<TripRequest> pending = new ArrayList<>();
        for (TripRequest request : requests.values()) {
            if (request.routeNumber == routeNumber && request.state.equals("pending")) pending.add(request);
        }
        return pending;
    }

    public Passenger passenger(Trip trip, String userId) {
        for (Passenger passenger : trip.passengers) {
            if (passenger.userId.equals(userId)) return passenger;
        }
        return null;
    }

    public Route route(int number) {
        for (Route route : seed.routes) {
            if (route.number == number) return route;
        }
        return null;
    }

    public Station station(int number) {
        for (Station station : seed.stations) {
            if (station.number == number) return station;
        }
        return null;
    }

    public Document document(String slug) {
        for (Document document : seed.documents) {
            if (document.slug.equals(slug)) return document;
        }
        return null;
    }

    public Message addMessage(Driver driver, String content, boolean isAdmin) {
        Message message = new Message();
        message.id = String.valueOf(nextNumber++);
        message.messageContent = content;
        message.createdAt = format(TIME_FORMAT, System.currentTimeMillis());
        message.isAdmin = isAdmin;
        driver.chat.add(message);
        return message;
    }

    // The driver with its current trip (DriverTrip: the route with its pending requests, the passengers)
    public JsonObject driverJson(Driver driver) {
        JsonObject json = gson.toJsonTree(driver).getAsJsonObject();
        Trip trip = driver.currentTrip;
        if (trip != null) {
            JsonObject route = gson.toJsonTree(trip.route).getAsJsonObject();
            JsonArray usersRequests = new JsonArray();
            for (TripRequest request : pendingRequests(trip.route.number)) {
                JsonObject position = new JsonObject();
                position.addProperty("Latitude", request.start.latitude);
                position.addProperty("Longitude", request.start.longitude);
                usersRequests.add(position);
            }
            route.addProperty("Count", usersRequests.size());
            route.add("UsersRequests", usersRequests);
            JsonObject current = object("Id", trip.id, "TripNumber", trip.tripNumber);
            current.add("PublicRoute", route);
            current.add("UsersDetails", gson.toJsonTree(trip.passengers));
            json.add("CurrentTrip", current);
        }
        return json;
    }

    public Map<String, String> push(int operation, JsonObject data, String uid) {
        Map<String, String> message = new LinkedHashMap<>();
        message.put("Operation", String.valueOf(operation));
        message.put("Data", data.toString());
        message.put("Uid", uid);
        return message;
    }

    public static JsonObject reply(boolean error, int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Error", error);
        reply.addProperty("Code", code);
        reply.addProperty("Message", message);
        return reply;
    }

    public static JsonObject data(JsonObject reply, String type, JsonElement data) {
        reply.addProperty("Type", type);
        reply.add("Data", data);
        return reply;
    }

    // An object of string properties from key, value pairs
    public static JsonObject object(String... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) json.addProperty(pairs[i], pairs[i + 1]);
        return json;
    }

    public static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static String extension(String fileName) {
        return fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "";
    }

    public static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    public static boolean sameDay(Date day, long time) {
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        a.setTime(day);
        b.setTimeInMillis(time);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static float total(List<?> entries) {
        float total = 0;
        for (Object entry : entries) total += entry instanceof Due ? ((Due) entry).amount : ((Payment) entry).amount;
        return total;
    }

    public static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    //
    // Requests: query string, then a multipart or url-encoded body
    //
    public static Form readForm(HttpExchange exchange) throws IOException {
        Form form = new Form();
        byte[] body = exchange.getRequestBody().readAllBytes();
        decodeUrlEncoded(exchange.getRequestURI().getRawQuery(), form);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null) return form;
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (contentType.startsWith("multipart/form-data") && boundary.find()) {
            readMultipart(body, ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1), form);
        } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
            decodeUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
        }
        return form;
    }

    public static void decodeUrlEncoded(String text, Form form) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // Each part: --boundary CRLF headers CRLF CRLF content CRLF; the last boundary ends with "--"
    public static void readMultipart(byte[] body, byte[] delimiter, Form form) {
        Pattern namePattern = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
        Pattern fileNamePattern = Pattern.compile("filename=\"([^\"]*)\"");
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String name = null, fileName = null;
            for (String header : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                if (!header.toLowerCase(Locale.US).startsWith("content-disposition:")) continue;
                String disposition = header.substring(header.indexOf(':') + 1);
                Matcher nameMatcher = namePattern.matcher(disposition), fileMatcher = fileNamePattern.matcher(disposition);
                if (nameMatcher.find()) name = nameMatcher.group(1);
                if (fileMatcher.find()) fileName = fileMatcher.group(1);
            }
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            if (name != null && fileName != null) {
                form.files.put(name, content);
                form.fileNames.put(name, fileName);
            } else if (name != null) {
                form.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            position = next;
        }
    }

    public static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    public static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
