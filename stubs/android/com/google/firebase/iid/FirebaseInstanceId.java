/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which gets the push token
 * from Google's servers, which can't be reached here. The token is made on this device instead: one
 * random id for the life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
