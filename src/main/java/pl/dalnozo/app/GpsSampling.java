/*
 * Decides when a GPS fix should be saved. Accelerometer readings passed to sensor mark the device
 * stationary after five quiet minutes, which stretches the save interval from 30 to 60 seconds.
 * Detected motion, or a silent sensor that cannot wake, sets it back to moving.
 */
package pl.dalnozo.app;

public final class GpsSampling {
    public static final long MOVING = 30000;
    public static final long STILL = 60000;
    public static final long QUIET = 300000;
    private boolean stationary;
    private long quietSince = -1;
    private long sensorAt = -1;
    private float x;
    private float y;
    private float z;
    private long savedAt = -1;

    public boolean stationary() {
        return stationary;
    }

    public long interval() {
        return stationary ? STILL : MOVING;
    }

    public void checkSensor(long now, boolean canWake) {
        if (!canWake && (sensorAt < 0 || now - sensorAt > 30000)) motion(now);
    }

    public void motion(long now) {
        stationary = false;
        quietSince = now;
    }

    public void sensor(long now, float newX, float newY, float newZ) {
        // A gap over ten seconds makes the previous reading unfit for comparison, so the quiet
        // period restarts.
        if (sensorAt < 0 || now - sensorAt > 10000) {
            quietSince = now;
            stationary = false;
        } else {
            double delta = Math.sqrt((newX - x) * (newX - x) + (newY - y) * (newY - y) + (newZ - z) * (newZ - z));
            if (delta > .35) motion(now);
            else if (now - quietSince >= QUIET) stationary = true;
        }
        sensorAt = now;
        x = newX;
        y = newY;
        z = newZ;
    }

    public boolean due(long now, float movement) {
        // If the device is moving, was last saved 6 s ago and movement is 30, this is due before
        // the 30 s interval ends.
        return savedAt < 0 || now - savedAt >= interval() || (!stationary && movement >= 25 && now - savedAt >= 5000);
    }

    public void saved(long now) {
        savedAt = now;
    }
}
