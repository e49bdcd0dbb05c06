// Stand-in for Google Play services' cloud messaging client (the library is not served), with
// only the members CloudMessaging calls: register hands out a new registration id for the sender,
// and getMessageType tells the kind of a received push by its "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    /**
     * A registration id that names the senders and is new on every call, as after a fresh
     * registration.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0)
            throw new IllegalArgumentException("No sender id given");
        // Made locally, with no network call and never an IOException, unlike the real register,
        // which asks Google's servers and can fail.
        return String.join(",", senderIds) + ":" + UUID.randomUUID();
    }

    /**
     * A push without a "message_type" extra is an ordinary message.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
