/*
 * Collects device identity and network address strings. Most methods return the marker "Error~404"
 * when a value cannot be found, instead of returning null. The IPv4 and IPv6 lookups walk every
 * network interface and return the first non-loopback address of the requested family.
 * getIpAddressInfo joins both into a single logged string. getGsfAndroidId reads an id from a
 * content provider and converts it to hex.
 */
package com.teltano.randc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class UserDeviceInfo {


    /**
     * Null or empty input gives "". Otherwise only the first character is uppercased, for example
     * "abc x1" becomes "Abc x1".
     */
    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    public static String getDeviceManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-insensitive. For example, manufacturer "abc" with model "abc
        // X1" gives "Abc X1", while model "Z2" gives "Abc Z2".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    public static String getHardwareSerialNumber(Context context) {
        String serialID;
        try {
            // Uses Build.SERIAL unless it equals Build.UNKNOWN, and then falls back to
            // Settings.Secure.ANDROID_ID.
            if (!Build.UNKNOWN.equals(Build.SERIAL)) {
                serialID = Build.SERIAL;
            } else {
                serialID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            return "Error~404";
        }

        // A null or empty result from either source is reported as "Error~404".
        if (serialID == null || serialID.equals("") || serialID.isEmpty()) {
            return "Error~404";
        }
        return serialID;
    }

    /**
     * The address family is judged by the presence of a colon. IPv6 results lose any zone suffix
     * after '%' and are uppercased, for example "fe80::1%wlan0" becomes "FE80::1". With no
     * matching address, or on any exception, the result is "Error~404".
     */
    public static String getIPAddressIpv4(boolean IPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (IPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }


                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                if (delim < 0) {
                                    return sAddr.toUpperCase();
                                } else {
                                    return sAddr.substring(0, delim).toUpperCase();

                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }
        return "Error~404";
    }

    /**
     * The logic matches getIPAddressIpv4, so the boolean argument, not the method name, picks the
     * family. getIpAddressInfo passes false here to get an IPv6 address.
     */
    public static String getIPAddressIpv6(boolean IPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (IPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }


                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                if (delim < 0) {
                                    return sAddr.toUpperCase();
                                } else {
                                    return sAddr.substring(0, delim).toUpperCase();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // for now eat exceptions
        return "Error~404";
    }

    //Ipv4 && Ipv6
    public static String getIpAddressInfo() {
        getLocalIpAddress();
        String data = "Ipv4 | Local ~ " + getIPAddressIpv4(true) + " Ipv6 ~ " + getIPAddressIpv6(false);
        Log.i("IP", data);
        return data;
    }


    /**
     * Queries the gservices provider with "android_id" as the selection argument. It expects a
     * decimal number in column 1 and returns it in hex, so "255" becomes "ff".
     */
    public static String getGsfAndroidId(Context context) {
        String GSF_ID_URI = "content://com.google.android.gsf.gservices";
        String ID_KEY = "android_id";

        Uri URI = Uri.parse(GSF_ID_URI);
        String[] PARAMS = {ID_KEY};
        Cursor cursor = context.getContentResolver().query(URI, null, null, PARAMS, null);

        // A cursor that is empty or has fewer than two columns is closed, and "Error~404" is
        // returned.
        if (cursor != null && (!cursor.moveToFirst() || cursor.getColumnCount() < 2)) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return "Error~404";
        }

        try {
            if (cursor != null) {
                String id = cursor.getString(1);
                // A null or non-numeric id throws NumberFormatException. The catch below closes
                // the cursor and returns "Error~404".
                String androidId = Long.toHexString(Long.parseLong(id));
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return androidId;
            } else {
                return "Error~404";
            }
        } catch (NumberFormatException e) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return "Error~404";
        }
    }


    /**
     * Returns the first non-loopback address of either family, in interface order, and logs it.
     * Only a SocketException is caught here.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();

                        Log.i("Constraints", "***** IP=" + ip);
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("Constraints", ex.toString());
        }
        return "Error~404";
    }
}
