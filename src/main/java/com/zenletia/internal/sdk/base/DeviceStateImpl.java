/*
 * Keeps the DeviceState connection status in step with the active network through
 * ConnectivityManager. init stores the manager, sets the status once, then re-checks on each
 * connectivity broadcast. The change hooks add no further behaviour.
 */
package com.zenletia.internal.sdk.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenletia.sdk.base.DeviceState;

/**
 * Sets the status from the active network, at init and on every connectivity broadcast.
 */
public class DeviceStateImpl extends DeviceState {
    private ConnectivityManager connectivityManager;

    @Override
    public void init(Context context) {
        // This is stored before the first updateStatus call, because updateStatus reads it and
        // would fail on null.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        updateStatus();
        // The receiver is registered on the application context, so it does not depend on the
        // context that was passed in.
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                updateStatus();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void updateStatus() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Only a present and connected network counts as ONLINE; no active network (null) or one
        // still connecting gives OFFLINE.
        setStatus(info != null && info.isConnected() ? ConnectionStatus.ONLINE : ConnectionStatus.OFFLINE);
    }

    @Override
    public void onStatusChanged(ConnectionStatus old, ConnectionStatus status) {
    }

    @Override
    public void onChannelChanged(Channel old, Channel channel) {
    }
}
