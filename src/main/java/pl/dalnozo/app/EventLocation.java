/*
 * Gets one location fix for an event. start asks LocationSource for updates and arms an
 * eight-second timeout on the main looper. The callback receives the first acceptable fix, or null
 * on timeout or a SecurityException.
 */
package pl.dalnozo.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

final class EventLocation implements LocationListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final LocationSource locations;
    private final Consumer<Location> callback;
    private boolean done;

    EventLocation(Context context, Consumer<Location> callback) {
        this.context = context;
        locations = new LocationSource(context, this::onLocationChanged);
        this.callback = callback;
    }

    void start() {
        handler.postDelayed(() -> finish(null), 8000);
        try {
            locations.start(1000);
        } catch (SecurityException e) {
            finish(null);
        }
    }

    /**
     * The done flag makes the callback run at most once. It also removes the pending timeout and
     * stops updates, so later fixes are ignored.
     */
    private void finish(Location location) {
        if (done) return;
        done = true;
        handler.removeCallbacksAndMessages(null);
        locations.stop();
        callback.accept(location);
    }

    // Mock locations are passed on at once; real ones only when fresh and accurate enough.
    public void onLocationChanged(Location location) {
        // A fix with 100 m accuracy taken 29 s ago is accepted; one taken 31 s ago is not.
        if (location.isFromMockProvider()) finish(location);
        else if (location.hasAccuracy() && location.getAccuracy() <= 100 && Math.abs(System.currentTimeMillis() - location.getTime()) < 30000) finish(location);
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
