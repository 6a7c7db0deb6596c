/*
 * A VPN service: when a bound client calls connect, it sends a one-byte UDP handshake to the
 * server stored in DBHelper, establishes a tun interface and relays packets both ways on two
 * threads. The connect work runs on its own thread. connectTunnel, dropped and close all
 * synchronize on the service, so set-up, tear-down and a failing relay thread do not interleave.
 * The connected flag and the current tun decide whether a drop still counts. Each outcome is sent
 * as a package-local broadcast with a code and a message.
 */
package com.valtavo.app.VPN;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;

import com.valtavo.app.Constants;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.R;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.lite.VPNProcessIface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;

/**
 * Tunnels the device's traffic through the VPN server stored by the last validation: a UDP
 * handshake, then every packet of the tun goes to the server and every datagram back into the
 * tun. Each outcome is broadcast to HomeActivity as Constants.CONNECTION_RECEIVER.
 */
public class VoVpnService extends VpnService {
    private static final String CHANNEL_ID = "vpn";
    private static final int NOTIFICATION_ID = 1;
    /**
     * How long the handshake reply is awaited before the attempt counts as timed out.
     */
    private static final int HANDSHAKE_TIMEOUT_MS = 3000;
    /**
     * Buffer size for the handshake reply and for both relay directions.
     */
    private static final int MTU = 1500;
    /**
     * A single zero byte; any reply counts as acceptance, and its contents are not read.
     */
    private static final byte[] HANDSHAKE = {0};

    private DatagramSocket socket;
    private ParcelFileDescriptor tun;
    /**
     * Volatile because isConnected reads it from binder threads without taking the service lock.
     */
    private volatile boolean connected;

