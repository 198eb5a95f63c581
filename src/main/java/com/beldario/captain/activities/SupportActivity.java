package com.beldario.captain.activities;

import app.shared.common.utils.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.MessageAdapter;
import app.api.ApiClient;
import app.api.SessionPreferences;
import app.screens.BaseActivity;
import com.app.network.common.ApiCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.beldario.captain.R;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.Message;
import com.beldario.captain.models.ServerResponse;
import com.beldario.captain.models.SupportChat;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * User interface for sending messages to the support team.
 */
public class SupportActivity extends BaseActivity implements ApiCallback {

    /**
     * Static, so it is shared by every instance: true only between onResume and onPause. Other
     * code can read it without holding a reference to this activity.
     */
    public static boolean isResumed;

    /**
     * Model representing the application's user.
     */
    public Driver driver;

    /**
     * Preferences that store the current session.
     */
    public SessionPreferences tokenStore;

    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public MessageAdapter chatAdapter;

    public EditText messageEditText;
    public FloatingActionButton sendButton;

    public SwipeRefreshLayout swipeLayout;
    public SwipeRefreshLayout.OnRefreshListener refreshListener;

    public SupportChat chat;

    /**
     * An instance of {@link ApiClient} used to perform network requests to the server.
     */
    public ApiClient apiClient;

