/*
 * Holds app-wide values: broadcast action names built from the application ID, SharedPreferences
 * keys, connection result codes, request and reason codes passed to VPNHelper, ipinfo JSON field
 * names, key strings, shared Firebase DatabaseReference slots and user-facing messages. Many
 * fields are public static but not final, so any code can reassign them. The Context,
 * DatabaseReference and list fields start null until assigned. getDefaultAllowedAppsList supplies
 * a fixed list of package names.
 */
package com.valtavo.app;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Arrays;
import java.util.List;

public class Constants {
    public static final String TAP_TO_CONNECT = "Tap To Connect";
    public static final String TAP_TO_DISCONNECT = "Tap To Disconnect";
    /**
     * Each action is APPLICATION_ID followed directly by the suffix with no dot between, so the
     * names differ only in their endings.
     */
    public static final String CONNECTION_RECEIVER = BuildConfig.APPLICATION_ID.concat("connectionReceiver");
    public static final String INTERNET_SPEED_RECEIVER = BuildConfig.APPLICATION_ID.concat("internetSpeedReceiver");
    public static final String CONNECTION_LENGTH_RECEIVER = BuildConfig.APPLICATION_ID.concat("connectionLengthReceiver");
    public static final String PREF_IP_DETAILS = "pref_ip_details";
    /**
     * Public services that reply with the caller's public IP address as plain text.
     */
    public static final String[] getNat = {"https://checkip.amazonaws.com/", "https://ipinfo.io/ip", "https://icanhazip.com/"};
    public static final String PREF_LAST_NAT = "pref_last_nat";
    public static final String PREF_SM_DNS_FAILSAFE = "PREF_SM_DNS_FAILSAFE";
    public static final String PREF_AUTOSTART = "enableAutoStart";
    public static final String PREF_IS_LOC_PERMISSION_ASKED = "PREF_IS_LOC_PERMISSION_ASKED";
    public static final String PREF_IS_TRAIL_ENABLED = "is_trail_enabled";
    public static final String PREF_TRAIL_PIN = "trail_pin";
    public static final String PREF_ONLY_ALLOWED_APPS = "only_allowed_apps";
    public static final String PREF_SHOW_ALLOWED_APPS_MENU = "show_allowed_apps";
    public static final String FAIL_SAFE = "";
    public static final String WORK_STATUS = "work_status";
    public static final String WAKELOCK_TAG = "2131820581:wakeLock";
    public static final String AD_MANAGER_AD_UNIT_ID = BuildConfig.admobUnitId;
    /**
     * Starts from BuildConfig.log, which is false, but being non-final it can be changed at
     * runtime.
     */
    public static boolean ENABLE_LOGGER = BuildConfig.log;
    public static final String PREF_SUBSCRIBE_FIREBASE = "PREF_OPCODE_FIREBASE_subscibe";
    /**
     * Null until assigned. getDefaultAllowedAppsList builds a separate default list.
     */
    public static List<String> ALLOWED_APPS_LIST = null;
    public static final String ETHISLATDATA="42402";
    public static final String DUDATA="42403";
    public static final String ETHISLATDATAA="4242";
    public static String PREF_VPN = "pref_vpn";
    public static String CONNECTED_TIME = "connected_time";
    public static String LAST_TRANS_ID = "last_trans_id";
    public static String LAST_CONNECTION_ID = "last_connection_id";
    /**
     * Null until assigned, so reading it earlier gives null.
     */
    public static Context APPLICATION_CONTEXT;
    public static FirebaseDatabase FIREBASE_DATABASE;
    public static DatabaseReference PING_COUNT_REFERENCE;
    public static DatabaseReference UPDATE_VERSION_REFERENCE;
    public static DatabaseReference FAIL_SAFE_URL_REFERENCE;
    public static DatabaseReference TRAIL_ENABLE_REFERENCE;
    public static DatabaseReference ALLOWED_APPS_REFERENCE;
    public static DatabaseReference SHOW_ALLOWED_APPS_REFERENCE;
    /**
     * Prepended to the 13-character pin the user types, so submitted pins are 16 characters.
     * AccountsActivity strips it for display and adds it back when naming the old push topic.
     */
    public static final String PREFIX = "400";
    /**
     * Codes are plain ints, and some share values: CONNECTION_SUCCESS and REQUEST_NORMAL are both
     * 200. A code's meaning therefore depends on where it is read.
     */
    public static int CONNECTION_REFUSED = 6000;
    public static int CONNECTION_TIMED_OUT = 6003;
    public static int CONNECTION_CLOSED = 6002;
    public static int CONNECTION_DISCONNECTED = 500;
    public static int NO_ALLOWED_APPS = 6001;

