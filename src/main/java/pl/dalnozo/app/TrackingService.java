/*
 * Foreground service that records location points while the stored work state is not idle, and
 * stops itself once that state is idle. onStartCommand promotes the service, registers motion
 * sensors once, picks a location interval and starts a 30-second pulse. Sensor and motion
 * callbacks feed GpsSampling, whose stationary verdict chooses between GpsSampling.STILL and 5
 * seconds. onLocationChanged filters fixes and stores one through Store.point when a point is due.
 * Syncing runs on a single background thread at most every five minutes.
 */
package pl.dalnozo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TrackingService extends Service implements LocationListener, SensorEventListener {
  /**
   * Read by TrackingResume; true from a successful start command until onDestroy.
   */
  public static volatile boolean active;
  public static volatile Location latest;
  private LocationSource locations;
  private Location observed;
  private Location saved;
  private final GpsSampling sampling = new GpsSampling();
  /**
   * Elapsed-realtime millis of the last GPS fix within 25 m, or -1 before any.
   */
  private long accurateGpsAt = -1;
  /**
   * The interval last passed to locations.start; 0 forces the next configureLocations to restart
   * it.
   */
  private long requestedInterval;
  private SensorManager sensors;
  private Sensor significantMotion;
  private boolean canWake;
  private boolean initialized;
  /**
   * A trigger sensor fires once, so each trigger re-arms it; the work is posted to the handler to
   * stay on the main thread.
   */
  private final TriggerEventListener wakeMotion = new TriggerEventListener() {
    @Override public void onTrigger(TriggerEvent event) {
      handler.post(() -> {
        if (!active) return;
        sampling.motion(SystemClock.elapsedRealtime());
        configureLocations();
        armMotion();
      });
    }
  };
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private long nextUpload;
  private volatile boolean syncing;
  private final Runnable pulse = new Runnable() { public void run() {
    if (Store.get(TrackingService.this).state().equals("idle")) { stopSelf(); return; }
    sampling.checkSensor(SystemClock.elapsedRealtime(), canWake);
    configureLocations();
    BreakReceiver.schedule(TrackingService.this);
    if (!syncing && SystemClock.elapsedRealtime() >= nextUpload) {
      // syncing is set before submitting and cleared by the worker, so at most one sync runs and
      // pulses skip while it does.
      nextUpload = SystemClock.elapsedRealtime() + 5 * 60_000;
      syncing = true;
      network.execute(() -> {
        try { Network.sync(TrackingService.this); } catch (Exception ignored) {}
        finally { syncing = false; }
      });
    }
    handler.postDelayed(this, 30_000);
  } };

  private void armMotion() {
    if (sensors != null && significantMotion != null) sensors.requestTriggerSensor(wakeMotion, significantMotion);
  }

  private void configureLocations() {
    if (!active || Store.get(this).state().equals("idle")) { stopSelf(); return; }
    long interval = sampling.stationary() ? GpsSampling.STILL : 5_000;
    // Restarting the source only on a change avoids resetting location requests on every fix and
    // pulse.
    if (interval == requestedInterval) return;
    try {
      locations.start(interval);
      // Stored only after start succeeds, so a failed start is tried again on the next call.
      requestedInterval = interval;
    } catch (SecurityException denied) { Store.get(this).gpsError("Brak uprawnień GPS. Otwórz aplikację i przywróć dostęp."); stopSelf(); }
  }
  @Override public void onSensorChanged(SensorEvent event) {
    boolean was = sampling.stationary();
    sampling.sensor(event.timestamp / 1_000_000, event.values[0], event.values[1], event.values[2]);
    if (was != sampling.stationary()) configureLocations();
  }
  @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  @Override public void onCreate() { super.onCreate(); BreakReceiver.channels(this); }
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    Store store = Store.get(this);
    if (store.state().equals("idle")) { stopSelf(); return START_NOT_STICKY; }
    Notification n = new Notification.Builder(this, "tracking").setSmallIcon(R.drawable.ic_clock)
        .setContentTitle("Firmotakt • rejestrowanie trasy").setContentText("GPS aktywny do zakończenia pracy. Dotknij, aby otworzyć.").setOngoing(true)
        .setContentIntent(BreakReceiver.open(this)).build();
    try {
      // From API 29 a location foreground service must declare its type when started.
      if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else startForeground(1, n);
      if (Store.get(this).state().equals("idle")) { stopSelf(); return START_NOT_STICKY; }
      if (locations == null) locations = new LocationSource(this, this::onLocationChanged);
      active = true;
      if (!initialized) {
        initialized = true;
        sensors = getSystemService(SensorManager.class);
        if (sensors != null) {
          Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER, true);
          if (accelerometer == null) accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
          // 200,000 µs asks for about 5 Hz with no batching; canWake is true only for a registered
          // wake-up sensor.
          if (accelerometer != null) canWake = sensors.registerListener(this, accelerometer, 200_000, 0, handler) && accelerometer.isWakeUpSensor();
          significantMotion = sensors.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
          if (significantMotion != null) canWake = sensors.requestTriggerSensor(wakeMotion, significantMotion) || canWake;
        }
      }
      configureLocations();
      getSystemService(NotificationManager.class).cancel(79);
      handler.removeCallbacks(pulse);
      // Removing first keeps repeated start commands from running parallel pulse loops.
      handler.post(pulse);
    } catch (SecurityException denied) { Store.get(this).gpsError("Brak uprawnień GPS. Otwórz aplikację i przywróć dostęp."); stopSelf(); return START_NOT_STICKY; }
    return START_STICKY;
  }
  @Override public void onLocationChanged(Location l) {
    if (Store.get(this).state().equals("idle")) { stopSelf(); return; }
    // Mock fixes are stored directly, bypassing the accuracy, ordering and sampling checks and
    // leaving observed and latest unchanged.
    if (l.isFromMockProvider()) {
      try { Store.get(this).point(l); }
      catch (Exception e) { Store.get(this).gpsError("Nie zapisano zgłoszenia GPS."); }
      return;
    }
    // Fixes need an accuracy of at most 100 m and a time within two minutes of the wall clock.
    if (!l.hasAccuracy() || l.getAccuracy() > 100 || Math.abs(System.currentTimeMillis() - l.getTime()) > 120_000) return;
    long now = SystemClock.elapsedRealtime();
    if (LocationManager.GPS_PROVIDER.equals(l.getProvider()) && l.getAccuracy() <= 25) accurateGpsAt = now;
    // Network fixes are ignored while a recent accurate GPS fix exists.
    if (LocationManager.NETWORK_PROVIDER.equals(l.getProvider()) && accurateGpsAt >= 0 && now - accurateGpsAt < 60_000) return;
    // Duplicate or out-of-order fixes, by elapsed-realtime nanoseconds, are dropped.
    if (observed != null && l.getElapsedRealtimeNanos() <= observed.getElapsedRealtimeNanos()) return;
    // Movement counts when speed exceeds 0.5 m/s or the jump exceeds the larger of 25 m and both
    // accuracies summed; accuracies of 10 and 20 m give a 30 m threshold.
    if (l.hasSpeed() && l.getSpeed() > .5f || observed != null && observed.distanceTo(l) > Math.max(25, observed.getAccuracy() + l.getAccuracy())) sampling.motion(now);
    observed = new Location(l);
    latest = new Location(l);
    configureLocations();
    try {
      // Besides a due sample, a fix of 25 m or better replaces a saved point worse than 50 m; the
      // distance is 0 before the first save.
      if (sampling.due(now, saved == null ? 0 : saved.distanceTo(l)) || saved != null && saved.getAccuracy() > 50 && l.getAccuracy() <= 25) {
        Store.get(this).point(l);
        saved = new Location(l);
        sampling.saved(now);
      }
      Store.get(this).gpsError("");
    } catch (Exception e) { Store.get(this).gpsError("Nie zapisano GPS: " + e.getMessage()); }
  }
  @Override public void onProviderDisabled(String provider) { Store.get(this).gpsError("Wyłączono dostawcę lokalizacji: " + provider); }
  /**
   * Resetting requestedInterval forces the source to restart even at an unchanged interval.
   */
  @Override public void onProviderEnabled(String provider) { requestedInterval = 0; configureLocations(); }
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
  @Override public void onDestroy() {
    active = false;
    latest = null;
    // This removes the pending pulse and any posted motion work.
    handler.removeCallbacksAndMessages(null);
    if (locations != null) locations.stop();
    if (sensors != null) {
      sensors.unregisterListener(this);
      sensors.cancelTriggerSensor(wakeMotion, significantMotion);
    }
    network.shutdown();
    super.onDestroy();
  }
  @Override public IBinder onBind(Intent intent) { return null; }
}
