package com.valtavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.PrefUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

public class HomeActivityTest extends AppTest {
    private static final String COUPON = "4001234567890123";

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(HomeActivity home) {
        home.findViewById(R.id.connect_view).performClick();
    }

    private void setNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The start: the launcher opens the home screen, the VPN consent is granted, the screen is printed. */
    @Test
    public void launchShowsHomeScreen() throws Exception {
        Intent consent = new Intent("android.net.vpn.CONSENT");
        ShadowVpnService.setPrepareResult(consent);
        HomeActivity home = openHome();
        assertEquals(consent.getAction(), shadowOf(home).getNextStartedActivityForResult().intent.getAction());
        ShadowVpnService.setPrepareResult(null);
        shadowOf(home).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals("com.valtavo.app.VPN.VoVpnService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(alertMessage().startsWith("Loki VPN uses your GPS location"));
        // No pin: the trial is asked for and the coupon server refuses it.
        waitFor(() -> text(home, R.id.planValidity).length() > 0);
        System.out.println("Home screen: " + text(home, R.id.status) + " | " + text(home, R.id.connect_status)
                + " | " + text(home, R.id.planValidity) + " | " + text(home, R.id.planAction));
        assertEquals("VPN is OFF", text(home, R.id.status));
        assertEquals(app.getString(R.string.trail_ended), text(home, R.id.planValidity));
        assertEquals(0, PrefUtil.getIntegerPreference(app, Constants.PREF_IS_TRAIL, -1));
        assertNotNull(home.vpnProcessIface);
        ShadowAlertDialog.reset();
        openHome();
        assertNull("the location rationale is asked once", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void connectTunnelsPacketsThenDisconnect() throws Exception {
        storeCoupon(COUPON, 30);
        PrefUtil.setBooleanPreference(app, Constants.PREF_NOTIFICATION_PRIORITY, true);
        HomeActivity home = openHome();
        tap(home);
        waitFor(() -> text(home, R.id.status).equals("VPN is ON"));
        assertEquals("Connected", text(home, R.id.connect_status));
        assertNotEquals("", PrefUtil.getStringPreference(app, Constants.CONNECTED_TIME));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        assertEquals(Notification.VISIBILITY_SECRET, notification.visibility);

        byte[] packet = {0x45, 0, 0, 20, 1, 2, 3, 4};
        ShadowTun.device.write(ByteBuffer.wrap(packet));
        ByteBuffer back = ByteBuffer.allocate(packet.length);
        while (back.hasRemaining()) {
            ShadowTun.device.read(back);
        }
        assertTrue(Arrays.equals(packet, back.array()));

        HomeActivity reopened = openHome();
        assertEquals("VPN is ON", text(reopened, R.id.status));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());

        tap(reopened);
        waitFor(() -> text(reopened, R.id.status).equals("VPN is OFF"));
        assertFalse(reopened.vpnProcessIface.isConnected());
    }
}