    public static final int CONNECTION_CANCELED = 400;
    public static int CONNECTION_SUCCESS = 200;
    public static int TUNNEL_FAILED = 6005;
    public static int REQUEST_NORMAL = 200;
    public static int REQUEST_REGISTER = 201;
    public static String REASON = "reason";
    public static String CODE = "code";
    public static String SPEED = "speed";
    public static String UNIT = "unit";
    public static String SPEED_TYPE = "speed_type";
    public static String DOWNLOAD = "download";
    public static String UPLOAD = "upload";
    public static String LENGTH_SIZE = "length_size";
    public static String LENGTH_UNIT = "length_unit";
    public static String PREF_WORKER_STATE = "pref_worker_state";
    public static String PREF_PING_COUNT = "pref_ping_count";
    public static String PREF_FAIL_SAFE = "pref_fail_safe";
    public static String PREF_UPDATE_VER = "pref_update_ver";
    public static String PREF_IS_TRAIL = "pref_is_trail";
    public static String PREF_OFF_KIBANA_LOG = "pref_off_kibana_log";
    public static String PREF_BG_IP = "pref_bg_ip";
    public static String PREF_FIRST = "is_first";
    public static String PREF_NOTIFICATION_PRIORITY = "notificationPriority";
    public static String PREF_NOTIFICATION_LOCK_SCREEN = "notificationOnLockScreen";
    public static DatabaseReference OFF_KIBANA_LOG_REFERENCE;

    public static String PREF_CONNECTION_TYPE = "connection_type";
    /**
     * AccountsActivity stores ConnectivityManager.TYPE_MOBILE or TYPE_WIFI here and leaves it
     * unchanged for any other network status.
     */
    public static String PREF_LAST_NETWORK_TYPE = "network_type";
    public static String PRIVACY_URL = "https://policy.example/privacypolicy";
    public static String SITE_URL = "https://site.example/";
    /**
     * Compared against the string VPNHelper.checkNetworkStatus returns. AccountsActivity also
     * checks that method's result against the literal "noNetwork".
     */
    public static String CONNECTED_TO_WIFI = "wifi";
    public static String CONNECTED_TO_DATA = "mobileData";

    /**
     * AccountsActivity sends DOH_REQUEST_TYPE_REGISTER (2), then DOH_REQUEST_TYPE_VPN (3), both
     * with DOH_REASON_USER_RESET (1). Reasons and request types go in separate arguments, so
     * DOH_REASON_SERVER_TIMEOUT and DOH_REQUEST_TYPE_REGISTER sharing the value 2 does not clash.
     */
    public static int DOH_REASON_USER_RESET = 1;
    public static int DOH_REASON_SERVER_TIMEOUT = 2;
    public static int DOH_REASON_NETWORK_CHANGED = 3;
    public static int DOH_REQUEST_TYPE_REGISTER = 2;
    public static int DOH_REQUEST_TYPE_VPN = 3;
    public static int DOH_REQUEST_UDP_PORT = 5;
    public static int DOH_REQUEST_TYPE_IS_TRAIL = 0;
    /**
     * Field names within the JSON reply from IP_INFO_URL.
     */
    public static String IP_INFO_URL = "https://ipinfo.io/json";
    public static String IP_INFO_IP = "ip";
    public static String IP_INFO_CITY = "city";
    public static String IP_INFO_REGION = "region";
    public static String IP_INFO_COUNTRY = "country";
    public static String IP_INFO_LOCATION = "loc";
    public static String IP_INFO_ORG = "org";
    public static String IP_INFO_POSTAL = "postal";
    public static String IP_INFO_TIMEZONE = "timezone";
    /**
     * The store link is built from APPLICATION_ID, so it follows whatever ID the build carries.
     */
    public static String INVITE_PEOPLE_MESSAGE = "Hey, I am using Vo VPN  for better experiance . \n\n PlayStore Link :  https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID;
    public static String MARKET_LINK = "market://details?id=" + BuildConfig.APPLICATION_ID + "&hl=en";

