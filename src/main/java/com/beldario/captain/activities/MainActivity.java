package com.beldario.captain.activities;

import app.shared.common.utils.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.screens.BaseActivity;
import app.screens.UserRequestClickHandler;
import app.adapters.PassengerAdapter;
import app.adapters.StationSearchAdapter;
import app.api.SessionPreferences;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.clustering.ClusterManager;
import com.beldario.captain.R;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.DriverTrip;
import com.beldario.captain.models.PublicRouteSearch;
import com.beldario.captain.models.UserDetails;
import com.beldario.captain.models.UserRequest;
import com.beldario.captain.models.UserRequestItem;
import com.beldario.captain.services.OnTaskRemovedService;

import java.util.ArrayList;

/**
 * The driver's main screen: the current trip's passengers, a map of the route's user requests, a
 * destination search over the public routes, and a menu to the account screens.
 */
public class MainActivity extends BaseActivity implements PassengerAdapter.PassengerClickListener, OnMapReadyCallback {

    public static final String STATUS_CHANGED_ACTION = "com.beldario.captain.STATUS_CHANGED_ACTION";
    public static final int RATING_REQUEST = 1;
    public static final int SETTINGS_REQUEST = 2;

    /**
     * True while the screen exists. NotificationHandler sends its status broadcasts only then.
     */
    public static boolean isActive = false;
    /**
     * The screen that exists, for the cluster item click handler. Cleared in onDestroy.
     */
    public static MainActivity current;

    public Driver driver;
    public ArrayList<PublicRouteSearch> publicRoutes;
    public SessionPreferences sessionStore;

    public RecyclerView passengersRecyclerView;
    public PassengerAdapter passengerAdapter;
    public ArrayList<UserDetails> passengers = new ArrayList<>();
    public BottomSheetDialog userSheet;

    public AutoCompleteTextView destinationSearchText;
    public StationSearchAdapter stationSearchAdapter;

