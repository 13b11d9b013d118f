/*
 * Feeds location fixes to one consumer, preferring the fused provider from Google Play services
 * and falling back to the platform GPS and network providers. start always stops the previous
 * session and captures the current generation as a ticket. Every callback, including the
 * asynchronous success and failure listeners, compares that ticket with the current generation and
 * does nothing once stop has advanced it. A fused request that fails when sent or later switches
 * to the platform providers with the same ticket, so the switch stays valid only until the next
 * stop.
 */
package pl.dalnozo.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.function.Consumer;

final class LocationSource {
    private final Context context;
    private final LocationManager manager;
    private final Consumer<Location> consumer;
    private FusedLocationProviderClient fused;
    private LocationCallback callback;
    private LocationListener fallback;
    /**
     * Advanced only by stop; a callback holding an older value belongs to a stopped session.
     */
    private int generation;

    LocationSource(Context context, Consumer<Location> consumer) {
        this.context = context;
        this.consumer = consumer;
        manager = context.getSystemService(LocationManager.class);
    }

    void start(long interval) {
        // stop advances generation, so the ticket taken next is new and older callbacks go quiet.
        stop();
        int ticket = generation;
        // Without a working Play services install the platform providers are used directly.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            != ConnectionResult.SUCCESS) {
            framework(interval, ticket);
            return;
        }
        fused = LocationServices.getFusedLocationProviderClient(context);
        LocationCallback current = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                if (ticket != generation) return;
                for (Location location : result.getLocations()) {
                    // Checked again for each fix because the consumer may call stop partway
                    // through a batch.
                    if (ticket != generation) return;
                    consumer.accept(location);
                }
            }
        };
        callback = current;
        // The interval is both the desired and the fastest rate; zero delay and zero age ask for
        // unbatched, fresh fixes only, waiting for an accurate first fix.
        LocationRequest request = new LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY, interval)
            .setMinUpdateIntervalMillis(interval).setMaxUpdateDelayMillis(0)
            .setMaxUpdateAgeMillis(0).setWaitForAccurateLocation(true).build();
        try {
            fused.requestLocationUpdates(request, current, Looper.getMainLooper())
                .addOnSuccessListener(ignored -> {
                    // If stop ran while the request was pending, it is removed again once it has
                    // taken effect, so it cannot keep running.
                    if (ticket != generation) fused.removeLocationUpdates(current);
                }).addOnFailureListener(failure -> {
                    // A late failure for an already stopped session is ignored; otherwise the
                    // fused request is dropped and the platform providers take over.
                    if (ticket != generation) return;
                    fused.removeLocationUpdates(current);
                    callback = null;
                    framework(interval, ticket);
                });
        } catch (SecurityException error) {
            // A missing permission is passed to the caller instead of falling back; other runtime
            // errors fall back.
            throw error;
        } catch (RuntimeException error) {
            callback = null;
            framework(interval, ticket);
        }
    }

    private void framework(long interval, int ticket) {
        // The fallback can be reached from an asynchronous failure, so a session stopped meanwhile
        // registers nothing.
        if (ticket != generation) return;
        fallback = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (ticket == generation) consumer.accept(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
                // Each provider the phone has is registered, enabled or not, so one switched on
                // later delivers too; both may share one listener.
                if (manager.getAllProviders().contains(provider)) {
                    // A minimum distance of 0 means updates are limited by time only.
                    manager.requestLocationUpdates(provider, interval, 0, fallback,
                        Looper.getMainLooper());
                }
            }
        } catch (SecurityException error) {
            // The permission message is handed to the store, and stop clears any provider already
            // registered for this session.
            Store.get(context).gpsError(
                "Brak uprawnień lokalizacji. Otwórz ustawienia aplikacji.");
            stop();
        }
    }

    /**
     * Works with nothing registered; each call still advances generation, invalidating every
     * outstanding callback.
     */
    void stop() {
        generation += 1;
        if (fused != null && callback != null) fused.removeLocationUpdates(callback);
        callback = null;
        if (fallback != null) manager.removeUpdates(fallback);
        fallback = null;
    }
}
