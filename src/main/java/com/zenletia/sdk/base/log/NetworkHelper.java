/*
 * Tracks the device's current network and reports its local IPv4 address as text. init must run
 * first: it keeps the application context, fetches ConnectivityManager and, on API 21 and later,
 * registers a callback that stores the latest available network in the volatile network field. On
 * API 21+, getLocalIpAddress reads that field. On older releases it checks whether the active
 * network is Wi-Fi or mobile and reads the address from WifiManager or from the network
 * interfaces. When no address is found it returns an empty string.
 */
package com.zenletia.sdk.base.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

/**
 * 网络状态监控类
 */
public class NetworkHelper {

    /**
     * Set by init and read only on the pre-API 21 Wi-Fi path to reach WifiManager.
     */
    public Context appContext;

    public ConnectivityManager connectivityManager;
    public static volatile NetworkHelper instance;
    /**
     * This field is written from ConnectivityManager callback threads; getLocalIpAddress reads it
     * once.
     */
    public volatile Network network; // 当前可用网络

    /**
     * Double-checked creation; the volatile instance field keeps a thread from seeing a half-built
     * helper.
     */
    public static NetworkHelper getInstance() {
        if (instance == null) {
            synchronized (NetworkHelper.class) {
                if (instance == null) {
                    instance = new NetworkHelper();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // 注册监听网络
        this.appContext = context.getApplicationContext();
        // If the manager is null, no callback is registered, and getLocalIpAddress then always
        // returns an empty string.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //响应网络变化的回调
            connectivityManager.requestNetwork((new NetworkRequest.Builder()).build(),
                    new ConnectivityManager.NetworkCallback() {

                        @Override
                        public void onAvailable(Network availableNetwork) {
                            // The most recent network to become available replaces any earlier
                            // one.
                            network = availableNetwork;
                        }

                        @Override
                        public void onLost(Network lostNetwork) {
                            // Only the tracked network is cleared; losing some other network
                            // leaves the current one in place.
                            if (lostNetwork.equals(network)) {
                                network = null;
                            }
                        }

                        @Override
                        public void onUnavailable() {
                            if (network != null) {
                                network = null;
                            }
                        }
                    });
        }
    }

    /**
     * 获取本机ip地址
     */
    public String getLocalIpAddress() {
        // The empty string is returned whenever no address is found or init has not run.
        String localIp = "";
        if (connectivityManager == null) {
            return localIp;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The volatile field is read once, so a callback clearing it mid-method cannot cause a
            // null dereference below.
            Network current = network;
            if (current != null) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(current);
                if (linkProperties == null) {
                    return localIp;
                }
                List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                if (linkAddresses.size() > 0) {
                    // The first non-loopback IPv4 address wins; IPv6 addresses are skipped, so an
                    // IPv6-only network yields an empty string.
                    for (LinkAddress linkAddress : linkAddresses) {

                        InetAddress inetAddr = linkAddress.getAddress();
                        //仅支持IPV4
                        if (!inetAddr.isLoopbackAddress() && inetAddr instanceof Inet4Address) {
                            localIp = inetAddr.getHostAddress();
                            return localIp;
                        }
                    }
                }
            }
        } else {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                return localIp;
            }
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    if (connectionInfo != null) {
                        // The Wi-Fi address comes back as an int and is passed to
                        // EncodeUtils.intToIp to produce the returned text.
                        localIp = EncodeUtils.intToIp(connectionInfo.getIpAddress());
                        return localIp;
                    }
                }
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) { //移动网络
                try {
                    // Scans every interface and returns the first non-loopback IPv4 address; a
                    // SocketException is logged and the empty string is returned.
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddr = enumIpAddr.nextElement();
                            if (!inetAddr.isLoopbackAddress() && inetAddr instanceof Inet4Address) {
                                return inetAddr.getHostAddress();
                            }
                        }
                    }
                } catch (SocketException ex) {
                    LogManager.getInstance().logEvent(
                            550,
                            500,
                            "sdk_exception", "get ip address failed", ex);
                }
            }
        }
        // Other connection types, such as Ethernet, also end here with an empty string.
        return localIp;

    }

}