    /**
     * These key strings do not match the PREF_ keys of similar meaning: TRAIL_ENABLED is
     * "enable_trail" while PREF_IS_TRAIL_ENABLED is "is_trail_enabled".
     */
    public static class FirebaseKey {
        public static final String ONLY_ALLOWED_APPS = "only_allowed_apps";
        public static final String TRAIL_ENABLED = "enable_trail";
        public static final String PING_LIMIT = "ping_limit";
        public static final String UPDATE_VERSION = "loki_vpn_ver";
        public static final String FAIL_SAFE_DOH_URL = "fail_safe";
        public static final String FAIL_SAFE_UDP_URL = "fail_safe_udp";
        public static final String ENABLE_ALLOWED_APP_LIST = "show_allowed";
        public static final String ALLOWED_APPS = "allowed_apps";
    }

    /**
     * AccountsActivity maps validation results "1" to "6" to INACTIVE, INVALID, NOT_ALLOWED,
     * UNKNOWN, EXPIRED and IN_USE, and every other result to REQUEST_FAILED.
     */
    public static class Message {
        public static final String EXPIRED = "Coupon expired, Kindly recharge new code.";
        public static final String IN_USE = "Coupon code is already used, Kindly recharge new code.";
        public static final String NO_INTERNET = "Check your internet connection. ";
        public static final String INACTIVE = "Coupon code is In-Active.";
        public static final String INVALID = "Enter valid coupon code.";
        public static final String NOT_ALLOWED = "Limit exceeded. Contact reseller.";
        public static final String UNKNOWN = "Please try after some times";
        public static final String TRAIL_EXPIRED = "Trail expired, Kindly recharge new code.";
        public static final String REQUEST_FAILED = "Request failed, Kindly try after few minutes.";
        public static final String CONNECTED = "VPN establish successfully.";
        public static final String DISCONNECT = "VPN closed successfully.";
        public static final String CONNECTION_TIME_OUT = "Failed to connect , Please try again";
        public static final String PROTOCOL_FETCH_FAIL = "Failed to connect VPN server, Try again";
        public static final String DOH_REQUEST_FAIL = "Unable to find best route, Please try again";
        public static final String TUNNEL_FAIL = "Unable to establish VPN tunnel. Please re-launch app and try.";
        public static final String CONNECTION_CLOSE = "VPN connection closed.";
        public static final String VPN_TUN_CLOSED = "VPN connection disconnected.";
        public static final String VPN_TUN_CLOSED_BY_OTHER = "VPN disconnected by another connection.";
    }

    /**
     * Arrays.asList returns a new fixed-size list on each call: elements can be replaced, but add
     * or remove throws UnsupportedOperationException.
     */
    public static List<String> getDefaultAllowedAppsList() {
        return Arrays.asList("com.zayan.ui2", "com.petra.dial.app", "com.whatsapp", "com.whatsapp.w4b", "com.microsoft.teams", "org.telegram.messenger",
                "com.google.android.apps.meetings", "com.skype.raider", "com.skype.m2", "com.microsoft.office.lync15", "com.facebook.orca", "com.imo.android.imoim",
                "com.viber.voip", "com.imo.android.imoimhd", "com.imo.android.imov", "im.thebot.messenger");
    }
}
