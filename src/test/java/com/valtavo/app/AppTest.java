/*
 * A shared Robolectric fixture. Before each test it starts three local servers, points each remote
 * URL the app reads at them, fixes the Android ID and clears the remote settings and static state.
 * It also binds the real VoVpnService, so activities reach it as they would on a device. Helpers
 * store a coupon, open the home screen, pump the main looper until a condition holds, switch the
 * active network and read screen text and alerts.
 */
package com.valtavo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.VPN.VoVpnService;
import com.valtavo.stubs.AddressServer;
import com.valtavo.stubs.CouponServer;
import com.valtavo.stubs.VpnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.util.function.BooleanSupplier;

/**
 * Runs the app as a device would, with the stand-ins of stubs/ on loopback and the settings
 * pointing at them: the address endpoints, the coupon server (through the fail-safe resolver URL)
 * and the VPN server (stored as a validation would store it, behind the licence check).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTun.class, ShadowTun.Protect.class})
public abstract class AppTest {
    protected Application app;
    protected AddressServer addressServer;
    protected CouponServer couponServer;
    protected VpnServer vpnServer;
    protected VoVpnService service;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        addressServer = new AddressServer();
        couponServer = new CouponServer();
        vpnServer = new VpnServer();
        // Every public-address endpoint points at the same "/ip" path, so getStunPacket returns
        // the first answer it gets.
        for (int i = 0; i < Constants.getNat.length; i++) {
            Constants.getNat[i] = addressServer.url("/ip");
        }
        Constants.IP_INFO_URL = addressServer.url("/json");
        // validatePinDetails prefers this preference to its built-in resolver, so coupon requests
        // reach the local server, with each query name appended after "name=".
        PrefUtil.setStringPreference(app, Constants.PREF_FAIL_SAFE, couponServer.url("/resolve?name="));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
        // Static fields are reset so that a list or flag set by an earlier test cannot carry into
        // this one.
        Constants.ALLOWED_APPS_LIST = null;
        AccountsActivity.isDataChanged = false;
        for (String key : new String[]{Constants.FirebaseKey.UPDATE_VERSION, Constants.FirebaseKey.TRAIL_ENABLED,
                Constants.FirebaseKey.FAIL_SAFE_DOH_URL, Constants.FirebaseKey.ONLY_ALLOWED_APPS, Constants.FirebaseKey.ALLOWED_APPS}) {
            // Null removes each remote key, so LokiHelper finds nothing and stores nothing unless
            // a test sets a value.
            FirebaseDatabase.getInstance().getReference(key).setValue(null);
        }
        ShadowTun.reset();
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent screen is started.
        ShadowVpnService.setPrepareResult(null); // the VPN consent is held
        // Makes web-link view intents resolve to a browser; launchShowsHomeScreen removes it
        // before opening the screen again.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
        // One real service per test; bindService hands back its control binder, so HomeActivity
        // talks to this instance, and tests can call onRevoke on it.
        service = Robolectric.setupService(VoVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoVpnService.class),
                service.onBind(new Intent(app, VoVpnService.class)));
    }

    @After
    public void stopStandIns() {
        addressServer.stop();
        couponServer.stop();
        vpnServer.stop();
    }

    /** Stores a coupon as a successful validation would, with the VPN stand-in as the server. */
    protected void storeCoupon(String pin, int days) {
        // Uses updateAccount with the VPN server's address, just as a successful VPN validation
        // would store it.
        new DBHelper(app).updateAccount(pin, days, vpnServer.address());
    }

    protected HomeActivity openHome() {
        // The same launcher intent the app icon sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, HomeActivity.class);
        return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
    }

    /** Runs the main looper until the condition holds, as the device's UI thread would. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 500 rounds of 20 ms, about 10 seconds in all. Each round sleeps so worker
        // threads can progress, then runs the queued main-looper tasks, where broadcasts and UI
        // updates land.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition met in the last round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The device's active network: a connected one of the given type, or none when type is negative. */
    protected void setNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type removes the active network, which checkNetworkStatus reports as
        // "noNetwork".
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown since the last reset.
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }
}
