package com.valtavo.app.Utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valtavo.app.BuildConfig;
import com.valtavo.app.Constants;
import com.valtavo.app.DB.DBHelper;

import org.json.JSONObject;

public class VPNHelper {

    public static String checkNetworkStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return "noNetwork";
        }
        return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? Constants.CONNECTED_TO_WIFI : Constants.CONNECTED_TO_DATA;
    }

    /**
     * Asks the coupon server through a DNS-over-HTTPS look-up of "type.reason.pin.androidId". The
     * first label of the CNAME answer is the result code; on "0" the next labels are the validity
     * in days and the pin, then for VPN and trial requests the server's IPv4 address and UDP port,
     * and they are stored. Returns "" when the request fails.
     */
    public static String validatePinDetails(String pin, Context context, int type, int reason) {
        try {
            String base = PrefUtil.getStringPreference(context, Constants.PREF_FAIL_SAFE);
            if (base.equals("")) {
                base = BuildConfig.gdomain;
            }
            String name = type + "." + reason + "." + pin + "." + VPNUtils.getAndroidId(context);
            JSONObject response = new JSONObject(VPNUtils.readUrl(base + name + BuildConfig.dnsUrl));
            if (response.getInt("Status") != 0) {
                return "";
            }
            String[] labels = response.getJSONArray("Answer").getJSONObject(0).getString("data").split("\\.");
            if (labels[0].equals("0")) {
                String server = null;
                if (type == Constants.DOH_REQUEST_TYPE_VPN || type == Constants.DOH_REQUEST_TYPE_IS_TRAIL) {
                    server = labels[3] + "." + labels[4] + "." + labels[5] + "." + labels[6] + ":" + Integer.parseInt(labels[7]);
                }
                new DBHelper(context).updateAccount(labels[2], Integer.parseInt(labels[1]), server);
            }
            return labels[0];
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A trial request for this device. On "0" the trial pin and its days are stored and
     * PREF_IS_TRAIL becomes 1; any other answer sets it to 0.
     */
    public static void checkIsTrailAvail(Context context) {
        String trailPin = PrefUtil.getStringPreference(context, Constants.PREF_TRAIL_PIN);
        String result = validatePinDetails(trailPin.equals("") ? "999" : trailPin, context, Constants.DOH_REQUEST_TYPE_IS_TRAIL, Constants.DOH_REASON_USER_RESET);
        if (result.equals("0")) {
            PrefUtil.setStringPreference(context, Constants.PREF_TRAIL_PIN, new DBHelper(context).getPin());
            PrefUtil.setIntegerPreference(context, Constants.PREF_IS_TRAIL, 1);
        } else {
            PrefUtil.setIntegerPreference(context, Constants.PREF_IS_TRAIL, 0);
        }
    }
}
