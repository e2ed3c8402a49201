/*
 * Keeps one shared receiver registered for connectivity-change broadcasts while any caller needs
 * it. On each such broadcast it scans every network the system reports, then stores through
 * Preferences whether any network is connected and whether any Wi-Fi or WiMAX network is. Calls to
 * startBroadcastReceiver and stopBroadcastReceiver must be paired: a static use count means only
 * the first start registers the receiver, and only the stop that brings the count back to zero
 * unregisters and clears it. Each entry point catches its own errors and passes them to
 * Trap.display with its own code.
 */
package com.peldara.player;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

class ConnectivityBroadcastReceiver extends BroadcastReceiver {
    private static ConnectivityBroadcastReceiver sConnectivityBroadcastReceiver = null;
    /**
     * Counts starts not yet matched by stops; registration happens when it goes from 0 to 1 and
     * unregistration when it goes from 1 to 0.
     */
    private static int sBroadcastReceiverUseCount = 0;
    private Application mApplication = null;
    private static final String TAG = "ConnectivityBroadcastReceiver";

    public ConnectivityBroadcastReceiver(Application aApplication) {
        mApplication = aApplication;
    }

    public static void startBroadcastReceiver(Application aApplication) {
        try {
            // The post-increment compares the old value, so with a count of 0 this branch runs and
            // the count becomes 1, while a second start only raises it to 2 without registering
            // again.
            if (sBroadcastReceiverUseCount++ == 0) {
                if (BuildOptions.isDebugBuild()) {
                    Log.i(TAG,
                            "Setting forground to true and starting broadcast receiver");
                }
                sConnectivityBroadcastReceiver = new ConnectivityBroadcastReceiver(aApplication);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                aApplication.registerReceiver(sConnectivityBroadcastReceiver,
                        intentFilter);
            }
        } catch (Exception e) {
            Trap.display(1008, e);
        }
    }

    public static void stopBroadcastReceiver() {
        try {
            // Stops beyond the number of starts do nothing, so the count never goes below zero;
            // with a count of 2, one stop lowers it to 1 and leaves the receiver registered.
            if (sBroadcastReceiverUseCount > 0) {
                if (sConnectivityBroadcastReceiver != null) {
                    if (--sBroadcastReceiverUseCount == 0) {
                        if (BuildOptions.isDebugBuild()) {
                            Log.i(
                                    TAG,
                                    "Setting forground to false and stopping broadcast receiver");
                        }
                        sConnectivityBroadcastReceiver.mApplication
                                .unregisterReceiver(sConnectivityBroadcastReceiver);
                        // Cleared only after unregistering, because that call is made through the
                        // stored Application.
                        sConnectivityBroadcastReceiver.release();
                        sConnectivityBroadcastReceiver = null;
                    }
                }
            }
        } catch (Exception e) {
            Trap.display(1009, e);
        }
    }

    public static void updateNetworkConnectivityState(Application aApplication) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) aApplication
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                if (BuildOptions.isDebugBuild()) {
                    Log.w("tag", "Couldn't get connectivityManager");
                }
                return;
            }
            // Both flags start false, so if no network reports CONNECTED, false is stored for
            // both.
            boolean isNetworkConnected = false;
            boolean isWiFiConnected = false;
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if (networkInfo != null) {
                for (NetworkInfo networkInfoIndex : networkInfo) {
                    // For example, a connected mobile network plus a disconnected Wi-Fi network
                    // gives network connected true and Wi-Fi connected false.
                    if (networkInfoIndex.getState() == NetworkInfo.State.CONNECTED) {
                        isNetworkConnected = true;
                        // WiMAX connections are counted as Wi-Fi
                        if (networkInfoIndex.getType() == ConnectivityManager.TYPE_WIFI
                                || networkInfoIndex.getType() == ConnectivityManager.TYPE_WIMAX) {
                            isWiFiConnected = true;
                        }
                    }
                }
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "Wi-Fi connected, " + isWiFiConnected
                            + " Network connected " + isNetworkConnected);
                }
                // Reached only when a network list was returned; when it is null, the previously
                // stored state is left unchanged.
                Preferences.setNetworkConnectionState(aApplication,
                        isNetworkConnected, isWiFiConnected);
            } else {
                if (BuildOptions.isDebugBuild()) {
                    Log.w("tag", "Couldn't get networkInfo");
                }
            }
        } catch (Exception e) {
            Trap.display(1024, e);
        }
    }

    public void release() {
        mApplication = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "Broadcast receiver called with connectivity update");
                }
                // Reads the Application from the shared instance rather than from the incoming
                // context, which relies on that instance being set, as it is between the first
                // start and the final stop.
                updateNetworkConnectivityState(sConnectivityBroadcastReceiver.mApplication);
            } else {
                if (BuildOptions.isDebugBuild()) {
                    Log.w(TAG, "onReceived() called with unexpected action "
                            + action + " and intent " + intent);
                }
            }
        } catch (Exception e) {
            Trap.display(373, e);
        }
    }
}
