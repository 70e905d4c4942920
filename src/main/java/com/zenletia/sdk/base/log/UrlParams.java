/*
 * Prepares request parameters: addDeviceParams fills a map with device and app fields, sign adds
 * an access_token digest over the sorted entries plus the app token, and buildQuery and
 * appendQuery encode a map onto a URL. sign and addDeviceParams change the caller's map, and the
 * digest covers only the entries present when sign runs.
 */
package com.zenletia.sdk.base.log;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zenletia.internal.sdk.base.AppInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 该工具类用于处理URL请求参数
 */
public class UrlParams {

    /**
     * 按键排序拼接参数后生成签名，写入 access_token
     */
    public static void sign(Map<String, String> data) {
        if (data == null) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        if (data.size() > 0) {
            // Keys are sorted with String.compareTo, which is case-sensitive, so "B" sorts before
            // "a".
            List<Map.Entry<String, String>> mappingList = new ArrayList<>(data.entrySet());
            Collections.sort(mappingList, new Comparator<Map.Entry<String, String>>() {
                public int compare(Map.Entry<String, String> object1, Map.Entry<String, String> object2) {
                    return object1.getKey().compareTo(object2.getKey());
                }
            });
            for (Map.Entry<String, String> entry : mappingList) {
                // Example: {b=2, a=1} with token T signs the text "a=>1&b=>2&T"; an empty map
                // signs just the token.
                stringBuilder.append(entry.getKey()).append("=>").append(entry.getValue()).append('&');
            }
        }
        stringBuilder.append(AppInfo.getInstance().getToken());
        // An access_token entry that is already present is included in the signed text and then
        // overwritten.
        data.put("access_token", EncodeUtils.md5(stringBuilder.toString()));

    }

    /**
     * 将参数编码后拼接到url上
     */
    public static String appendQuery(final String url, final Map<String, String> argsMap) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        final int beginIndex = url.lastIndexOf('?');//判断是否有问号,就是是否有参数
        final boolean hasQueryStr = beginIndex >= 0;
        final String query = buildQuery(argsMap);//将参数编码为查询字符串
        if (!hasQueryStr) {//如果没有问号，直接用问号拼接
            // Example: "/log" with {a=1} gives "/log?a=1", "/log?x=1&" gives "/log?x=1&a=1", and
            // "/log?x=1" gives "/log?x=1&a=1". An empty map still adds a bare '?' or '&' unless
            // the URL already ends with '&'.
            return String.format("%s?%s", url, query);
        } else if (url.charAt(url.length() - 1) == '&') {
            return url + query;//有问号 以& 结尾
        } else {
            return String.format("%s&%s", url, query);//有问号 非&结尾
        }
    }

    /**
     * 将参数编码为查询字符串
     */
    public static String buildQuery(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder query = new StringBuilder();
        boolean isFirst = true;//首个参数前不加&
        String name;
        String value;
        // Pairs follow the map's own iteration order, unlike sign, which sorts them.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            name = entry.getKey();
            value = entry.getValue();
            // 请求参数拼接
            if (isFirst) {
                isFirst = false;
            } else {
                query.append('&');
            }
            try {
                // 拼接name，并对name和value进行url编码
                query.append(URLEncoder.encode(name, "UTF-8"));
                query.append('=');
                // URLEncoder uses form encoding, so {k="a b"} becomes "k=a+b".
                query.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                // 如果不支持UTF-8则什么都不处理
            }
        }
        return query.toString();
    }


    /**
     * 添加设备基本信息
     */
    public static void addDeviceParams(Context context, Map<String, String> params) {
        if (params == null) {
            return;
        }
        // These fields are always overwritten. context must not be null, since getPackageName is
        // called on it.
        params.put("device_id", DeviceUtils.getAndroidId(context));//deviceID
        params.put("device", Build.MANUFACTURER + Build.MODEL);//型号
        params.put("g_version", AppInfo.getInstance().getVersionName());//软件版本
        params.put("package", context.getPackageName());//包名
        params.put("os", "android");//系统名称
        params.put("os_ver", Build.VERSION.RELEASE);//系统版本
        // Empty when NetworkHelper.init has not run or no IPv4 address is found.
        params.put("ip", NetworkHelper.getInstance().getLocalIpAddress());//IP
        params.put("sdk_ver", AppInfo.getInstance().getSdkVersion());//SDK版本


        params.put("idfa", ""); //ios广告标识 这里安卓固定为空

        // A caller-supplied time is kept; otherwise Unix seconds are used, so 1700000000123 ms
        // becomes "1700000000".
        if (params.get("time") == null) {
            params.put("time", String.valueOf(System.currentTimeMillis() / 1000));//时间戳
        }
        String gaid = params.get("gaid");//获取广告Id
        // A caller-supplied gaid is kept; otherwise the app's advertising ID is used, and if that
        // is null too, an empty string.
        if (gaid == null) {
            gaid = AppInfo.getInstance().getAdvertisingId();
        }
        params.put("gaid", gaid == null ? "" : gaid); //gaid

    }

    /**
     * 按需添加设备基本信息
     */
    public static void addDeviceParamsIf(Context context, boolean addExtra, Map<String, String> params) {
        // When addExtra is false, the map is left untouched.
        if (addExtra) {
            addDeviceParams(context, params);
        }
    }
}