    private final VPNProcessIface.Stub binder = new VPNProcessIface.Stub() {
        @Override
        public void connect() {
            // Returns at once: the handshake and set-up block on the network, so they run on a new
            // thread and the result arrives as a broadcast.
            new Thread(VoVpnService.this::connectTunnel).start();
        }

        @Override
        public void disconnect() {
            // Broadcasts CONNECTION_CLOSED even when nothing was connected; the home screen shows
            // it as the VPN turning off.
            close();
            broadcast(Constants.CONNECTION_CLOSED, Constants.Message.DISCONNECT);
        }

        @Override
        public boolean isConnected() {
            return connected;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and must get VpnService's own binder; any other
        // bind, such as the app's, gets the control interface.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : binder;
    }

    @Override
    public void onRevoke() {
        // The system has given the VPN to another app, so the service tears down its tunnel and
        // reports why.
        close();
        broadcast(Constants.CONNECTION_DISCONNECTED, Constants.Message.VPN_TUN_CLOSED_BY_OTHER);
    }

    private synchronized void connectTunnel() {
        // A connect while already connected is ignored, and nothing is broadcast.
        if (connected) {
            return;
        }
        try {
            String[] server = new DBHelper(this).getIpDetails().split(":");
            socket = new DatagramSocket();
            // Protect must come before traffic flows, so that the socket's own packets skip the
            // tunnel they carry instead of looping back into the tun.
            protect(socket);
            socket.connect(new InetSocketAddress(server[0], Integer.parseInt(server[1])));
            // Only the handshake has a time limit. If no reply comes within 3 seconds, the receive
            // throws, and the generic catch reports a time-out. The limit is then cleared so the
            // relay thread can wait for traffic without limit.
            socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            socket.send(new DatagramPacket(HANDSHAKE, HANDSHAKE.length));
            // On a connected UDP socket, an ICMP port-unreachable reply can surface here as
            // PortUnreachableException, which is reported as refused.
            socket.receive(new DatagramPacket(new byte[MTU], MTU));
            socket.setSoTimeout(0);
            // establish returns null when the app is not prepared for VPN use; that case is
            // reported as a tunnel failure.
            tun = buildTunnel().establish();
            if (tun == null) {
                close();
                broadcast(Constants.TUNNEL_FAILED, Constants.Message.TUNNEL_FAIL);
                return;
            }
            // Set before the relay starts, so a relay thread that fails at once finds connected
            // true and reports the drop.
            connected = true;
            relay(tun, socket);
            // The notification and the success broadcast come only after both relay threads have
            // started.
            showNotification();
            broadcast(Constants.CONNECTION_SUCCESS, Constants.Message.CONNECTED);
        } catch (PortUnreachableException e) {
            close();
            broadcast(Constants.CONNECTION_REFUSED, Constants.Message.CONNECTION_CLOSE);
        } catch (Exception e) {
            e.printStackTrace();
            close();
            broadcast(Constants.CONNECTION_TIMED_OUT, Constants.Message.CONNECTION_TIME_OUT);
        }
    }

    private Builder buildTunnel() {
        // One /32 address and a default route carry all IPv4 traffic through the tun.
        Builder builder = new Builder()
                .addAddress("10.8.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .setSession(getString(R.string.app_name));
        // With the flag on, only the listed apps use the tunnel; the remote list, when present,
        // takes the place of the default one.
        if (PrefUtil.getBooleanPreference(this, Constants.PREF_ONLY_ALLOWED_APPS, false)) {
            for (String app : Constants.ALLOWED_APPS_LIST != null ? Constants.ALLOWED_APPS_LIST : Constants.getDefaultAllowedAppsList()) {
                try {
                    builder.addAllowedApplication(app);
                } catch (PackageManager.NameNotFoundException e) {
                    // Only installed apps can be routed through the tunnel.
                }
            }
        }
        return builder;
    }

    /**
     * One thread per direction, each running until its stream or socket fails; each then reports
     * through dropped with the tun it served.
     */
    private void relay(ParcelFileDescriptor tun, DatagramSocket socket) {
        new Thread(() -> {
            byte[] packet = new byte[MTU];
            try {
                FileInputStream in = new FileInputStream(tun.getFileDescriptor());
                for (int length; (length = in.read(packet)) != -1; ) {
                    // Each tun read yields one IP packet, sent as one datagram of exactly that
                    // length.
                    socket.send(new DatagramPacket(packet, length));
                }
            } catch (IOException ignored) {
            }
            // The first thread to fail closes everything; when the other one then fails, it finds
            // connected false and reports nothing.
            dropped(tun);
        }).start();
        new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[MTU], MTU);
            try {
                FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
                while (true) {
                    socket.receive(packet);
                    out.write(packet.getData(), 0, packet.getLength());
                }
            } catch (IOException ignored) {
            }
            dropped(tun);
        }).start();
    }

    private synchronized void dropped(ParcelFileDescriptor dropped) {
        // Only a drop of the current live tun counts. After close or a reconnect, connected is
        // false or tun is a newer descriptor, so a late thread from an older tunnel stays silent.
        if (connected && tun == dropped) {
            close();
            broadcast(Constants.CONNECTION_DISCONNECTED, Constants.Message.VPN_TUN_CLOSED);
        }
    }

    private synchronized void close() {
        // Cleared first, so isConnected reports false as soon as tear-down begins.
        connected = false;
        try {
            if (tun != null) {
                tun.close();
            }
        } catch (IOException ignored) {
        }
        if (socket != null) {
            socket.close();
        }
        // Clearing the fields makes a repeated close skip both, and stops an old tun from matching
        // a newer one in dropped.
        tun = null;
        socket = null;
        // Removes the ongoing notification, whatever the reason for closing.
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }

    private void showNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists changes nothing, so this is repeated on every
        // connect.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        boolean highPriority = PrefUtil.getBooleanPreference(this, Constants.PREF_NOTIFICATION_PRIORITY, false);
        boolean onLockScreen = PrefUtil.getBooleanPreference(this, Constants.PREF_NOTIFICATION_LOCK_SCREEN, false);
        // With PREF_NOTIFICATION_PRIORITY on, priority is high, otherwise low; with the
        // lock-screen option on, the notification is public there, otherwise secret.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(Constants.Message.CONNECTED)
                .setOngoing(true)
                .setPriority(highPriority ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW)
                .setVisibility(onLockScreen ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    private void broadcast(int code, String reason) {
        // Limited to this package, so only the app's own receivers get the code and reason extras.
        sendBroadcast(new Intent(Constants.CONNECTION_RECEIVER).setPackage(getPackageName())
                .putExtra(Constants.CODE, code).putExtra(Constants.REASON, reason));
    }
}