    /**
     * A BroadcastReceiver implementation listening for changes in network availability.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts arrive on loss as well as on regain. The chat is reloaded
            // only when the network is available right now.
            if (AppUtils.isNetworkAvailable(SupportActivity.this)) {
                // Submit the network request again to get the support chat.
                loadChat();
            }
        }

    };

    /**
     * A BroadcastReceiver implementation listening for when the driver's operation is updated.
     */
    public BroadcastReceiver operationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without an "Operation" extra is ignored. A missing or non-int value yields
            // -1, which matches no case.
            if (intent != null && intent.hasExtra("Operation")) {
                // Get the operation.
                int operation = intent.getIntExtra("Operation", -1);

                // Only operation 5 reloads the chat; every other value is ignored.
                switch (operation) {
                    case 5:
                        loadChat();
                        break;
                }
            }
        }

    };

    /*
     * Override from Activity.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the content view to activity_support.xml.
        setContentView(R.layout.activity_support);

        // Register the receivers.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Both receivers are registered before any early return. onDestroy unregisters them
        // unconditionally, and unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerReceiver(operationReceiver, new IntentFilter("com.beldario.captain.STATUS_CHANGED_ACTION"));

        // Get the model from the parameters.
        Intent intent = getIntent();
        // The launching intent wins over saved state. The saved copy is used only when the intent
        // carries no driver.
        if (intent != null && intent.hasExtra("signed_in_driver")) {
            driver = (Driver) intent.getSerializableExtra("signed_in_driver");

        } else if (savedInstanceState != null && savedInstanceState.containsKey("signed_in_driver")) {
            driver = (Driver) savedInstanceState.getSerializable("signed_in_driver");
        }

        // Everything below, including every request's "Uid", assumes a non-null driver, so the
        // activity closes before any view is set up.
        if (driver == null) {
            finish();
            return;
        }

        /*
         * Get the token used for network requests.
         */
        tokenStore = new SessionPreferences(this);
        // The token is read once, so a token stored later is not seen by this client.
        apiClient = new ApiClient(this, tokenStore.getSessionToken());

        /*
         * Setup views and listeners.
         */
        messageEditText = findViewById(R.id.message_edit_text);
        sendButton = findViewById(R.id.send_fab);

        messageEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                sendButton.setEnabled(s != null && !s.toString().isEmpty());
            }
        });

        sendButton.setOnClickListener(this::sendMessage);

        swipeLayout = findViewById(R.id.swipe_layout);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        refreshListener = this::clearAndReload;
        swipeLayout.setOnRefreshListener(refreshListener);

        // Initialize the layout manager.
        recyclerView = swipeLayout.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize the adapter.
        chatAdapter = new MessageAdapter(new ArrayList<>());
        recyclerView.setAdapter(chatAdapter);

        // loadChat and the refresh below both need apiClient and driver, which is why this block
        // comes after their setup.
        if (savedInstanceState != null) {
            // Get the data to load into the view.
            if (savedInstanceState.containsKey("list_state")) {
                Parcelable listState = savedInstanceState.getParcelable("list_state");
                layoutManager.onRestoreInstanceState(listState);
            }

            // "list_data" exists only if a chat had loaded before the state was saved (see
            // onSaveInstanceState).
            if (savedInstanceState.containsKey("list_data")) {
                SupportChat savedChat = (SupportChat) savedInstanceState.getSerializable("list_data");

                if (savedChat != null) {
                    chat = savedChat;
                    chatAdapter.messages.clear();
                    chatAdapter.messages.addAll(savedChat.getMessages());
                    chatAdapter.notifyDataSetChanged();

                } else {
                    // Trigger the swipe layout to update.
                    swipeLayout.post(() -> {
                        swipeLayout.setRefreshing(true);
                        refreshListener.onRefresh();
                    });
                }
            }
        } else {
            // Let the user know the system is processing something.
            showProgress(R.string.loading, false);

            /*
             * Get the support chat from the server.
             */
            loadChat();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deregister the receivers.
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(operationReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Update the flag.
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update the flag.
        isResumed = true;
    }

    /**
     * These keys must match the ones read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Store the driver to be retained on activity recreation.
        outState.putSerializable("signed_in_driver", driver);

        // Store the current state of the list layout.
        outState.putParcelable("list_state", layoutManager.onSaveInstanceState());

        if (chat != null) {
            outState.putSerializable("list_data", chat);
        }

        super.onSaveInstanceState(outState);
    }

    /*
     * Override from ApiCallback.
     */

    @Override
    public void onProgress(int progress, String function) {}

    /**
     * A 401 ends this screen and restarts from SplashScreen in a new task. Other failures
     * re-enable the input that loadChat and sendMessage disabled.
     */
    @Override
    public void onError(final ServerResponse response, String function) {
        // Dismiss the progress dialog.
        dismissProgress();

        // Check session validity.
        if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Intent intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Let the user know that something went wrong.
        runOnUiThread(() -> {
            messageEditText.setEnabled(true);
            swipeLayout.setRefreshing(false);
            showSnackbar(R.string.no_connection, Snackbar.LENGTH_INDEFINITE);
        });
    }

    /**
     * Every response re-enables input, refresh and send, whatever its tag. An error dialog checks
     * for session expiry only when dismissed.
     */
    @Override
    public void onSuccess(ApiResponse response, String function) {
        // Dismiss the progress dialog.
        dismissProgress();

        runOnUiThread(() -> {
            messageEditText.setEnabled(true);
            swipeLayout.setRefreshing(false);
            sendButton.setEnabled(!messageEditText.getText().toString().isEmpty());

            // Check if the response returned an error.
            if (response.isError()) {
                AppUtils.showDialog(this, dialog -> redirectIfSessionExpired(response, dialog), R.string.app_name, AppUtils.errorMessage(response.getCode()));

            } else if (response.getData() != null) {
                // Check the request tag and update the user interface accordingly.
                switch (function) {
                    // These cases use the same strings as the action names given to postAsync in
                    // loadChat and sendMessage.
                    case "GetSupportChat":
                        // Kept in the field so onSaveInstanceState can persist it.
                        chat = (SupportChat) response.getData();
                        chatAdapter.setMessages(chat.getMessages(), true);
                        break;

                    case "SendChatMessage":
                        Message message = (Message) response.getData();
                        // The new message is appended; the chat is not refetched.
                        chatAdapter.addMessage(message);
                        break;
                }
            }
        });
    }

    /**
     * The dialog argument is unused. This acts only when the response code marks the session as
     * expired.
     */
    public void redirectIfSessionExpired(ApiResponse response, DialogInterface dialog) {
        if (AppUtils.isAuthError(response.getCode())) {
            Intent intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /*
     * Methods.
     */

    /*
     * Ajax calls.
     */

    /**
     * Requests the support chat from the server.
     */
    public final void loadChat() {
        // Disable the message input.
        messageEditText.setEnabled(false);

        // Prepare the user's ID.
        HashMap<String, String> params = new HashMap<>();
        // driver is non-null here because onCreate finishes before reaching any caller when it is
        // missing.
        params.put("Uid", driver.getUid());

        // Submit the request.
        apiClient.postAsync("Drivers", "GetSupportChat", params, null);
    }

    public void sendMessage(View view) {
        // Disable the message input.
        messageEditText.setEnabled(false);

        // Read before the field is cleared at the end of this method.
        String messageContent = messageEditText.getText().toString();

        // Prepare the user's ID.
        HashMap<String, String> params = new HashMap<>();
        params.put("Uid", driver.getUid());
        params.put("MessageContent", messageContent);

        // Submit the message.
        apiClient.postAsync("Drivers", "SendChatMessage", params, null);

        // Clear the message edit text.
        messageEditText.setText("");
    }

    /**
     * Clears the list and reloads list data.
     */
    public void clearAndReload() {
        // The list stays empty until the GetSupportChat response arrives.
        chatAdapter.messages.clear();
        chatAdapter.notifyDataSetChanged();
        loadChat();
    }
}
