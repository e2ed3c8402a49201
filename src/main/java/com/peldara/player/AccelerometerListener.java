/*
 * Detects that the device is being shaken and asks the BookPlayer to extend its sleep timer. The
 * constructor takes the first accelerometer the sensor service lists. start and stop register and
 * unregister this listener at game rate, and a flag makes repeated calls harmless. onSensorChanged
 * seeds a baseline on the first event after start. It then evaluates samples spaced over 100 ms
 * apart and scores movement as the summed axis change per millisecond. Six strong samples with no
 * gap over 500 ms count as one shake, after which detection pauses for 3 s. stop should come
 * before release, since release nulls the sensor and both start and stop then do nothing.
 */
package com.peldara.player;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.List;

public class AccelerometerListener implements SensorEventListener {

    private static final String TAG = "AccelerometerListener";

    // The following constants are tuning parameters for shake detection.
    private static final int FORCE_THRESHOLD = 300;
    /**
     * Milliseconds that must pass since the last evaluated sample; events that arrive sooner are
     * ignored apart from the timeout check.
     */
    private static final int TIME_THRESHOLD = 100;
    /**
     * Longest gap in milliseconds allowed between over-threshold samples before the running count
     * goes back to zero.
     */
    private static final int SHAKE_TIMEOUT = 500;
    /**
     * Number of samples over FORCE_THRESHOLD needed to register one shake.
     */
    private static final int SHAKE_COUNT = 6;
    /**
     * Milliseconds after a registered shake during which no force is scored, so one shake cannot
     * extend the timer twice.
     */
    private static final int MINIMUM_SHAKE_SPACING = 3000;

    /**
     * These are the indexes 0, 1 and 2 into SensorEvent.values for the three axes.
     */
    private static final int DATA_X = SensorManager.DATA_X;
    private static final int DATA_Y = SensorManager.DATA_Y;
    private static final int DATA_Z = SensorManager.DATA_Z;


    private BookPlayer     mBookPlayer = null;
    private SensorManager  mSensorManager = null;
    private Sensor         mAccelerometerSensor = null;
    private boolean        mListenerIsRegistered = false;
    /**
     * Timestamps are System.currentTimeMillis values and are first set by the seeding event.
     */
    private long           mLastSampleTime;
    private long           mLastForceDetectedTime;
    private long           mLastShakeTime;
    /**
     * Stays false until the first event after start. It lets the first reading become the baseline
     * instead of being compared against values left over from before stop.
     */
    private boolean        mInitialValuesAreSet = false;
    private int            mShakeCount = 0;
    /**
     * Axis values of the last evaluated sample, used as the baseline for the next change.
     */
    private float          mLastX = -1.0f;
    private float          mLastY = -1.0f;
    private float          mLastZ = -1.0f;


    public AccelerometerListener(BookPlayer bookPlayer) {
        try {
            this.mBookPlayer = bookPlayer;


            mSensorManager = (SensorManager) bookPlayer.getSystemService(Activity.SENSOR_SERVICE);

            List<Sensor> sensors = this.mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

            // When no accelerometer exists the sensor stays null, and start and stop do nothing.
            if (sensors.size() > 0) {
                this.mAccelerometerSensor = sensors.get(0);
            }
        }
        catch (Exception e) {
            Trap.display(735, e);
        }
    }


    /**
     * After this call the sensor is null, so a later stop cannot unregister the listener.
     */
    public void release() {
        this.mBookPlayer = null;
        this.mSensorManager = null;
        this.mAccelerometerSensor = null;
    }


