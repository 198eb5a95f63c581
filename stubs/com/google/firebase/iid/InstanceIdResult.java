// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (firebase-iid): the app instance's
// push token.
package com.google.firebase.iid;

public class InstanceIdResult {

    public final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
