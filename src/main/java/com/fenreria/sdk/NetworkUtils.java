/*
 * Static helpers that read the active network from ConnectivityManager: a coarse numeric network
 * code and its label, the raw platform type, and availability and connection checks. There is also
 * a random alphanumeric string builder. getNetworkName depends on the codes that getNetworkType
 * produces.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Random;

public class NetworkUtils
{
    public static String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Returns 0 when there is no active network or no telephony service, 2 for Wi-Fi, 3 for UMTS
     * when not roaming, and 4 for any other mobile case. Any other network type, such as Ethernet,
     * keeps the initial 0.
     */
    public static int getNetworkType(Context context)
    {
        int netType = 0;
        NetworkInfo ni = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (ni == null) {
            return 0;
        }

        int nType = ni.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = 2;
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            int nSubType = ni.getSubtype();
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return 0;
            }
            // Example: a UMTS subtype while roaming fails this test and falls through to 4.
            if ((nSubType == TelephonyManager.NETWORK_TYPE_UMTS) && (!telephonyManager.isNetworkRoaming())) {
                netType = 3;
            } else {
                netType = 4;
            }
        }
        return netType;
    }

    /**
     * Builds count characters, each drawn from ALPHABET by a new java.util.Random. A count of zero
     * or less gives an empty string.
     */
    public static String randomString(int count)
    {
        Random rand = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++)
        {
            int number = rand.nextInt(ALPHABET.length());
            sb.append(ALPHABET.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Maps the codes from getNetworkType to labels. Code 0 (no network or an unhandled type) gives
     * an empty string, never null.
     */
    public static String getNetworkName(Context context)
    {
        switch (getNetworkType(context))
        {
            case 2: {
                return "wifi";
            }
            case 3: {
                return "3G";
            }
            case 4: {
                return "2G/4G";
            }
        }
        return "";
    }

    /**
     * <p>Return the type of the active network, as given by {@link NetworkInfo#getType()}.</p>
     *
     * @return the network type, or -1 if there is no active network
     */
    public static int getActiveNetworkType(Context context) {
        if (context == null) {
            return -1;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return -1;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Unlike getNetworkType, this returns the raw ConnectivityManager constant, so Wi-Fi
        // yields TYPE_WIFI rather than 2.
        if (info != null) {
            return info.getType();
        }
        return -1;
    }

    /**
     * <p>Return true if there is a network interface available.</p>
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }


    /**
     * <p>Return true if there is a network interface connected.</p>
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // This also requires isAvailable, so it never returns true where isNetworkAvailable would
        // return false.
        return info != null && info.isAvailable() && info.isConnected();
    }
}
