/*
 * Holds the process-wide connection status and channel behind a lazily created singleton.
 * getInstance uses double-checked locking on the volatile field and builds the DeviceStateImpl
 * subclass once. setStatus and setChannel do nothing when the value is unchanged. Otherwise they
 * store the new value, then call the subclass hook with the old and new values. Only status
 * changes reach the listeners, after the hook and in list order.
 */
package com.zenletia.sdk.base;

import android.content.Context;

import com.zenletia.internal.sdk.base.DeviceStateImpl;

import java.util.List;

public abstract class DeviceState {
    /**
     * Public and writable, so a value assigned here bypasses the lazy creation in getInstance.
     */
    public static volatile DeviceState instance;
    public ConnectionStatus status = ConnectionStatus.UNKNOWN;
    public Channel channel = Channel.NONE;
    /**
     * May stay null, in which case setStatus only calls the hook.
     */
    public List<StatusListener> listeners;

    public static DeviceState getInstance() {
        if(instance == null){
            synchronized (DeviceState.class){
                if(instance == null){
                    instance = new DeviceStateImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes this manager with the given context.
     *
     * @param context the context to use
     */
    public abstract void init(Context context);

    public ConnectionStatus getStatus() {
        return status;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setStatus(ConnectionStatus status) {
        if(this.status != status){
            ConnectionStatus old = this.status;
            // Stored before any notification, so hooks and listeners that call getStatus see the
            // new value.
            this.status = status;
            onStatusChanged(old, status);
            if(this.listeners != null){
                for(StatusListener l: this.listeners){
                    l.onStatusChanged(old, status);
                }
            }
        }
    }

    /**
     * Called after the status has changed, before the listeners are notified.
     *
     * @param old The old status value
     * @param status The new status value
     */
    public abstract void onStatusChanged(ConnectionStatus old, ConnectionStatus status);

    public void setChannel(Channel channel) {
        // Unlike setStatus, no listeners are told of a channel change; only the onChannelChanged
        // hook runs.
        if(this.channel != channel){
            Channel old = this.channel;
            this.channel = channel;
            onChannelChanged(old, channel);
        }
    }

    public abstract void onChannelChanged(Channel old, Channel channel);

    public interface StatusListener {
        void onStatusChanged(ConnectionStatus old, ConnectionStatus status);
    }

    public enum ConnectionStatus {
        UNKNOWN, ONLINE, OFFLINE
    }

    public enum Channel {
        GOOGLE, HUAWEI, NONE
    }
}
