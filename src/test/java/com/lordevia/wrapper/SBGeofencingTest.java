/*
 * Robolectric tests for SBGeofencing. Before each test, setup seeds the shared static service and
 * a geofencing config, and stores one 100 m fence in the database. Each test then drives
 * permissions, simulated fixes and the main looper, and checks which services were started or
 * stopped. SBGeofencing keeps insideGeofence, countDownTimer and lastUpdate in static fields that
 * outlive a test, so setup and the tests reset them explicitly.
 */
package com.lordevia.wrapper;

import static android.os.Looper.getMainLooper;
import static com.lordevia.wrapper.SBRemoteConfigTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.lordevia.api.receiver.SBAPIReceiverService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Needs the Firebase stand-in, which stubs/run.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SBGeofencingTest
{
    Application app = RuntimeEnvironment.getApplication();
    ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    /**
     * Builds a network fix stamped with the current elapsed realtime, so each fix carries the time
     * it was made.
     */
    static Location at(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * About 111 m per thousandth of a degree of latitude puts 52.3707 and 52.3693 near 78 m from
     * the center, inside 100 m. It puts 52.38 near 1.1 km away and 52.5 near 14 km away, both
     * outside.
     */
    static SBGeofence office()
    {
        SBGeofence office = new SBGeofence();
        office.setName("office");
        office.setLatitude(52.37);
        office.setLongitude(4.89);
        office.setRadius(100);
        return office;
    }

    @Before
    public void storeTheFences() throws Exception
    {
        SBAPIReceiverService.instance = new SBAPIReceiverService();
        // The second argument matches the fence path written below, so geofencing finds this
        // fence.
        SBAPIReceiverService.remoteConfig = new SBRemoteConfig("", "geo-test", 5000, true, false, false);
        // Clears state a previous test may have left, so the first inside fix counts as entering.
        SBGeofencing.insideGeofence = false;
        SBRemoteConfigTest.write("sb_location/geo-test/office", office());
    }

    @Test
    public void enteringStartsAndLeavingStopsTheSBService() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SBGeofencing.startGeofencing(app);
        // Starting geofencing starts the SBGeofencing service rather than the SB service directly.
        assertEquals(SBGeofencing.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // About 78 m north of the center, inside the radius, so this fix enters the fence and
        // starts the SB service.
        locations.simulateLocation(at(52.3707, 4.89));
        assertEquals(SBAPIReceiverService.class.getName(), await(shadowOf(app)::getNextStartedService).getComponent().getClassName());
        // Later fixes only arrive 30 s and 100 m after the one before.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Still inside, about 78 m south, and about 156 m from the previous fix, which clears the
        // 100 m minimum.
        locations.simulateLocation(at(52.3693, 4.89));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        // About 14 km away, outside the fence, so the SB service is stopped.
        locations.simulateLocation(at(52.5, 4.89));
        assertEquals(SBAPIReceiverService.class.getName(), await(shadowOf(app)::getNextStoppedService).getComponent().getClassName());
        // Only one start was recorded, so the second inside fix did not start the service again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutPermissionNoListenerIsRegisteredAndStopStillStops()
    {
        // Clears a timer a previous test may have left.
        SBGeofencing.countDownTimer = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SBGeofencing.startGeofencing(activity);
        // No permission was granted, so no location listener was registered.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        Robolectric.buildService(SBGeofencing.class).create();
        SBGeofencing.stopGeofencing(activity);
        assertEquals(SBGeofencing.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void timerChecksTheLastKnownLocationWhenNoCheckIsRecent() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        SBGeofencing.startGeofencing(app);
        shadowOf(app).getNextStartedService();
        shadowOf(getMainLooper()).idle();
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(52.37, 4.89));
        // Marks the last check as long ago, so within 15 s the timer falls back to the last known
        // fix at the fence center and starts the SB service.
        SBGeofencing.lastUpdate = 0;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(SBAPIReceiverService.class.getName(), await(shadowOf(app)::getNextStartedService).getComponent().getClassName());
    }

    @Test
    public void stopCancelsTheTimerAndStopsTheService()
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SBGeofencing.startGeofencing(activity);
        Robolectric.buildService(SBGeofencing.class).create();
        SBGeofencing.stopGeofencing(activity);
        assertEquals(SBGeofencing.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        SBGeofencing.lastUpdate = 0;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        // lastUpdate stays 0 after 30 s, which shows no timer check ran after stopGeofencing.
        assertEquals(0, SBGeofencing.lastUpdate);
    }

    @Test
    public void pointIsInsideWithinTheRadiusBoundaryIncluded()
    {
        SBGeofence office = office();
        assertTrue(SBGeofencing.isInGeofence(at(52.37, 4.89), office));
        assertFalse(SBGeofencing.isInGeofence(at(52.38, 4.89), office));
        Location edge = at(52.3709, 4.89);
        // Sets the radius to exactly the fix's distance, so the next assert proves the boundary
        // counts as inside.
        office.setRadius(edge.distanceTo(at(52.37, 4.89)));
        assertTrue(SBGeofencing.isInGeofence(edge, office));
    }
}
