// Stand-in for Google Play services GCM (com.google.android.gms.gcm.GoogleCloudMessaging), which no registry serves.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Push service stand-in: registers this install, delivers a pushed message and tells the type of a
 * delivered push intent.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** This install's registration id: made on the first call and kept in the app's preferences. */
    public String register(String... senderIds) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
        String id = preferences.getString("registrationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("registrationId", id).commit();
        }
        return id;
    }

    /** The intent's "message_type" extra, or a plain message when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    /** The push service's part: delivers a data message (extra "notification") to the app's GCM receiver. */
    public static void deliver(Context context, String notification) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .setPackage(context.getPackageName()).putExtra("notification", notification);
        context.sendOrderedBroadcast(intent, context.getPackageName() + ".permission.C2D_MESSAGE");
    }
}