    // Google Map
    public MapView mapView;
    public GoogleMap map;
    public ClusterManager<UserRequestItem> clusterManager;
    public ArrayList<UserRequestItem> requestItems = new ArrayList<>();

    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra("Operation", 0)) {
                // A passenger cancelled, or a coupon was applied: Data holds the text to show
                case 1:
                case 2:
                    snackbar = Snackbar.make(findViewById(android.R.id.content), (String) intent.getSerializableExtra("Data"), Snackbar.LENGTH_LONG);
                    snackbar.show();
                    break;
                // The driver's state changed on the server: reload it through the splash screen
                case 14:
                    Intent splashIntent = new Intent(MainActivity.this, SplashScreen.class);
                    splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(splashIntent);
                    finish();
                    break;
            }
        }
    };

    /**
     * Called by UserRequestClickHandler: the tapped request becomes the selected one and the map
     * moves to it. Returns false when no screen shows that request.
     */
    public static boolean selectRequestItem(UserRequestItem item) {
        MainActivity activity = current;
        if (activity == null || !activity.requestItems.contains(item)) {
            return false;
        }
        // Only one request is selected at a time
        for (UserRequestItem requestItem : activity.requestItems) {
            requestItem.setSelected(requestItem == item);
        }
        activity.map.moveCamera(CameraUpdateFactory.newLatLng(item.getPosition()));
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        isActive = true;
        current = this;

        // Map view; it needs every lifecycle call forwarded, starting with the saved state here
        mapView = findViewById(R.id.map_view);
        mapView.onCreate(savedInstanceState);

        // Status changes sent by NotificationHandler
        registerReceiver(statusReceiver, new IntentFilter(STATUS_CHANGED_ACTION));

        Intent intent = getIntent();
        driver = (Driver) intent.getSerializableExtra("signed_in_driver");
        publicRoutes = (ArrayList<PublicRouteSearch>) intent.getSerializableExtra("public_routes");

        // Without a driver the splash screen loads one
        if (driver == null) {
            startActivity(new Intent(this, SplashScreen.class));
            finish();
            return;
        }

        // Relaunches the driver monitor if the app's task is removed during a trip
        startService(new Intent(this, OnTaskRemovedService.class));

        // The session is in a trip exactly while the driver has a current trip
        sessionStore = new SessionPreferences(this);
        DriverTrip trip = driver.getCurrentTrip();
        if (trip != null) {
            sessionStore.setInTrip(true);
            sessionStore.setTripNumber(trip.getTripNumber());
            AppUtils.startDriverMonitor(this);
            // The same objects as the driver's, so a rating's mark is saved with the driver
            passengers.addAll(trip.getUsersDetails());
            for (UserRequest userRequest : trip.getPublicRoute().getUsersRequests()) {
                requestItems.add(new UserRequestItem(userRequest));
            }
        } else {
            sessionStore.setInTrip(false);
            sessionStore.setTripNumber("");
        }

        // Passengers
        passengersRecyclerView = findViewById(R.id.passengers_recycler_view);
        passengersRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        passengerAdapter = new PassengerAdapter(passengers, this, AppUtils.getPicasso(this));
        passengersRecyclerView.setAdapter(passengerAdapter);

        // Destination search over the public routes' end stations
        destinationSearchText = findViewById(R.id.destination_search_text_view);
        stationSearchAdapter = new StationSearchAdapter(this, android.R.layout.simple_dropdown_item_1line);
        if (publicRoutes != null) {
            stationSearchAdapter.allStations.addAll(publicRoutes);
        }
        destinationSearchText.setAdapter(stationSearchAdapter);
        destinationSearchText.setOnItemClickListener((parent, view, position, id) ->
                showEndStation(stationSearchAdapter.getItem(position)));

        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        // The route's user requests, clustered; a tap on one goes to UserRequestClickHandler
        clusterManager = new ClusterManager<>(this, map);
        clusterManager.setOnClusterItemClickListener(UserRequestClickHandler.INSTANCE);
        map.setOnMarkerClickListener(clusterManager);
        clusterManager.addItems(requestItems);
        clusterManager.cluster();

        // Starts on the first request, else on the default location
        LatLng start = requestItems.isEmpty() ? DriverAlertActivity.DEFAULT_LOCATION : requestItems.get(0).getPosition();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 13.f));
    }

    /**
     * Moves the map to the picked route's end station. Its location is {latitude, longitude}.
     */
    public void showEndStation(PublicRouteSearch route) {
        if (map == null) {
            return;
        }
        double[] location = route.getEndStation().getLocation();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location[0], location[1]), 15.f));
    }

    /**
     * Opened by PassengerAdapter when a passenger is tapped: call them, or rate them once.
     */
    public void showUserInteractionSheet(UserDetails userDetails) {
        userSheet = new BottomSheetDialog(this);
        userSheet.setContentView(R.layout.sheet_user_interaction);

        TextView nameText = userSheet.findViewById(R.id.sheet_user_name_text_view);
        Button callButton = userSheet.findViewById(R.id.call_button);
        Button rateButton = userSheet.findViewById(R.id.rate_button);
        nameText.setText(userDetails.getUserName());

        callButton.setOnClickListener(v -> {
            userSheet.dismiss();
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + userDetails.getMobileNumber())));
        });

        // A rated passenger is completed and is not rated again
        rateButton.setVisibility(userDetails.isCompleted() ? View.GONE : View.VISIBLE);
        rateButton.setOnClickListener(v -> {
            userSheet.dismiss();
            Intent intent = new Intent(this, RatingActivity.class);
            intent.putExtra("signed_in_driver", driver);
            intent.putExtra("user_details", userDetails);
            startActivityForResult(intent, RATING_REQUEST);
        });

        userSheet.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings answers with a result; the others are only shown
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivityForResult(new Intent(this, SettingsActivity.class).putExtra("signed_in_driver", driver), SETTINGS_REQUEST);
        } else if (id == R.id.action_statistics) {
            startActivity(new Intent(this, StatisticsActivity.class).putExtra("signed_in_driver", driver));
        } else if (id == R.id.action_trips_history) {
            startActivity(new Intent(this, TripsHistoryActivity.class).putExtra("signed_in_driver", driver));
        } else if (id == R.id.action_support) {
            startActivity(new Intent(this, SupportActivity.class).putExtra("signed_in_driver", driver));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == RATING_REQUEST) {
            // The rated passenger is completed
            String userId = data.getStringExtra("UserId");
            for (UserDetails passenger : passengers) {
                if (userId.equals(passenger.getUserId())) {
                    passenger.setCompleted(true);
                }
            }
            passengerAdapter.notifyDataSetChanged();
        } else if (requestCode == SETTINGS_REQUEST && data.getIntExtra("request_result", 0) == 2) {
            // The driver signed out in settings
            signOut(2);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer main screen may already exist
        if (current == this) {
            isActive = false;
            current = null;
        }
        mapView.onDestroy();
        unregisterReceiver(statusReceiver);
        if (userSheet != null) {
            userSheet.dismiss();
        }
    }
}
