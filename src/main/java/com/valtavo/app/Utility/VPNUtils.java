/*
 * Network helpers used around the VPN. readUrl is the single HTTP path; the public-address and
 * IP-details look-ups both go through it and swallow I/O errors, so callers get "" or an unchanged
 * preference. The online check is built on VPNHelper.checkNetworkStatus, and a Wi-Fi lock is kept
 * in a static field once it has been taken.
 */
package com.valtavo.app.Utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.valtavo.app.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VPNUtils {
    /**
     * Stays null until the first wifiLock call, then holds the acquired lock.
     */
    private static WifiManager.WifiLock wifiLock;

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Fetches a URL with GET and returns its body as text.
     */
    static String readUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Five seconds each to connect and to read, so a dead endpoint ends in an IOException
        // instead of blocking the caller's thread.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in chunks of up to 4096 bytes until end of stream, then decodes it
            // all at once as UTF-8, so a multi-byte character split between chunks is still
            // decoded whole.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs after the stream is closed, and also when reading throws.
            connection.disconnect();
        }
    }

    /**
     * This device's public address: the first answer of the Constants.getNat endpoints, "" when
     * none answers.
     */
    public static String getStunPacket() {
        for (String endpoint : Constants.getNat) {
            try {
                // Trimming stops a trailing newline from being returned; a blank body counts as no
                // answer, and the next endpoint is tried.
                String ip = readUrl(endpoint).trim();
                if (!ip.equals("")) {
                    return ip;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static String getNatip(Context context) {
        return getStunPacket();
    }

    public static void getipInfo(Context context) {
        try {
            // If the request fails, the details stored earlier remain.
            PrefUtil.setStringPreference(context, Constants.PREF_IP_DETAILS, readUrl(Constants.IP_INFO_URL));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean hasInternetConnection(Context context) {
        return !VPNHelper.checkNetworkStatus(context).equals("noNetwork");
    }

    /**
     * The stored validity can be refreshed only while the device is online.
     */
    public static boolean checkValidity(Context context) {
        return hasInternetConnection(context);
    }

    public static synchronized void wifiLock(Context context) {
        // The check and the creation happen under the class lock, so concurrent callers acquire at
        // most one lock.
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, Constants.WAKELOCK_TAG);
            wifiLock.acquire();
        }
    }
}
