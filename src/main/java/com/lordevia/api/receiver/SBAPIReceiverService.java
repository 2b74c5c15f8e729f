/*
 * Boots the library: init stores a Firebase database handle and a service object in static fields,
 * then asks SBRemoteConfig to load the config. When the listener fires, it stores the config it
 * gets, even null. On the main looper it then starts either the SBGeofencing service or this
 * service, as the config's geofencing flag says. A null config leaves remoteConfig null and starts
 * nothing. Other classes and the tests read and overwrite these static fields directly.
 */
package com.lordevia.api.receiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.lordevia.wrapper.SBGeofencing;
import com.lordevia.wrapper.SBRemoteConfig;

/**
 * The SB service, and the library's start: init loads the app's remote config and starts
 * geofencing or this service as the config says.
 */
public class SBAPIReceiverService extends Service {

    public static FirebaseDatabase firebaseDatabase;
    public static SBRemoteConfig remoteConfig;
    public static SBAPIReceiverService instance;

    /**
     * Called by the app once it has initialised Firebase. Without a config for the app's key,
     * nothing starts.
     */
    public static void init(final Context context)
    {
        firebaseDatabase = FirebaseDatabase.getInstance();
        // Android builds the running service itself when startService is called, so this object
        // only serves as a receiver for startSBService and stopSBService calls.
        instance = new SBAPIReceiverService();
        new SBRemoteConfig(new SBRemoteConfig.ConfigListener() {
            @Override
            public void onConfigLoaded(final SBRemoteConfig config) {
                remoteConfig = config;
                if (config == null)
                    return;
                // Firebase calls this on its own thread; geofencing needs the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (config.isGeofencing())
                            SBGeofencing.startGeofencing(context);
                        else
                            instance.startSBService(context);
                    }
                });
            }
        }).init(context);
    }

    public void startSBService(Context context) {
        context.startService(new Intent(context, SBAPIReceiverService.class));
    }

    public void stopSBService(Context context) {
        context.stopService(new Intent(context, SBAPIReceiverService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
