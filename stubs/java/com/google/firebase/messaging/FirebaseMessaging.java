/*
 * Stand-in for the Firebase Cloud Messaging client, which needs Google's servers and the
 * project's Firebase settings that can't be had here. getToken() succeeds with a token minted on
 * the device, the same one for the life of the process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    final String token = "device-" + UUID.randomUUID();

    public static FirebaseMessaging getInstance() { return INSTANCE; }
    public Task<String> getToken() { return new Task<>(token); }
}
