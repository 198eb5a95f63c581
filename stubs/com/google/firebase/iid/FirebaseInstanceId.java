// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (firebase-iid): hands out this app
// instance's push token, generated once and kept for the life of the process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    public static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
