/*
 * Singleton that obtains a single location fix through the SmartLocation library and keeps the
 * latest latitude and longitude for callers to read as strings. onStartConnect starts a one-fix
 * request with the Google Play Services provider and its fallback, using the context from
 * Contextor. onLocationUpdated stores the coordinates and stops location updates. Until a fix
 * arrives, both getters return "0.0".
 */
package sc.yoahpo.manager;

import android.location.Location;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

public class LocationsServicesAPI implements OnLocationUpdatedListener {
    private double latitude = 0.0,longitude = 0.0;
    private static LocationsServicesAPI instance = null;
    /**
     * Created on the first call, and the same object is returned to every later caller.
     */
    public static LocationsServicesAPI getInstance(){
        if(instance == null){
            instance = new LocationsServicesAPI();
        }
        return instance;
    }

    public void onStartConnect(){
        // When location services are off, no request starts and the stored coordinates keep their
        // previous values.
        if (SmartLocation.with(Contextor.getInstance().getContext()).location().state().locationServicesEnabled()) {
            SmartLocation mSmartLocation = SmartLocation.with(Contextor.getInstance().getContext());
            mSmartLocation.location(new LocationGooglePlayServicesWithFallbackProvider(Contextor.getInstance().getContext()))
                    .oneFix().config(LocationParams.NAVIGATION).start(this);
        }else{
            locationServiceUnavailable();
        }
    }

    public void onStopConnect(){
        SmartLocation.with(Contextor.getInstance().getContext()).location().stop();
    }

    /**
     * String concatenation turns the double into text such as "13.75".
     */
    public String getLatitude(){ return latitude+""; }

    public String getLongitude(){ return longitude+""; }

    private void locationServiceUnavailable() {

    }

    @Override
    public void onLocationUpdated(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        float accuracy = location.getAccuracy();
        float bearing = location.getBearing();
        String provider = location.getProvider();
        onShowLogCat("Location",latitude+" : "+longitude+" : "+accuracy+" : "+bearing+" : "+provider);
        // With oneFix the request ends after this update, and stopping here releases the provider.
        onStopConnect();
    }

    private void onShowLogCat(String tag,String msg){
    }
}
