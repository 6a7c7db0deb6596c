/*
 * Runs the main VPN screen. It binds to VoVpnService through VPNProcessIface, gets VPN consent,
 * and lets a tap on the connect view connect or disconnect. The service reports state changes as
 * broadcasts on Constants.CONNECTION_RECEIVER. connectionReceiver turns each one into a
 * changeScreen call, an alert dialog and a DBHelper.updateConnection record. A second receiver
 * watches connectivity changes and, on worker threads, refreshes the stored network type, NAT
 * address and plan validity. Validity text is always drawn by updateValidityOnScreen, which posts
 * to the UI thread so worker threads can call it. The binding and both receivers are set up in
 * onCreate and released in onDestroy.
 */
package com.valtavo.app;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.FirebaseDatabase;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.LokiHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.Utility.VPNHelper;
import com.valtavo.app.Utility.VPNUtils;
import com.valtavo.app.Utility.keyguard.KeyguardWrapper;
import com.valtavo.app.VPN.VoVpnService;
import com.valtavo.lite.VPNProcessIface;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class HomeActivity extends AppCompatActivity {
    private static String TAG = HomeActivity.class.getName();

    /**
     * Stays null until onServiceConnected runs, so connect checks it before making any remote
     * call.
     */
    VPNProcessIface vpnProcessIface;
    LinearLayout connectLayout;
    ImageView connectImageView;
    TextView connectStatus, status, planValidity;
    PulsatorLayout pulsatorLayout;
    Button planAction;
    Intent vpnService;
    HomeActivity homeActivity;
    Intent vpnIntent = null;
    /**
     * Holds the service state last read by checkIsConnected.
     */
    boolean isConnected;
    BottomNavigationView navigationView;
    /**
     * Written by the UI thread and by worker threads, and read by updateValidityOnScreen to choose
     * between the plan text and the upgrade prompt.
     */
    String pin;
    boolean isTrailEnabled;
    FloatingActionButton fab;

    DBHelper dbHelper;

    /**
     * Lets the first onResume after onCreate skip the refresh, because onCreate has just done the
     * same validity check.
     */
    boolean isFirst = true;
    /**
     * CONNECTIVITY_ACTION is a sticky broadcast, so registering for it delivers the current state
     * at once; this flag makes that first delivery a no-op.
     */
    boolean isFirstNetwork = true;
    /**
     * A non-null value marks the keyguard lock and wifi lock as already taken, so callKeyguardMgr
     * only acts once per activity instance.
     */
    private KeyguardWrapper keyguardManager;
    private static final int REQUEST_LOCATION = 1;

    /**
     * Shows a short toast rather than a snackbar, posted through runOnUiThread so any thread may
     * call it.
     */
    private void showSnackBar(String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /*********
     * Receives connection state broadcasts from the VPN service
     ***********/
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        // Reads the reason text and the numeric code from the broadcast. A missing code reads as
        // -1, and a code that matches none of the listed constants leaves everything unchanged.
        public void onReceive(Context ctxt, Intent i) {
            String reason = i.getStringExtra(Constants.REASON);
            int error_code = i.getIntExtra(Constants.CODE, -1);
            // Rebuilt if it is still null, so the database calls below have a helper to use.
            if (dbHelper == null) {
                dbHelper = new DBHelper(getApplicationContext());
            }
            if (error_code == Constants.CONNECTION_SUCCESS) {
                dbHelper.updateConnection(1);
                // The connect moment is stored as epoch milliseconds in string form.
                PrefUtil.setStringPreference(getApplicationContext(), Constants.CONNECTED_TIME, String.valueOf(System.currentTimeMillis()));
                changeScreen(true);
            } else if (error_code == Constants.CONNECTION_REFUSED) {
                try {
                    // The service is told to disconnect before the database is marked 0. If the
                    // remote call throws, the database update is skipped, but the dialog and the
                    // off screen still follow.
                    vpnProcessIface.disconnect();

                    dbHelper.updateConnection(0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                showAlertDialog("", Constants.Message.CONNECTION_CLOSE);

                changeScreen(false);
            } else if (error_code == Constants.CONNECTION_TIMED_OUT) {
                try {
                    // The STUN result is stored as the last NAT address on its own thread, so the
                    // broadcast callback on the main thread does not wait for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PrefUtil.setStringPreference(getApplicationContext(), Constants.PREF_LAST_NAT, VPNUtils.getStunPacket());
                        }
                    }).start();


                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A pin beginning with 999 is checked with the trial request type and
                            // any other pin with the VPN request type, both giving the
                            // server-timeout reason.
                            if (dbHelper.getPin().startsWith("999")) {
                                VPNHelper.validatePinDetails(dbHelper.getPin(), getApplicationContext(), Constants.DOH_REQUEST_TYPE_IS_TRAIL, Constants.DOH_REASON_SERVER_TIMEOUT);
                            } else {
                                VPNHelper.validatePinDetails(dbHelper.getPin(), getApplicationContext(), Constants.DOH_REQUEST_TYPE_VPN, Constants.DOH_REASON_SERVER_TIMEOUT);
                            }
                            // The network type is recorded so networkChangeReceiver can later tell
                            // a switch from a reconnect on the same type. Any other status leaves
                            // the stored type as it was.
                            String netWorkStatus = VPNHelper.checkNetworkStatus(getApplicationContext());
                            if (netWorkStatus.equals(Constants.CONNECTED_TO_DATA)) {
                                PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE);
                            } else if (netWorkStatus.equals(Constants.CONNECTED_TO_WIFI)) {
                                PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);
                            }
                        }
                    }).start();
                    // The dialog and the database update run on the receiving thread straight away
                    // and do not wait for the two worker threads.
                    showAlertDialog("", reason);
                    dbHelper.updateConnection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                changeScreen(false);
            } else if (error_code == Constants.CONNECTION_CLOSED) {
                // A closed connection only switches the screen off, with no dialog.
                changeScreen(false);
            } else if (error_code == Constants.CONNECTION_DISCONNECTED) {
                if (Constants.ENABLE_LOGGER) {
                    Log.d("Disconnected ", "From internal Broadcast Received on foreground");
                }
                showAlertDialog("", reason);
                changeScreen(false);
            } else if (error_code == Constants.TUNNEL_FAILED) {
                showAlertDialog("", reason);

                changeScreen(false);
            }
        }
    };

    /**
     * Reacts to connectivity broadcasts after the first one, and only for wifi or mobile networks.
     * The network work runs on worker threads.
     */
    BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.e("networkChangeReceiver", "networkChangeReceiver");
            if (isFirstNetwork) {
                isFirstNetwork = false;
                return;
            }
            final ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = connectivityManager
                    .getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A network of the type stored last only re-reads the NAT address, and
                            // fetches IP info when that address differs from the stored one. The
                            // default of 0 equals ConnectivityManager.TYPE_MOBILE, so before any
                            // type is stored a mobile network counts as unchanged and wifi (1)
                            // counts as a switch.
                            if (activeNetwork.getType() == PrefUtil.getIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, 0)) {
                                String natIp;
                                try {
                                    natIp = VPNUtils.getNatip(getApplicationContext());
                                    if (!natIp.equals(PrefUtil.getStringPreference(getApplicationContext(), Constants.PREF_LAST_NAT))) {
                                        PrefUtil.setStringPreference(getApplicationContext(), Constants.PREF_LAST_NAT, natIp);
                                        VPNUtils.getipInfo(getApplicationContext());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // On a switch of network type, the NAT address and the IP info are
                                // refreshed in separate try blocks, so a failure of the first
                                // still lets the second run.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            PrefUtil.setStringPreference(getApplicationContext(), Constants.PREF_LAST_NAT, VPNUtils.getNatip(getApplicationContext()));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            VPNUtils.getipInfo(getApplicationContext());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                                // The new type is stored at once, before the nested threads
                                // finish, so a second broadcast soon after sees the new type.
                                PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, activeNetwork.getType());

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Repeats the validity branch from onCreate, from a
                                            // background thread, and overwrites the shared pin
                                            // field.
                                            pin = dbHelper.getPin();
                                            isTrailEnabled = PrefUtil.getBooleanPreference(getApplicationContext(), Constants.PREF_IS_TRAIL_ENABLED, true);
                                            if (pin.equals("") || pin.startsWith("999")) {
                                                if (isTrailEnabled) {
                                                    checkTrail();
                                                } else {
                                                    updateValidityOnScreen(false, dbHelper.getValidity());
                                                }
                                            } else {
                                                checkValidity(pin);
                                                updateValidityOnScreen(false, dbHelper.getValidity());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();

                            }
                        }
                    }).start();
                }
            }
        }
    };

    /*********
     * Tracks the binding to the VPN service process
     ***********/
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Wraps the binder so the service can be called through the VPNProcessIface methods.
            vpnProcessIface = VPNProcessIface.Stub.asInterface(binder);
            try {
                boolean isConnected = vpnProcessIface.isConnected();
                if (dbHelper == null) {
                    dbHelper = new DBHelper(getApplicationContext());
                }
                if (Constants.ENABLE_LOGGER) {
                    Log.d("service binded", "conn" + isConnected);
                }
                // Records whatever state the service reports right after binding.
                dbHelper.updateConnection(isConnected ? 1 : 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Reads the state again and brings the screen, the database and the locks in line with
            // it.
            checkIsConnected();
            if (Constants.ENABLE_LOGGER) {
                Log.i(TAG, "service process interface connected ");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            if (Constants.ENABLE_LOGGER) {
                Log.i(TAG, "service process interface disconnected ");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_land);
        homeActivity = this;
        connectLayout = findViewById(R.id.connect_view);
        connectStatus = findViewById(R.id.connect_status);
        pulsatorLayout = findViewById(R.id.pulsator);
        connectImageView = findViewById(R.id.connect_image);
        status = findViewById(R.id.status);
        navigationView = findViewById(R.id.bottomNavigationView);
        dbHelper = new DBHelper(getApplicationContext());
        planValidity = findViewById(R.id.planValidity);
        planAction = findViewById(R.id.planAction);
        fab = findViewById(R.id.fab);
        // VpnService.prepare returns null when consent is already granted; otherwise it returns
        // the intent for the system consent dialog.
        vpnIntent = VpnService.prepare(HomeActivity.this);
        vpnService = new Intent(HomeActivity.this,
                VoVpnService.class);
        // Binding is asynchronous; vpnProcessIface is only set later, in serviceConnection.
        bindService(vpnService, serviceConnection,
                Context.BIND_AUTO_CREATE);
        // With consent already given, onActivityResult is called directly with RESULT_OK, so the
        // service is started in both cases.
        if (vpnIntent != null) {
            startActivityForResult(vpnIntent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
        String currentDefaultPackage = resolveInfo != null ? resolveInfo.activityInfo.packageName : null;
        // Registered as not exported, so only broadcasts from inside the app reach
        // connectionReceiver.
        ContextCompat.registerReceiver(this, connectionReceiver, new IntentFilter(
                Constants.CONNECTION_RECEIVER), ContextCompat.RECEIVER_NOT_EXPORTED);

        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Returning false keeps the bottom bar selection from moving; each item only opens its
        // activity.
        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                if (item.getItemId() == R.id.account) {
                    startActivity(new Intent(getApplicationContext(), AccountsActivity.class));
                } else if (item.getItemId() == R.id.settings) {
                    startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                }
                return false;
            }
        });

        // An empty pin or one beginning with 999 goes to checkTrail when trials are on, or
        // otherwise to the non-trial view, which then shows "No coupon present". Any other pin
        // shows its stored validity at once and is revalidated in the background.
        pin = dbHelper.getPin();
        isTrailEnabled = PrefUtil.getBooleanPreference(getApplicationContext(), Constants.PREF_IS_TRAIL_ENABLED, true);
        if (pin.equals("") || pin.startsWith("999")) {
            if (isTrailEnabled) {
                checkTrail();
            } else {
                updateValidityOnScreen(false, dbHelper.getValidity());
            }
        } else {
            checkValidity(pin);
            updateValidityOnScreen(false, dbHelper.getValidity());
        }

        // Opens the web page in one fixed browser package. If that package is absent, clearing the
        // package lets any handler take the intent.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://google.com"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage("com.android.chrome");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If the browser is not installed, open the URL in the default browser
                    intent.setPackage(null);
                    startActivity(intent);
                }
            }
        });

        // The flag is set as soon as the dialog is shown, so the request is made once whatever the
        // user answers.
        if (!PrefUtil.getBooleanPreference(getApplicationContext(), Constants.PREF_IS_LOC_PERMISSION_ASKED, false)) {
            requestLocPermisson();
            PrefUtil.setBooleanPreference(getApplicationContext(), Constants.PREF_IS_LOC_PERMISSION_ASKED, true);
        }

        // Shared static instance, created once; onResume later calls goOnline on it.
        if (Constants.FIREBASE_DATABASE == null) {
            Constants.FIREBASE_DATABASE = FirebaseDatabase.getInstance();
        }
        // An update prompt also appears at launch when the stored version is above
        // BuildConfig.VERSION_CODE.
        askUpdate(PrefUtil.getIntegerPreference(getApplicationContext(), Constants.PREF_UPDATE_VER, 1));
    }

    /**
     * Validates the pin with the user-reset reason on a worker thread, then redraws from the
     * validity that DBHelper has stored.
     */
    private void checkValidity(String pin) {
        new Thread(() -> {
            VPNHelper.validatePinDetails(pin, getApplicationContext(), Constants.DOH_REQUEST_TYPE_VPN, Constants.DOH_REASON_USER_RESET);
            updateValidityOnScreen(false, dbHelper.getValidity());
        }).start();
    }

    /**
     * The dialog can't be cancelled, and its only button starts the system permission request with
     * REQUEST_LOCATION.
     */
    private void requestLocPermisson() {
        new AlertDialog.Builder(this)
                .setTitle("Location Permission")
                .setMessage("Loki VPN uses your GPS location for finding you an best route and nearest servers for fastest connections.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ActivityCompat.requestPermissions(HomeActivity.this,
                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_LOCATION);

                    }
                })
                .setCancelable(false)
                .show();

    }

    /**
     * A PREF_IS_TRAIL value of -1 (unset) or 1 asks whether a trial is available before drawing in
     * trial mode. A value of 0 draws in trial mode without asking, and any other value draws
     * nothing.
     */
    private void checkTrail() {
        new Thread(() -> {
            int isTrail = PrefUtil.getIntegerPreference(getApplicationContext(), Constants.PREF_IS_TRAIL, -1);
            if (isTrail == -1 || isTrail == 1) {
                VPNHelper.checkIsTrailAvail(getApplicationContext());
                updateValidityOnScreen(true, dbHelper.getValidity());
            } else if (isTrail == 0) {
                updateValidityOnScreen(true, dbHelper.getValidity());
            }
        }).start();

    }

    /**
     * Runs on the UI thread, so it is safe to call from the worker threads above. In trial mode, 0
     * shows the red ended text, 1 shows the ends-today text, and any other number is put into the
     * sentence, for example 5 gives "Trail ends in 5 days".
     */
    private void updateValidityOnScreen(boolean isTrail, int validity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isTrail) {
                    if (validity == 0) {
                        Spannable spannable = new SpannableString(getResources().getString(R.string.trail_ended));
                        spannable.setSpan(new ForegroundColorSpan(Color.RED), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        planValidity.setText(spannable);
                    } else if (validity == 1) {
                        planValidity.setText(R.string.trail_ends_today);
                    } else {
                        planValidity.setText("Trail ends in " + validity + " days");
                    }
                } else {
                    // The button is set to "Details" first and the block below overrides it, so an
                    // empty pin or one beginning with 999 never shows its day count here, only
                    // "Upgrade" and "No coupon present".
                    planAction.setText("Details");
                    planAction.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next, 0);
                    if (validity == 0) {
                        planValidity.setText("Validity expired.");
                    } else if (validity == 1) {
                        planValidity.setText("Validity ends Today");
                    } else {
                        planValidity.setText("Validity ends in " + validity + " days");
                    }
                    if (pin.equals("") || pin.startsWith("999")) {
                        planAction.setText("Upgrade");
                        planAction.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.premium, 0);
                        planValidity.setText("No coupon present");
                    }
                }
            }
        });
    }

    /**
     * Blocks further taps at once so a double tap does not start two attempts; changeScreen
     * unblocks the view. It connects when the service is bound and disconnected, and disconnects
     * otherwise.
     */
    public void connect(View view) {
        try {
            connectLayout.setClickable(false);
            if (vpnProcessIface != null && !vpnProcessIface.isConnected()) {
                if (VPNUtils.hasInternetConnection(getApplicationContext())) {
                    // The default of 1 means that with no stored value no update prompt appears
                    // for any VERSION_CODE of 1 or more.
                    int updateVersion = PrefUtil.getIntegerPreference(getApplicationContext(), Constants.PREF_UPDATE_VER, 1);
                    // A stored update version above BuildConfig.VERSION_CODE blocks connecting and
                    // shows the non-cancelable update prompt. The default is 1.
                    if (updateVersion > BuildConfig.VERSION_CODE) {
                        askUpdate(updateVersion);
                        changeScreen(false);
                    } else {
                        // Consent is checked again on every tap. If the dialog is needed,
                        // onActivityResult only starts the service, so connecting takes another
                        // tap, which changeScreen(false) leaves possible.
                        vpnIntent = VpnService.prepare(HomeActivity.this);
                        if (vpnIntent != null) {
                            startActivityForResult(vpnIntent, 0);
                            changeScreen(false);
                        } else {
                            handleConnection(true);
                        }
                    }
                } else {
                    changeScreen(false);
                    showAlertDialog("", Constants.Message.NO_INTERNET);
                }
            } else {
                // The screen is switched off before the remote disconnect, so the UI does not wait
                // for the service.
                changeScreen(false);
                vpnProcessIface.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the database reads, pin validation and remote calls on a worker thread, and posts UI
     * changes back with runOnUiThread.
     */
    private void handleConnection(boolean connect) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (connect) {
                        // This local pin hides the field and is read fresh from the database.
                        String pin = dbHelper.getPin();
                        if (!pin.equals("")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Starts the connecting animation with four pulses of 1500 ms
                                    // each while the checks below run.
                                    pulsatorLayout = findViewById(R.id.pulsator);

                                    pulsatorLayout.setCount(4);
                                    //In milliseconds
                                    pulsatorLayout.setDuration(1500);
                                    pulsatorLayout.start();
                                    connectStatus.setText("Connecting...");
                                }
                            });
                            int isTrail = PrefUtil.getIntegerPreference(getApplicationContext(), Constants.PREF_IS_TRAIL, -1);
                            // Validates only when no IP details are stored yet. A PREF_IS_TRAIL
                            // value of 1 or a 999 prefix picks the trial request type.
                            if (dbHelper.getIpDetails().equals("")) {
                                if (isTrail == 1 || pin.startsWith("999")) {
                                    VPNHelper.validatePinDetails(pin, getApplicationContext(), Constants.DOH_REQUEST_TYPE_IS_TRAIL, Constants.DOH_REASON_USER_RESET);
                                } else {
                                    VPNHelper.validatePinDetails(pin, getApplicationContext(), Constants.DOH_REQUEST_TYPE_VPN, Constants.DOH_REASON_USER_RESET);
                                }
                            }
                            // Any positive validity, for example 3 days, lets the service connect,
                            // and the result arrives later as a broadcast. A validity of 0 or
                            // below shows the expired message that fits the pin and switches the
                            // screen off.
                            if (dbHelper.getValidity() > 0) {
                                vpnProcessIface.connect();
                            } else {
                                runOnUiThread(() -> {
                                    if (isTrail == 1 || pin.startsWith("999")) {
                                        showAlertDialog("", Constants.Message.TRAIL_EXPIRED);
                                    } else {
                                        showAlertDialog("", Constants.Message.EXPIRED);
                                    }
                                    changeScreen(false);
                                });
                            }
                        } else {
                            // An empty pin never reaches the service; the screen is switched off
                            // and a message is shown.
                            runOnUiThread(() -> {
                                changeScreen(false);
                                showAlertDialog("", "No Coupon available.");
                            });
                        }
                    } else {
                        vpnProcessIface.disconnect();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Touches views, so it must run on the UI thread. Every call makes the connect view clickable
     * again and stops the pulse animation, whichever state it draws.
     */
    public void changeScreen(boolean isOn) {
        connectLayout.setEnabled(true);
        connectLayout.setClickable(true);
        pulsatorLayout.stop();
        if (isOn) {
            status.setText("VPN is ON");
            connectStatus.setText("Connected");
            connectImageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.connect_img_on), PorterDuff.Mode.MULTIPLY);
            connectLayout.setBackground(getApplicationContext().getDrawable(R.drawable.connect_bg));
        } else {
            status.setText("VPN is OFF");
            connectStatus.setText("Not Connected");
            connectImageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.connect_img_off), PorterDuff.Mode.MULTIPLY);
            connectLayout.setBackground(getApplicationContext().getDrawable(R.drawable.connect_bg_red));
        }
    }

    /**
     * Syncs the screen and the database with the service. When connected it takes the keyguard and
     * wifi locks once. When not, it cancels all of this app's notifications.
     */
    public void checkIsConnected() {
        if (vpnProcessIface != null) {
            try {
                isConnected = vpnProcessIface.isConnected();
                changeScreen(isConnected);
                if (isConnected) {
                    dbHelper.updateConnection(1);

                    callKeyguardMgr();
                } else {
                    dbHelper.updateConnection(0);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Takes the locks only on the first call, because keyguardManager stays set afterwards.
     */
    private void callKeyguardMgr() {
        try {
            if (keyguardManager == null) {
                keyguardManager = KeyguardWrapper.getKeyguardManager(this);
                keyguardManager.lock();
                VPNUtils.wifiLock(this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AccountsActivity.isDataChanged) {
            pin = dbHelper.getPin();
            if (pin.equals("") || pin.startsWith("999")) {
                if (isTrailEnabled) {
                    checkTrail();
                } else {
                    updateValidityOnScreen(false, dbHelper.getValidity());
                }
            } else {
                // Pins outside the trial branch are only redrawn from stored validity here; the
                // worker thread below revalidates them.
                updateValidityOnScreen(false, dbHelper.getValidity());
            }
            Constants.FIREBASE_DATABASE.goOnline();
            getFireBaseData();
        }
        if (VPNUtils.checkValidity(getApplicationContext())) {
            if (isFirst) {
                isFirst = false;
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    pin = dbHelper.getPin();
                    if (pin.equals("") || pin.startsWith("999")) {
                        if (isTrailEnabled) {
                            checkTrail();
                        } else {
                            updateValidityOnScreen(false, dbHelper.getValidity());
                        }
                    } else {
                        // Passes the activity itself as the context, unlike the other calls, which
                        // pass the application context.
                        VPNHelper.validatePinDetails(pin, HomeActivity.this, Constants.DOH_REQUEST_TYPE_VPN, Constants.DOH_REASON_USER_RESET);
                        updateValidityOnScreen(false, dbHelper.getValidity());
                    }
                    // Brings the shared database connection online before parsing the remote data
                    // for the current pin.
                    Constants.FIREBASE_DATABASE.goOnline();
                    getFireBaseData();
                }
            }).start();

        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(connectionReceiver);
        unregisterReceiver(networkChangeReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result == RESULT_OK) {
            Intent intent = new Intent(HomeActivity.this, VoVpnService.class);
            startService(intent);
        }
    }

    /**
     * Opens the accounts screen from the view's click handler.
     */
    public void action(View view) {
        startActivity(new Intent(getApplicationContext(), AccountsActivity.class));
    }

    /**
     * Exceptions while building or showing the dialog are caught and dropped, so a failed dialog
     * can't crash a receiver.
     */
    public void showAlertDialog(String title, String msg) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setMessage(msg);

            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();

            // The button is styled after show() because AlertDialog.getButton returns null before
            // the dialog is shown.
            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor(getResources().getColor(R.color.red));
            positiveButton.setAllCaps(false);
        } catch (Exception e) {

        }

    }

    /**
     * Passes the pin currently stored in the database, not the pin field.
     */
    private void getFireBaseData() {
        LokiHelper firebaseParser = new LokiHelper();
        firebaseParser.parseFirebaseData(dbHelper.getPin(), getApplicationContext());
    }

    private void askUpdate(int initValue) {
        // Only versions above BuildConfig.VERSION_CODE prompt. If no app handles the market scheme,
        // the store web page opens instead.
        if (initValue > BuildConfig.VERSION_CODE) {
            new AlertDialog.Builder(this)
                    .setTitle("Loki update")
                    .setMessage("New version of Loki VPN available. Please update and continue.")
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            final String appPackageName = getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    })
                    .show();
        }

    }
}
