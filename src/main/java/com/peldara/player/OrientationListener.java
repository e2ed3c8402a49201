/*
 * Turns readings from the device orientation sensor into shake gestures that extend the BookPlayer
 * sleep timer. The constructor keeps the first orientation sensor, start() registers this object
 * for its events, stop() unregisters it and release() drops the references. Each event in
 * onSensorChanged is compared with a baseline of azimuth, pitch and roll. A change beyond a
 * threshold counts as one force and moves the baseline, and enough forces in quick succession call
 * extendSleepTimerDuration(). The first event after each start() only records the baseline, and a
 * spacing window then blocks further extensions for a while.
 */
package com.peldara.player;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.List;

/**
 * Listens for device movements for use with features such as extend sleep
 * timer.
 * 
 */
public class OrientationListener implements SensorEventListener {

    private static final String TAG = "OrientationListener";

    /**
     * For example, forces at 0, 400 and 1000 ms count 1, 2 and then restart at 1, because the 600
     * ms gap exceeds this value before the third force is counted.
     */
    private static final int SHAKE_TIMEOUT = 500; // Shake count is reset if
                                                  // no force is detected
                                                  // within this many
                                                  // millisecs

    private static final int SHAKE_COUNT = 8; // How many force detections are
                                              // needed before the sleep timer
                                              // duration is extended
                                              
    private static final int MINIMUM_SHAKE_SPACING = 3000; // Not more often than this millisecs
                                              
    /**
     * The comparison is strict and made on rounded differences, so azimuth must move at least 16
     * degrees, while pitch and roll need at least 11.
     */
    private static final int AZIMUTH_THRESHOLD = 15; // Azimuth movement threshold for force detection

    private static final int PITCH_THRESHOLD = 10; // Pitch movement threshold
                                                   // for force detection

    private static final int ROLL_THRESHOLD = 10; // Roll movement threshold for
                                                  // force detection

    private static final int DATA_AZIMUTH = 0; // Data array position containing
                                               // azimuth data

    private static final int DATA_PITCH = 1; // Data array position containing
                                             // pitch data

    private static final int DATA_ROLL = 2; // Data array position containing
                                            // roll data

    private BookPlayer mBookPlayer = null;

    private SensorManager mSensorManager = null;

    /**
     * Stays null when the device lists no orientation sensor, which makes start() and stop() do
     * nothing.
     */
    private Sensor mOrientationSensor = null;

    /**
     * Updated after every event once the baseline exists, but read only for the time delta in the
     * debug log.
     */
    private long mLastSampleTime;

    /**
     * Time of the latest counted force; SHAKE_TIMEOUT is measured from it.
     */
    private long mLastForceDetectedTime;

    private int mShakeCount = 0;

    /**
     * Keeps the listener from being registered twice, and lets stop() unregister only when a
     * registration exists.
     */
    private boolean mListenerIsRegistered = false;

    /**
     * Cleared by start() so the first event after each registration sets a fresh baseline instead
     * of being compared with angles from before the stop.
     */
    private boolean mInitialValuesAreSet = false;

    /**
     * Baseline angles in degrees, replaced by the current reading each time a force is counted, so
     * each force is measured from the previous one rather than from the first reading.
     */
    private float mInitialAzimuth = 0;

    private float mInitialPitch = 0;

    private float mInitialRoll = 0;
    
    /**
     * Time the sleep timer was last extended; movement is not evaluated until
     * MINIMUM_SHAKE_SPACING has passed since then.
     */
    private long mLastShakeTime;

    /**
     * Gets the SensorManager from the BookPlayer context and keeps the first sensor of the
     * orientation list; any exception goes to Trap.display.
     */
    public OrientationListener(BookPlayer bookPlayer) {
        try {
            mBookPlayer = bookPlayer;
            mSensorManager = (SensorManager) bookPlayer
                    .getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> list = mSensorManager
                    .getSensorList(Sensor.TYPE_ORIENTATION);
            if (list.size() > 0) {
                mOrientationSensor = list.get(0);
            }
        } catch (Exception e) {
            Trap.display(767, e);
        }
    }

    /**
     * Only drops references and leaves any registration in place; stop() has to run first, because
     * afterwards the null sensor makes stop() skip unregistering.
     */
    public void release() {
        mBookPlayer = null;
        mSensorManager = null;
        mOrientationSensor = null;
    }

