// Stand-in for Firebase instance id: not served; a device token made once per installation and kept in SharedPreferences.
package com.google.firebase.iid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final String PREFS = "stand_in_firebase_iid";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Token "stand-in-<uuid>", id "<uuid>"; the uuid is stored in the app's SharedPreferences. */
    public Task<InstanceIdResult> getInstanceId() {
        return new Task<InstanceIdResult>() {
            @Override
            public Task<InstanceIdResult> addOnSuccessListener(final Activity activity,
                                                               final OnSuccessListener<? super InstanceIdResult> listener) {
                final InstanceIdResult result = load(activity);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (activity == null || !activity.isDestroyed()) listener.onSuccess(result);
                });
                return this;
            }
        };
    }

    private static String fallbackId;

    /**
     * Makes a local random UUID rather than getting an id and token from Firebase servers; with a
     * null context the id lasts only for the process.
     */
    private static synchronized InstanceIdResult load(Context context) {
        if (context == null) {
            if (fallbackId == null) fallbackId = UUID.randomUUID().toString();
            return new InstanceIdResult(fallbackId, "stand-in-" + fallbackId);
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return new InstanceIdResult(id, "stand-in-" + id);
    }
}
