/*
 * This test checks that LocationsServicesAPI stores the latitude and longitude of the first
 * location fix it receives. It grants location permissions, enables GPS on the shadowed
 * LocationManager and starts the singleton. It then injects one fix and runs the main looper
 * before reading the stored strings.
 */
package sc.yoahpo.manager;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * LocationsServicesAPI asks SmartLocation for one fix. Without Google Play services its provider
 * falls back to the platform LocationManager, which Robolectric's shadow feeds here.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsServicesAPITest {

    @Test
    public void storesTheFixTheLocationManagerDelivers() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and an enabled GPS provider must be in place before onStartConnect, because
        // the request is made at that point.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        LocationsServicesAPI api = LocationsServicesAPI.getInstance();
        api.onStartConnect();
        // Idling registers the location request before the simulated fix arrives.
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.75);
        fix.setLongitude(100.5);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // The doubles come back as their plain string form: 13.75 is returned as "13.75".
        assertEquals("13.75", api.getLatitude());
        assertEquals("100.5", api.getLongitude());
    }
}
