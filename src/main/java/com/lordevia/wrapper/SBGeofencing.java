/*
 * A background service plus static helpers that watch the device's network location and switch the
 * API receiver's service on or off as the device enters or leaves a geofence. The service itself
 * only tracks whether it is alive; all location work lives in static state shared by
 * startGeofencing, the listener, the fallback timer and checkGeofences. startGeofencing registers
 * a listener and a repeating timer, and both feed locations to checkGeofences. checkGeofences
 * loads the geofence list for the app once per call and compares it with the last inside/outside
 * state. SBAPIReceiverService's database and remote config must be set before any location
 * arrives.
 */
package com.lordevia.wrapper;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.sb.sonicboomlibrary.R;
import com.lordevia.api.receiver.SBAPIReceiverService;

import java.util.Iterator;

public class SBGeofencing extends Service {

    /**
     * Last inside/outside result, kept across calls so the receiver service is started or stopped
     * only when this value flips.
     */
    static boolean insideGeofence = false;
    /**
     * Passed to requestLocationUpdates as the minimum interval in milliseconds (30 s) and the
     * minimum movement in metres (100 m) between updates.
     */
    static final long minTime = 30000;
    static final long minDistance = 100;
    static LocationManager locationManager;
    static LocationListener locationListener;
    static CountDownTimer countDownTimer;
    /**
     * Set in onCreate and cleared in onDestroy; stopGeofencing reads it to decide whether there is
     * anything to stop.
     */
    static boolean isRunning = false;

    /**
     * Wall-clock time of the latest location handling, set on registration and on every
     * checkGeofences call; the fallback timer reads it.
     */
    static long lastUpdate = 0;


    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed, but recreation only runs
        // onCreate and does not register a listener again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }

    /**
     * Removes the location listener, cancels the fallback timer and stops the service. Does nothing
     * unless onCreate has run.
     */
    public static void stopGeofencing(Activity activity) {
        if (isRunning) {
            removeListenerAndTimer();
            Intent service = new Intent(activity, SBGeofencing.class);
            activity.stopService(service);
        }
    }

    /**
     * Removes the location listener and cancels the fallback timer, where there are any.
     */
    static void removeListenerAndTimer() {
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Starts the service, registers for network location updates and starts the fallback timer.
     * Each call removes the previous static listener and timer and replaces them.
     */
    public static void startGeofencing(Context context)
    {
        Intent service = new Intent(context, SBGeofencing.class);
        context.startService(service);

        // locationManager must be assigned before removeListenerAndTimer, which calls
        // removeUpdates on it when an earlier listener exists.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        removeListenerAndTimer();
        locationListener = new LocationListener() {

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle)
            {
            }

            @Override
            public void onProviderEnabled(String s)
            {
            }

            @Override
            public void onProviderDisabled(String s)
            {
            }
            
            @Override
            public void onLocationChanged(final Location location)
            {
                // Every fix from the network provider goes straight to the geofence check.
                checkGeofences(location, context);
            }
            
        };

        try
        {
            // Without fine or coarse permission the method returns here, so no updates are
            // requested and the fallback timer below is never created or started.
            if (ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }

            // The single request asks for a prompt first fix, while the periodic request keeps
            // updates coming, each subject to minTime and minDistance.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, locationListener);

            lastUpdate = System.currentTimeMillis();

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Periodically falls back to the last known location when no update arrived recently
        countDownTimer = new CountDownTimer(86400000, 15000) {
            public void onTick(long l)
            {
                // Fires when more than 5 s have passed since lastUpdate; with 15 s ticks, a check
                // at t = 0 makes the tick at t = 15 s see 15 000 > 5 000 and run the fallback.
                if(lastUpdate + 5000 < System.currentTimeMillis())
                {
                    Log.w("Passive Geofence", "CALLED");

                    if (ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        return;
                    }
                    // Uses the cached network fix; no new location request is made here.
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    checkGeofences(location, context);
                }
            }

            public void onFinish()
            {
                // Restarts the 24-hour countdown when it ends, so ticks continue until
                // removeListenerAndTimer cancels it.
                countDownTimer.start();
            }
        };

        countDownTimer.start();
    }

    /**
     * Returns whether location lies within the geofence's radius, using Android's distanceTo from
     * a Location built at the fence's centre. The boundary counts as inside: with radius 200 and a
     * distance of 200.0 m the result is true, and with 200.4 m it is false.
     */
    public static boolean isInGeofence(Location location, SBGeofence geofence)
    {

        Location locationCenter = new Location("");
        locationCenter.setLatitude(geofence.getLatitude());
        locationCenter.setLongitude(geofence.getLongitude());
        
        float distanceInMeters = location.distanceTo(locationCenter);
        Log.i("Location Tracking", "Distance : " + distanceInMeters);
        if (distanceInMeters <= geofence.getRadius())
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post( new Runnable() {

                @Override
                public void run()
                {
                }


            });

            return true;
        }
        
        return false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Reads every geofence stored under /sb_location/<appId> once and checks location against them
     * in order. It starts the receiver service on the main thread only when the device moves from
     * outside to inside, and stops it only when the device moves from inside to outside.
     * Exceptions inside the data callback are printed and leave insideGeofence unchanged.
     */
    static void checkGeofences(Location location, Context context)
    {
        BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_alert);

        DatabaseReference ref = SBAPIReceiverService.firebaseDatabase.getReference("/sb_location/" + SBAPIReceiverService.remoteConfig.getAppId());
        
        Log.w("Location Update", "CALLED");
        // Set before the database reply arrives, so the fallback timer counts this call as recent
        // even while the read is still pending.
        lastUpdate = System.currentTimeMillis();

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                try
                {
                    SBGeofence geofence = null;

                    boolean isInside = false;
                    if (dataSnapshot.exists())
                    {
                        Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                        while (iterator.hasNext())
                        {
                            DataSnapshot child = iterator.next();
                            SBGeofence candidate = child.getValue(SBGeofence.class);
                            // The first fence that contains the location wins, and the loop stops;
                            // later fences in the snapshot are not checked.
                            if (isInGeofence(location, candidate))
                            {
                                geofence = candidate;
                                Log.w("Inside Geofence", geofence.getName() + " (CALLED)");
                                isInside = true;
                                break;
                            }
                        }
                    }
                    // Start and stop happen only on a change of state; for example, two fixes in a
                    // row inside a fence start the service once, and the second fix only sets
                    // insideGeofence to true again.
                    if(isInside)
                    {
                        if(!insideGeofence) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    SBAPIReceiverService.instance.startSBService(context);
                                }
                            });
                        }
                        insideGeofence = true;
                    }
                    else
                    {
                        if(insideGeofence) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    SBAPIReceiverService.instance.stopSBService(context);
                                }
                            });
                        }
                        insideGeofence = false;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                
                
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                
            }
        });
    }
    
    
    
}
