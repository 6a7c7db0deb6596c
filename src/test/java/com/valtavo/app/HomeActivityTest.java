/*
 * End-to-end Robolectric tests of the home screen over AppTest's local servers. They cover launch
 * and VPN consent, and a full connect that relays a packet through the tun and back. They also
 * cover each failure broadcast by VoVpnService and the alert it brings, and the checks made before
 * connecting. Further cases cover validity texts, network changes, and remote settings that force
 * an update, turn the trial off or limit the tunnel to listed apps. Most tests tap the connect
 * view, then wait on the main looper for the text or alert the broadcast produces.
 */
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
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.google.firebase.database.FirebaseDatabase;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.PrefUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

public class HomeActivityTest extends AppTest {
    /**
     * A coupon pin; checksBeforeConnecting sets it against one starting "999", which gets the
     * trial message instead.
     */
    private static final String COUPON = "4001234567890123";

    private static void tap(HomeActivity home) {
        // The single connect control: a tap connects when off and disconnects when on.
        home.findViewById(R.id.connect_view).performClick();
    }

    /** The start: the launcher opens the home screen, the VPN consent is granted, the screen is printed. */
    @Test
    public void launchShowsHomeScreen() throws Exception {
        Intent consent = new Intent("android.net.vpn.CONSENT");
        // With a consent intent as the prepare result, opening the screen starts that intent for a
        // result instead of connecting.
        ShadowVpnService.setPrepareResult(consent);
        HomeActivity home = openHome();
        assertEquals(consent.getAction(), shadowOf(home).getNextStartedActivityForResult().intent.getAction());
        ShadowVpnService.setPrepareResult(null);
        // Once consent is granted with RESULT_OK, the screen starts VoVpnService.
        shadowOf(home).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals("com.valtavo.app.VPN.VoVpnService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(alertMessage().startsWith("Loki VPN uses your GPS location"));
        // No pin: the trial is asked for and the coupon server refuses it.
        waitFor(() -> text(home, R.id.planValidity).length() > 0);
        System.out.println("Home screen: " + text(home, R.id.status) + " | " + text(home, R.id.connect_status)
                + " | " + text(home, R.id.planValidity) + " | " + text(home, R.id.planAction));
        assertEquals("VPN is OFF", text(home, R.id.status));
        assertEquals(app.getString(R.string.trail_ended), text(home, R.id.planValidity));
        // checkIsTrailAvail stored 0 because the answer was not "0"; the default of -1 shows the
        // key was written.
        assertEquals(0, PrefUtil.getIntegerPreference(app, Constants.PREF_IS_TRAIL, -1));
        assertNotNull(home.vpnProcessIface);
        // Alerts are cleared and the browser removed, so a second launch shows whether the
        // location rationale comes back.
        ShadowAlertDialog.reset();
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), "org.browser");
        openHome();
        assertNull("the location rationale is asked once", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void recreatingTheScreenKeepsOneBindingAndReceiverPair() {
        // Recreating must unregister the old receivers and unbind the old connection, so the
        // receiver count stays the same and one binding remains.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        controller.recreate();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void connectTunnelsPacketsThenDisconnect() throws Exception {
        storeCoupon(COUPON, 30);
        // High priority on, lock-screen option left off; both are checked on the notification
        // below.
        PrefUtil.setBooleanPreference(app, Constants.PREF_NOTIFICATION_PRIORITY, true);
        HomeActivity home = openHome();
        tap(home);
        waitFor(() -> text(home, R.id.status).equals("VPN is ON"));
        assertEquals("Connected", text(home, R.id.connect_status));
        // Connecting records the connection time in preferences.
        assertNotEquals("", PrefUtil.getStringPreference(app, Constants.CONNECTED_TIME));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        // Lock-screen option off maps to VISIBILITY_SECRET.
        assertEquals(Notification.VISIBILITY_SECRET, notification.visibility);

        // Eight bytes written on the device side of the tun; the round trip through VoVpnService
        // and the VPN server must return the same eight bytes.
        byte[] packet = {0x45, 0, 0, 20, 1, 2, 3, 4};
        ShadowTun.device.write(ByteBuffer.wrap(packet));
        ByteBuffer back = ByteBuffer.allocate(packet.length);
        // Non-blocking, so each waitFor round reads whatever has arrived and returns; the wait
        // ends once all 8 bytes are in.
        ShadowTun.device.configureBlocking(false);
        waitFor(() -> {
            try {
                ShadowTun.device.read(back);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return !back.hasRemaining();
        });
        assertTrue(Arrays.equals(packet, back.array()));

        // A reopened screen asks the bound service for its state and shows the VPN as on.
        HomeActivity reopened = openHome();
        assertEquals("VPN is ON", text(reopened, R.id.status));
        // Connecting also took a partial wake lock and exactly one Wi-Fi lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());

        // A tap on a live connection disconnects, and the service then reports not connected.
        tap(reopened);
        waitFor(() -> text(reopened, R.id.status).equals("VPN is OFF"));
        assertFalse(reopened.vpnProcessIface.isConnected());
    }

    @Test
    public void serviceReportsShowTheirAlerts() throws Exception {
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        // The silent socket receives but never replies, so the handshake times out. Binding and
        // then closing another socket leaves a loopback port with no listener, so the handshake
        // gets port-unreachable.
        DatagramSocket silent = new DatagramSocket(new InetSocketAddress(loopback, 0));
        DatagramSocket closed = new DatagramSocket(new InetSocketAddress(loopback, 0));
        int closedPort = closed.getLocalPort();
        closed.close();
        HomeActivity home = openHome();
        // Each row holds a stored server and the alert expected. The third row reaches the real
        // VPN server, but ShadowTun refuses establish, so tunnel set-up fails.
        String[][] cases = {
                {loopback + ":" + closedPort, "VPN connection closed."},
                {loopback + ":" + silent.getLocalPort(), Constants.Message.CONNECTION_TIME_OUT},
                {vpnServer.address(), Constants.Message.TUNNEL_FAIL},
        };
        ShadowTun.refuse = true;
        for (String[] c : cases) {
            // Only the stored server changes between rows, since connectTunnel reads it on each
            // attempt.
            new DBHelper(app).updateAccount(COUPON, 30, c[0]);
            ShadowAlertDialog.reset();
            tap(home);
            waitFor(() -> c[1].equals(alertMessage()));
            assertEquals("VPN is OFF", text(home, R.id.status));
        }
        silent.close();

        // The tunnel dropping while connected.
        ShadowTun.refuse = false;
        tap(home);
        waitFor(() -> text(home, R.id.status).equals("VPN is ON"));
        // Closing the device end makes a relay thread fail, and dropped broadcasts VPN_TUN_CLOSED.
        ShadowTun.device.close();
        waitFor(() -> Constants.Message.VPN_TUN_CLOSED.equals(alertMessage()));
        assertEquals("VPN is OFF", text(home, R.id.status));
        // Another app's VPN takes over.
        tap(home);
        waitFor(() -> text(home, R.id.status).equals("VPN is ON"));
        // Called directly, as the system does when it gives the VPN to another app.
        service.onRevoke();
        waitFor(() -> Constants.Message.VPN_TUN_CLOSED_BY_OTHER.equals(alertMessage()));
        assertFalse(home.vpnProcessIface.isConnected());
    }

    @Test
    public void checksBeforeConnecting() throws Exception {
        HomeActivity home = openHome();
        // Each row holds a stored pin, its validity in days and the alert a tap must show.
        String[][] cases = {
                {"", "30", "No Coupon available."},
                {COUPON, "0", "Coupon expired, Kindly recharge new code."},
                {"9991234567890123", "0", "Trail expired, Kindly recharge new code."},
        };
        for (String[] c : cases) {
            storeCoupon(c[0], Integer.parseInt(c[1]));
            tap(home);
            waitFor(() -> c[2].equals(alertMessage()));
        }
        storeCoupon(COUPON, 30);
        // With consent missing, a tap starts the consent screen and leaves the control clickable,
        // so the user can retry.
        Intent consent = new Intent("android.net.vpn.CONSENT");
        ShadowVpnService.setPrepareResult(consent);
        tap(home);
        assertEquals(consent.getAction(), shadowOf(home).getNextStartedActivityForResult().intent.getAction());
        assertTrue("a second tap can connect", home.findViewById(R.id.connect_view).isClickable());
        // Even with a valid coupon and consent given, having no network blocks the tap, and the
        // alert shows at once, with no waiting.
        setNetwork(-1);
        tap(home);
        assertEquals(Constants.Message.NO_INTERNET, alertMessage());
        assertFalse(home.vpnProcessIface.isConnected());
    }

    @Test
    public void paidPinShowsItsValidity() throws Exception {
        // Stored days and the text they give: 5 counts down, 1 ends today, 0 has expired.
        String[][] cases = {{"5", "Validity ends in 5 days"}, {"1", "Validity ends Today"}, {"0", "Validity expired."}};
        for (String[] c : cases) {
            storeCoupon(COUPON, Integer.parseInt(c[0]));
            HomeActivity home = openHome();
            // Let the revalidation at launch finish: the coupon server refuses and nothing stored changes.
            Thread.sleep(1000);
            waitFor(() -> text(home, R.id.planValidity).equals(c[1]));
            // A paid coupon offers Details, not Upgrade.
            assertEquals("Details", text(home, R.id.planAction));
        }
    }

    @Test
    public void networkChangeRefreshesAddressAndDetails() throws Exception {
        openHome();
        // With Wi-Fi active, the connectivity broadcast makes the screen store the network type,
        // the public address from "/ip" and the body of "/json".
        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !PrefUtil.getStringPreference(app, Constants.PREF_IP_DETAILS).equals(""));
        assertEquals(ConnectivityManager.TYPE_WIFI, PrefUtil.getIntegerPreference(app, Constants.PREF_LAST_NETWORK_TYPE, -1));
        String address = InetAddress.getLoopbackAddress().getHostAddress();
        // The local address server answers with the loopback address, which is stored both as the
        // last public address and inside the JSON details.
        assertEquals(address, PrefUtil.getStringPreference(app, Constants.PREF_LAST_NAT));
        assertEquals("{\"ip\":\"" + address + "\"}", PrefUtil.getStringPreference(app, Constants.PREF_IP_DETAILS));
    }

    @Test
    public void updateVersionFromRemoteSettingsBlocksConnecting() throws Exception {
        storeCoupon(COUPON, 30);
        // A Long 11, above the version code 10 that the account screen shows, so the app treats
        // itself as outdated.
        FirebaseDatabase.getInstance().getReference(Constants.FirebaseKey.UPDATE_VERSION).setValue(11L);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // A further resume reads the remote settings again; the wait covers the asynchronous read.
        controller.pause().resume();
        waitFor(() -> PrefUtil.getIntegerPreference(app, Constants.PREF_UPDATE_VER, 1) == 11);
        // Keys left absent keep the stored fail-safe URL and the trial flag unchanged.
        assertEquals(couponServer.url("/resolve?name="), PrefUtil.getStringPreference(app, Constants.PREF_FAIL_SAFE));
        assertTrue(PrefUtil.getBooleanPreference(app, Constants.PREF_IS_TRAIL_ENABLED, true));
        tap(controller.get());
        // A tap opens the update dialog at once, and no connection is made.
        assertEquals("Loki update", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(controller.get().vpnProcessIface.isConnected());
    }

    @Test
    public void trialDisabledInRemoteSettings() throws Exception {
        // With the trial turned off remotely and no pin stored, the screen offers an upgrade
        // instead of asking for a trial.
        FirebaseDatabase.getInstance().getReference(Constants.FirebaseKey.TRAIL_ENABLED).setValue(false);
        Robolectric.buildActivity(HomeActivity.class).setup().pause().resume();
        waitFor(() -> !PrefUtil.getBooleanPreference(app, Constants.PREF_IS_TRAIL_ENABLED, true));
        HomeActivity home = openHome();
        waitFor(() -> text(home, R.id.planValidity).equals("No coupon present"));
        assertEquals("Upgrade", text(home, R.id.planAction));
    }

    @Test
    public void allowedAppsFromRemoteSettingsShapeTheTunnel() throws Exception {
        // One listed package is installed and one is not; only the installed one reaches the
        // tunnel builder.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(installed);
        FirebaseDatabase.getInstance().getReference(Constants.FirebaseKey.ONLY_ALLOWED_APPS).setValue(true);
        FirebaseDatabase.getInstance().getReference(Constants.FirebaseKey.ALLOWED_APPS).setValue(Arrays.asList("com.whatsapp", "org.absent.app"));
        storeCoupon(COUPON, 30);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.pause().resume();
        // Waits for the remote list to arrive, since without it buildTunnel would use the default
        // list.
        waitFor(() -> Constants.ALLOWED_APPS_LIST != null);
        tap(controller.get());
        waitFor(() -> text(controller.get(), R.id.status).equals("VPN is ON"));
        assertEquals(Collections.singletonList("com.whatsapp"), ShadowTun.allowedApps);
    }

    @Test
    public void navigation() {
        HomeActivity home = openHome();
        // Menu items and the plan action each open their screen; the floating button opens a web
        // page in a named browser package.
        home.navigationView.getMenu().performIdentifierAction(R.id.account, 0);
        assertEquals(AccountsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.navigationView.getMenu().performIdentifierAction(R.id.settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.planAction.performClick();
        assertEquals(AccountsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.fab.performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals("http://google.com", browser.getDataString());
        assertEquals("com.android.chrome", browser.getPackage());
    }
}
