/*
 * Receives Firebase Cloud Messaging pushes, reads the Operation, Data and optional Uid entries of
 * a data payload, wraps them in a NotificationMessage and passes it to NotificationHandler to act
 * on. Messages without data are ignored. Each refreshed registration token is saved in Tray
 * preferences under "instance_id" for other code to read.
 */
package com.beldario.captain.services;

import android.content.Context;
import android.util.Log;

import app.api.NotificationHandler;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.beldario.captain.misc.BeldarioDriverApplication;
import com.beldario.captain.models.NotificationMessage;

import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

public class BeldarioDriverMessagingService extends FirebaseMessagingService {

    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context with the app's chosen locale, so strings resolved by this service
        // and the handler it creates follow that locale.
        super.attachBaseContext(BeldarioDriverApplication.localeManager.setLocale(base));
        Log.d("BeldarioMessagingService", "attachBaseContext");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("BeldarioMessagingService", "From: " + message.getFrom());

        int operation;
        String data;
        String uid;

        // A message with only a notification part has an empty data map and is skipped.
        if (message.getData().size() > 0) {
            Map<String, String> messageData = message.getData();
            try {
                // A missing or non-numeric Operation makes parseInt throw; the catch below then
                // drops the whole message.
                operation = Integer.parseInt(messageData.get("Operation"));
                data = messageData.get("Data");
                // Uid is optional and becomes an empty string when absent, so the message is never
                // built with a null Uid.
                uid = messageData.containsKey("Uid") ? messageData.get("Uid") : "";
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // Kept in its own try, so an exception while handling is logged instead of propagating
            // out of the messaging callback.
            try {
                NotificationMessage msg = new NotificationMessage(operation, data, uid);
                NotificationHandler handler = new NotificationHandler(this, msg);
                handler.handleOperation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Overwrites any earlier token under the same key.
        new AppPreferences(this).put("instance_id", token);
    }
}