    public void start() {
        try {
            if ((mOrientationSensor != null) && (!mListenerIsRegistered)) {
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "starting orientation listener");
                }
                mInitialValuesAreSet = false;
                // SENSOR_DELAY_GAME asks for a faster event rate than the default, so the 500 ms
                // timeout spans several samples.
                mSensorManager.registerListener(this, mOrientationSensor,
                        SensorManager.SENSOR_DELAY_GAME);
                mListenerIsRegistered = true;
            }
        } catch (Exception e) {
            Trap.display(768, e);
        }
    }

    public void stop() {
        try {
            if ((mOrientationSensor != null) && (mListenerIsRegistered)) {
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "stopping orientation listener");
                }
                // Removes this listener from every sensor it is registered for.
                mSensorManager.unregisterListener(this);
                mListenerIsRegistered = false;
            }
        } catch (Exception e) {
            Trap.display(769, e);
        }
    }

    /**
     * Accuracy changes are ignored; only the angle values are used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        try {
            int azimuthDiff;
            int pitchDiff;
            int rollDiff;
            long now;
            long timeDiff;

            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                // All three angles are needed, so shorter value arrays are ignored.
                if (event.values.length >= 3) {
                    now = System.currentTimeMillis();

                    if (!mInitialValuesAreSet) {
                        mInitialAzimuth = event.values[DATA_AZIMUTH];
                        mInitialPitch = event.values[DATA_PITCH];
                        mInitialRoll = event.values[DATA_ROLL];
                        mShakeCount = 0;
                        mLastSampleTime = now;
                        mLastForceDetectedTime = now;
                        // Backdating by the spacing makes the first spacing check pass at once, so
                        // shakes count straight after start().
                        mLastShakeTime = now - MINIMUM_SHAKE_SPACING;
                        mInitialValuesAreSet = true;                        
                    } else {
                        // No force detected recently, reset the shake count
                        if ((now - mLastForceDetectedTime) > SHAKE_TIMEOUT) {
                            if (BuildOptions.isDebugBuild() && mShakeCount > 0) {
                                Log.i(TAG, "Reset shake count after " + (now
                                        - mLastForceDetectedTime) + "/"
                                        + SHAKE_TIMEOUT);
                            }
                            mShakeCount = 0;
                        }
                        
                        // Inside the spacing window after an extension, readings are skipped and
                        // the baseline is left alone, though the timeout check above still clears
                        // any count.
                        if ((now - mLastShakeTime) >= MINIMUM_SHAKE_SPACING) {

                            float azimuthValue = event.values[DATA_AZIMUTH];
                            float pitchValue = event.values[DATA_PITCH];
                            float rollValue = event.values[DATA_ROLL];

                            // Check if we've had significant movement since the
                            // last detected force
                            azimuthDiff = Math.round(Math.abs(azimuthValue
                                    - mInitialAzimuth));
                            // Azimuth wraps at 360, so the shorter way round is used: from 350 to
                            // 5 degrees the raw difference 345 folds to 15, which does not exceed
                            // the threshold.
                            if (azimuthDiff > 180) {
                                azimuthDiff = 360 - azimuthDiff;
                            }

                            pitchDiff = Math.round(Math.abs(pitchValue
                                    - mInitialPitch));
                            if (pitchDiff > 180) {
                                pitchDiff = 360 - pitchDiff;
                            }

                            rollDiff = Math.round(Math.abs(rollValue
                                    - mInitialRoll));
                            // Roll covers -90 to 90 degrees, so differences above 90 are folded
                            // against 180; a raw 100 becomes 80.
                            if (rollDiff > 90) {
                                rollDiff = 180 - rollDiff;
                            }

                            if (BuildOptions.isDebugBuild()) {
                                timeDiff = now - mLastSampleTime;
                                Log.v(TAG, "azimuth " + azimuthDiff + " ("
                                        + azimuthValue + ") pitch " + pitchDiff
                                        + " (" + pitchValue + ") roll "
                                        + rollDiff + " (" + rollValue
                                        + ") timeDelta " + timeDiff);
                            }

                            // Any one axis over its threshold counts as a single force, even if
                            // several axes exceed theirs.
                            if ((azimuthDiff > AZIMUTH_THRESHOLD)
                                    || (pitchDiff > PITCH_THRESHOLD)
                                    || (rollDiff > ROLL_THRESHOLD)) {
                                // If so, count the number of times the device
                                // is shaken
                                mShakeCount++;
                                mInitialAzimuth = azimuthValue;
                                mInitialPitch = pitchValue;
                                mInitialRoll = rollValue;
                                mLastForceDetectedTime = now;

                                if (BuildOptions.isDebugBuild()) {
                                    if (azimuthDiff > AZIMUTH_THRESHOLD) {
                                        Log.d(TAG, "shake detected "
                                                + mShakeCount + " - azimuth");
                                    }
                                    if (pitchDiff > PITCH_THRESHOLD) {
                                        Log.d(TAG, "shake detected "
                                                + mShakeCount + " - pitch");
                                    }
                                    if (rollDiff > ROLL_THRESHOLD) {
                                        Log.d(TAG, "shake detected "
                                                + mShakeCount + " - roll");
                                    }
                                }
                                
                                // Reaching SHAKE_COUNT forces, each within SHAKE_TIMEOUT of the
                                // previous one, resets the count and opens the spacing window
                                // before the timer is extended. For example, eight forces 300 ms
                                // apart trigger after about 2.1 seconds.
                                if (mShakeCount >= SHAKE_COUNT) {
                                    mLastShakeTime = now;
                                    mShakeCount = 0;
                                    if (BuildOptions.isDebugBuild()) {
                                        if (azimuthDiff > AZIMUTH_THRESHOLD) {
                                            Log.i(TAG,
                                                    "Extend sleep timer duration - azimuth");
                                        }
                                        if (pitchDiff > PITCH_THRESHOLD) {
                                            Log.i(TAG,
                                                    "Extend sleep timer duration - pitch");
                                        }
                                        if (rollDiff > ROLL_THRESHOLD) {
                                            Log.i(TAG,
                                                    "Extend sleep timer duration - roll");
                                        }
                                    }
                                    mBookPlayer.extendSleepTimerDuration();
                                }
                            }
                        } else {
                            if (BuildOptions.isDebugBuild()) {
                            Log.v(TAG,"Too close to last shake " + (( now - mLastShakeTime)) + "/" + MINIMUM_SHAKE_SPACING);
                            }
                        }
                        mLastSampleTime = now;
                    }
                }
            }
        } catch (Exception e) {
            Trap.display(770, e);
        }
    }
}
