/*
 * Base for the Robolectric tests. Before each test it makes sure one BackendServer is running,
 * points ApiClient at it, resets static state and registers Picasso's provider. Helpers build
 * state through real API calls. call posts one request and waits. signedInDriver takes a new
 * mobile number through SignIn and Verify, and optionally through SignUp, UploadDocuments and
 * Start. acceptedTrip and finishedTrip add a trip on route 1. waitFor and waitForImage pump the
 * main looper so that asynchronous results can be asserted.
 */
package com.beldario.captain;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.api.ApiClient;
import app.api.SessionPreferences;
import app.utils.SessionTokenCache;

import backend.BackendServer;

import com.app.network.common.ApiCallback;
import com.app.network.common.UploadPart;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.ServerResponse;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

//
// Plays Android's host for the job tests: the backend stand-in on 127.0.0.1 with the app pointed at
// it, Picasso's provider, and drivers made through the real ApiClient
//
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Started on port 0 so the system picks a free port, and kept in a static field so that later
     * tests reuse the same server.
     */
    public static BackendServer backend;
    /**
     * Static and only ever incremented, so each newMobileNumber call in the JVM yields a number
     * not used earlier in the run.
     */
    public static int nextNumber = 100;
    public Context context;

    @Before
    public void startHost() throws IOException {
        if (backend == null) {
            backend = BackendServer.start(0);
        }
        // Set before every test because some tests point baseUrl elsewhere while they run.
        ApiClient.baseUrl = backend.baseUrl();
        // Static state that Android would drop with the process
        SessionTokenCache.sessionToken = null;
        FirebaseJobDispatcher.jobs.clear();
        com.beldario.captain.activities.SupportActivity.isResumed = false;
        context = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = context.getPackageName() + ".com.squareup.picasso";
        // PicassoProvider is created explicitly, with an authority built from the package name,
        // before any screen loads an image.
        Robolectric.buildContentProvider(PicassoProvider.class).create(info);
    }

    // Runs the main looper until the condition holds: replies arrive on ApiClient's own threads
    public static void waitFor(BooleanSupplier condition) {
        // Fails after 15 seconds. Each pass runs pending main-looper work and then sleeps 20 ms so
        // the client's threads can deliver their replies.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle after the condition holds runs any work that the reply posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Picasso waits for a frame and batches its replies on its own looper: the clock moves on
    public static void waitForImage(BooleanSupplier loaded) {
        waitFor(() -> {
            // Each poll moves the main looper's clock on by 100 ms so that delayed work, such as
            // waiting for a frame, becomes due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return loaded.getAsBoolean();
        });
    }

    public static String newMobileNumber() {
        // With nextNumber at 100 this gives +249900000100, and the eight-digit field keeps every
        // number the same length.
        return String.format(java.util.Locale.US, "+2499%08d", nextNumber++);
    }

    // One request through the real ApiClient, waited for
    public static ApiResponse call(String token, String function, Map<String, String> params, ArrayList<UploadPart> files) {
        // The one-element array lets the anonymous callback hand the reply back. onError counts
        // the latch down without storing anything, so a failed call returns null.
        ApiResponse[] reply = new ApiResponse[1];
        CountDownLatch done = new CountDownLatch(1);
        new ApiClient(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response, String function) {
                reply[0] = response;
                done.countDown();
            }

            @Override
            public void onError(ServerResponse response, String function) {
                done.countDown();
            }

            @Override
            public void onProgress(int percent, String function) {
            }
        }, token).postAsync("Drivers", function, params, files);
        try {
            // The await result is ignored, so after 15 seconds without a reply the method returns
            // null instead of failing.
            done.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return reply[0];
    }

    public static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        // Reads the arguments as key, value pairs. An odd count throws on the last key, and a
        // repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    public File imageFile(String name) throws IOException {
        // A 4x4 PNG in the cache directory, where the same name overwrites the earlier file.
        File file = new File(context.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // The three required documents, one image file each
    public ArrayList<UploadPart> documentParts() throws IOException {
        ArrayList<UploadPart> parts = new ArrayList<>();
        for (String slug : new String[]{"driving_licence", "vehicle_registration", "national_id"}) {
            parts.add(new UploadPart(slug, "image/png", "png", imageFile(slug)));
        }
        return parts;
    }

    // A driver signed in (SignIn, Verify) with the session stored as SignInActivity stores it;
    // signUp and documents take it further, approve makes it a working driver
    public Driver signedInDriver(boolean signUp, boolean documents, boolean approve) throws IOException {
        String mobile = newMobileNumber();
        call(null, "SignIn", params("MobileNumber", mobile, "DeviceId", "d", "Channel", "sms", "Locale", "en"), null);
        // The verification code is read back from the backend for the number just signed in.
        ApiResponse verified = call(null, "Verify", params("MobileNumber", mobile, "VerificationCode", backend.lastCode(mobile), "Data", "iid"), null);
        String token = (String) verified.getValue().get("AuthorizationToken");
        Driver driver = (Driver) verified.getData();
        SessionPreferences session = new SessionPreferences(context);
        session.setSessionToken(token);
        session.setUid(driver.getUid());
        session.setMobileNumber(mobile);
        if (signUp) {
            ArrayList<UploadPart> photo = new ArrayList<>();
            photo.add(new UploadPart("PhotoFile", "image/png", "png", imageFile("photo")));
            // The driver from the SignUp reply replaces the earlier one, so the later steps use
            // that reply's uid.
            driver = (Driver) call(token, "SignUp", params("Uid", driver.getUid(), "Name", "Sami Driver", "Gender", "1",
                    "WhatsAppNumber", mobile, "City", "1", "Neighborhood", "Riyadh", "NumberOfSeats", "4",
                    "VehicleNumber", "KH 1234", "ModelYear", "2015", "AirConditioner", "true"), photo).getData();
        }
        if (documents) {
            call(token, "UploadDocuments", params("Uid", driver.getUid()), documentParts());
        }
        if (approve) {
            // Approval is set on the backend directly, and Start is then called so the returned
            // driver reflects the approved state.
            backend.approveDriver(driver.getUid());
            driver = (Driver) call(token, "Start", params("Uid", driver.getUid(), "InstanceId", "iid", "AppVersion", "13", "DeviceType", "0"), null).getData();
        }
        return driver;
    }

    // A passenger's request on route 1 accepted through DriverAccepted: the driver with its current trip
    public Driver acceptedTrip(Driver driver, int passengers) {
        Map<String, String> push = backend.requestTrip(driver.getUid(), 1, "Huda", 2, passengers);
        // The backend builds the request push for route 1. Its Data field is JSON whose Id and
        // UserId name the trip and the passenger that DriverAccepted then accepts.
        com.google.gson.JsonObject request = com.google.gson.JsonParser.parseString(push.get("Data")).getAsJsonObject();
        return (Driver) call(new SessionPreferences(context).getSessionToken(), "DriverAccepted", params("Uid", driver.getUid(),
                "TripId", request.get("Id").getAsString(), "UserId", request.get("UserId").getAsString()), null).getData();
    }

    // A trip on route 1 with one passenger, accepted through DriverAccepted and finished by the operator
    public BackendServer.Trip finishedTrip(Driver driver) {
        acceptedTrip(driver, 1);
        backend.finishTrip(driver.getUid());
        java.util.List<BackendServer.Trip> history = backend.drivers.get(driver.getUid()).history;
        // The finished trip is the last entry in the driver's history on the backend.
        return history.get(history.size() - 1);
    }
}