    public void start() {
        try {
            // The registered flag keeps the listener from being registered twice.
            if ((this.mAccelerometerSensor != null) && (!this.mListenerIsRegistered)) {
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "starting accelerometer listener");
                }

                // Clearing this makes the next event reseed the baseline and reset the counters.
                this.mInitialValuesAreSet = false;

                this.mSensorManager.registerListener(this, this.mAccelerometerSensor,
                                                     SensorManager.SENSOR_DELAY_GAME);

                this.mListenerIsRegistered = true;
            }
        }
        catch (Exception e) {
            Trap.display(736, e);
        }
    }


    public void stop() {
        try {
            if ((this.mAccelerometerSensor != null) && (this.mListenerIsRegistered)) {
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "stopping accelerometer listener");
                }

                this.mSensorManager.unregisterListener(this);

                this.mListenerIsRegistered = false;
            }
        }
        catch (Exception e) {
            Trap.display(737, e);
        }
    }


    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Ignore
    }


    public void onSensorChanged(SensorEvent event) {
        try {
            // Three indexes are read, so events with fewer values are skipped.
            if ((event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) && (event.values.length >= 3)) {
                float  currentX = 0.0f;
                float  currentY = 0.0f;
                float  currentZ = 0.0f;
                float  deltaX = 0.0f;
                float  deltaY = 0.0f;
                float  deltaZ = 0.0f;
                long   delta = 0;
                long   force = 0;
                long   currentTime = System.currentTimeMillis();


                if (this.mInitialValuesAreSet == false) {
                    this.mLastX = event.values[DATA_X];
                    this.mLastY = event.values[DATA_Y];
                    this.mLastZ = event.values[DATA_Z];
                    this.mShakeCount = 0;
                    this.mLastSampleTime = currentTime;
                    this.mLastForceDetectedTime = currentTime;
                    // Backdating by the full spacing makes the spacing check pass on the very
                    // first evaluated sample.
                    this.mLastShakeTime = currentTime - MINIMUM_SHAKE_SPACING; // allow a shake to be detected right away

                    this.mInitialValuesAreSet = true;
                }
                else {
                    // if requirement to shake not seen for a while then reset
                    if ((currentTime - this.mLastForceDetectedTime) > SHAKE_TIMEOUT) {
                        if (BuildOptions.isDebugBuild() && (this.mShakeCount > 0)) {
                            // only log if shake count was greater than 0 before reset
                            Log.i(TAG, "Reset shake count after " +
                                       (currentTime - this.mLastForceDetectedTime) +
                                       "/" +
                                       SHAKE_TIMEOUT);
                        }

                        this.mShakeCount = 0;
                    }

                    // minimum time between samples
                    if ((currentTime - this.mLastSampleTime) > TIME_THRESHOLD) {
                        delta = currentTime - this.mLastSampleTime;

                        currentX = event.values[DATA_X];
                        currentY = event.values[DATA_Y];
                        currentZ = event.values[DATA_Z];

                        // if we shook and handled it recently, don't detect any more
                        if ((currentTime - this.mLastShakeTime)  >= MINIMUM_SHAKE_SPACING) {
                            deltaX = currentX - this.mLastX;
                            deltaY = currentY - this.mLastY;
                            deltaZ = currentZ - this.mLastZ;

                            // Example: changes of 2.0, 1.5 and 0.5 over 120 ms give 4.0 * 10000 /
                            // 120 = 333 with long division, which is above 300 and counted. A sum
                            // of 1.0 gives 83, which is not counted.
                            force = (Math.round((Math.abs(deltaX) + Math.abs(deltaY) + Math.abs(deltaZ)) * 10000)) / delta;


                            if (BuildOptions.isDebugBuild()) {
                                if (this.mShakeCount > 0) {
                                    if (force > FORCE_THRESHOLD) {
                                        Log.i(TAG, "Force " + force + " count " + this.mShakeCount + "/" + SHAKE_COUNT + " timeDelta " + delta);
                                    }
                                    else {
                                        Log.d(TAG, "Force " + force + " count " + this.mShakeCount + "/" + SHAKE_COUNT + " timeDelta " + delta);
                                    }
                                }
                                else {
                                    Log.v(TAG, "Force " + force + " timeDelta " + delta);
                                }
                            }


                            // count the shake and extend the sleep timer once enough are seen
                            if (force > FORCE_THRESHOLD) {
                                this.mShakeCount++;
                                this.mLastForceDetectedTime = currentTime;

                                if ((this.mShakeCount >= SHAKE_COUNT) && ((currentTime - this.mLastShakeTime) >= MINIMUM_SHAKE_SPACING)) {
                                    // Recording the shake time starts the pause, and zeroing the
                                    // count means a new run of six is needed.
                                    this.mLastShakeTime = currentTime;
                                    this.mShakeCount = 0;

                                    if (BuildOptions.isDebugBuild()) {
                                        Log.i(TAG, "Extend sleep timer duration");
                                    }

                                    this.mBookPlayer.extendSleepTimerDuration();
                                }
                            }
                        }
                        else {
                            if (BuildOptions.isDebugBuild()) {
                                Log.v(TAG, "Too close to last shake " + (currentTime - this.mLastShakeTime) + "/" + MINIMUM_SHAKE_SPACING);
                            }
                        }

                        // The baseline moves on every evaluated sample, including paused ones, so
                        // the first score after a pause compares against a recent reading.
                        this.mLastSampleTime = currentTime;
                        this.mLastX = currentX;
                        this.mLastY = currentY;
                        this.mLastZ = currentZ;
                    }
                }
            }
        }
        catch (Exception e) {
            Trap.display(738, e);
        }
    }
}
