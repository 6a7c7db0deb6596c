/*
 * Shows account details (the stored pin without its prefix, an expiry date, the Android ID, model,
 * OS and app version) and lets the user copy the pin or ID or enter a new pin. A new pin flows
 * from editPin's dialog through a network and length check to show(), which puts up a loading
 * dialog, then to validatePinDetails, which runs validate on a worker thread. validate records NAT
 * and network type, asks VPNHelper for a result code, and posts either a success path that moves
 * the push topic, sets isDataChanged and finishes, or an alert. The dialog and pinEntryDialog
 * fields are shared between the UI thread and that worker.
 */
package com.valtavo.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.Utility.VPNHelper;
import com.valtavo.app.Utility.VPNUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AccountsActivity extends AppCompatActivity {
    /**
     * Set to true only after a pin validates. Because it is static, the value survives this
     * activity's finish().
     */
    public static boolean isDataChanged = false;
    String appName;
    TextView pin_texView, deviceId, deviceModel, osVersion, version;
    Dialog pinEntryDialog;
    DBHelper dbHelper;
    Dialog dialog;
    LinearLayout pinAction;
    TextView expiresTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        appName = getResources().getString(R.string.app_name);
        pin_texView = findViewById(R.id.pin);

        expiresTextView = findViewById(R.id.expire);
        deviceId = findViewById(R.id.device_id);
        deviceModel = findViewById(R.id.device_model);
        osVersion = findViewById(R.id.os_version);
        pinAction = findViewById(R.id.pinEntryLinear);
        dbHelper = new DBHelper(getApplicationContext());

        final String pin = dbHelper.getPin();
        // The stored pin carries Constants.PREFIX, and only the rest is shown, so stored
        // "4001234567890123" shows "1234567890123". Empty pins and pins starting with "999" leave
        // the label at its layout default.
        if (!pin.equals("")) {
            if (!pin.startsWith("999")) {
                pin_texView.setText(pin.substring(Constants.PREFIX.length()));
            }
        }
        updateValidity();
        deviceId.setText(VPNUtils.getAndroidId(getApplicationContext()));
        deviceModel.setText(android.os.Build.MODEL);
        osVersion.setText(android.os.Build.VERSION.RELEASE);
        version = findViewById(R.id.vesrsion);
        // Unlike the about screen, this label shows the full version code.
        version.setText(BuildConfig.VERSION_NAME + " ["+BuildConfig.VERSION_CODE +"]");
    }

    public void copyPin(View v) {
        // Copies the label's current text, not the database value, so it copies whatever the label
        // shows.
        copyData(pin_texView.getText().toString());
        showSnackBar("Pin copied to clipboard");

    }

    public void copyDeviceId(View v) {
        copyData(deviceId.getText().toString());
        showSnackBar("Device ID copied to clipboard");

    }

    /**
     * The expiry date is the current device time plus dbHelper.getValidity() days, formatted
     * dd/MM/yyyy. A validity of 30 counted from the 1st of a 31-day month shows the 31st. Zero
     * shows today, and a negative value shows a past date.
     */
    public void updateValidity() {
        Date currentTime = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(currentTime);
        c.add(Calendar.DATE, dbHelper.getValidity());
        currentTime = c.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String deviceTime = sdf.format(currentTime);
        System.out.println(deviceTime);
        expiresTextView.setText(deviceTime);
    }

    public void copyData(String data) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", data);
        clipboard.setPrimaryClip(clip);
    }

    public void showSnackBar(String msg) {

        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public void editPin(View v) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh dialog and layout are built on each call, prefilled with the label's unprefixed
        // pin.
        View pinEntryLayout = inflater.inflate(R.layout.custom_pin_entry_view, null, false);
        final TextInputEditText pinTextView = pinEntryLayout.findViewById(R.id.pin);
        TextView cancel = pinEntryLayout.findViewById(R.id.pinCancel);
        TextView submit = pinEntryLayout.findViewById(R.id.pinSubmit);

        pinEntryDialog = new Dialog(this, R.style.CustomProgressBarTheme);

        pinTextView.setText(pin_texView.getText().toString());

        submit.setOnClickListener(view -> {
            // With no network the click returns at once, before any loading dialog appears.
            if (VPNHelper.checkNetworkStatus(getApplicationContext()).equals("noNetwork")) {
                showSnackBar(Constants.Message.NO_INTERNET);
                return;
            }
            final String pin = pinTextView.getText().toString().trim();
            // Only the trimmed length is checked: exactly 13 characters pass, so "123" or a
            // 14-character entry is rejected. PREFIX is added only after the check.
            if (pin.equals("") || (pin.length() != 13)) {
                showSnackBar("Please enter valid coupon details");
            } else {
                show(AccountsActivity.this, "loading");
                validatePinDetails(Constants.PREFIX + pin);
            }

        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinEntryDialog.dismiss();
            }
        });

        pinEntryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparant_50)));
        pinEntryDialog.setContentView(pinEntryLayout);
        // Back cannot close the dialog. Only Cancel, a successful validation or an exception in
        // validate dismisses it. Coded failures leave it open for another try.
        pinEntryDialog.setCancelable(false);
        // When the window lacks focus the dialog is built but never shown.
        if (hasWindowFocus()) {
            pinEntryDialog.show();
        }

    }

    /**
     * Keeps validate's synchronous VPNHelper calls off the UI thread. Every UI change inside
     * validate goes through runOnUiThread.
     */
    private void validatePinDetails(final String enteredPin) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    validate(enteredPin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void validate(String pin) {
        try {
            // The NAT lookup runs on its own thread and is not awaited, so PREF_LAST_NAT may be
            // written after validation has already finished.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PrefUtil.setStringPreference(getApplicationContext(), Constants.PREF_LAST_NAT, VPNUtils.getStunPacket());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // The network type is stored as ConnectivityManager.TYPE_MOBILE or TYPE_WIFI. Any
            // other status keeps the previous value.
            String networkType = VPNHelper.checkNetworkStatus(getApplicationContext());
            if (networkType.equals(Constants.CONNECTED_TO_DATA)) {
                PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE);

            } else if (networkType.equals(Constants.CONNECTED_TO_WIFI)) {
                PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);

            }
            // A register request comes first. Only if it returns "0" is a VPN-type request sent,
            // and that second result decides the outcome, so success needs both to return "0".
            String result = VPNHelper.validatePinDetails(pin, getApplicationContext(), Constants.DOH_REQUEST_TYPE_REGISTER, Constants.DOH_REASON_USER_RESET);
            if (result.equals("0")) {
                result = VPNHelper.validatePinDetails(pin, getApplicationContext(), Constants.DOH_REQUEST_TYPE_VPN, Constants.DOH_REASON_USER_RESET);
            }


            if (result.equals("0")) {
                if (pinEntryDialog != null) {
                    pinEntryDialog.dismiss();
                }
                runOnUiThread(() -> {
                    try {
                        // The push topic moves from the pin currently displayed (PREFIX added back)
                        // to the validated one. Failures are only printed, so the pin and expiry
                        // still update.
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(Constants.PREFIX + pin_texView.getText().toString().trim());
                        FirebaseMessaging.getInstance().subscribeToTopic(pin);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    updateValidity();
                    pin_texView.setText(pin);
                    Toast.makeText(getApplicationContext(), "Pin validated successfully", Toast.LENGTH_SHORT).show();
                    isDataChanged = true;
                    finish();

                });


            } else if (result.equals("1")) {
                // Codes "1" to "6" each map to one Constants.Message text. Any other string shows
                // REQUEST_FAILED, and a null result throws on equals and reaches the catch, which
                // shows the same text.
                runOnUiThread(() -> showAlertDialog("", Constants.Message.INACTIVE));
            } else if (result.equals("2")) {
                runOnUiThread(() -> showAlertDialog("", Constants.Message.INVALID));
            } else if (result.equals("3")) {
                runOnUiThread(() -> showAlertDialog("", Constants.Message.NOT_ALLOWED));
            } else if (result.equals("4")) {
                runOnUiThread(() -> showAlertDialog("", Constants.Message.UNKNOWN));
            } else if (result.equals("5")) {
                runOnUiThread(() -> showAlertDialog("", Constants.Message.EXPIRED));
            } else if (result.equals("6")) {
                runOnUiThread(() -> showAlertDialog("", Constants.Message.IN_USE));
            } else {
                runOnUiThread(() -> showAlertDialog("", Constants.Message.REQUEST_FAILED));
            }
        } catch (Exception e) {
            // Unlike coded failures, an exception also closes the pin entry dialog.
            e.printStackTrace();
            if (pinEntryDialog != null) {
                pinEntryDialog.dismiss();

            }
            runOnUiThread(() -> showAlertDialog("", Constants.Message.REQUEST_FAILED));
        } finally {
            // The loading dialog is dismissed on every outcome.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }


    /**
     * The new dialog is stored in the dialog field, replacing any earlier one, so validate's
     * finally block can dismiss it from the worker thread.
     */
    public Dialog show(Context context, CharSequence message) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.laoder_with_ad, null);

        TextView tv = v.findViewById(R.id.cp_title);
        if (message != null) {
            tv.setText(message);
        }

        ConstraintLayout bgView = v.findViewById(R.id.cp_bg_view);
        CardView cardView = v.findViewById(R.id.cp_cardview);
        ProgressBar pb = v.findViewById(R.id.cp_pbar);
        cardView.setVisibility(View.VISIBLE);
        bgView.setBackgroundColor(Color.parseColor("#60000000"));
        cardView.setCardBackgroundColor(Color.parseColor("#70000000"));
        tv.setTextColor(Color.WHITE);

        FrameLayout frameLayout = v.findViewById(R.id.frame_adView);

        dialog = new Dialog(context, R.style.CustomProgressBarTheme);
        dialog.setContentView(v);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Any exception while building or styling is swallowed, so no alert appears. The button is
     * recoloured after show() because AlertDialog creates its buttons only when shown.
     */
    public void showAlertDialog(String title, String msg) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            builder.setPositiveButton(
                    "Ok",
                    (dialog, id) -> {
                        dialog.dismiss();
                    });

            AlertDialog alert = builder.create();
            alert.show();
            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor(getResources().getColor(R.color.red));
        } catch (Exception ignored) {
        }
    }

    public void openPrivacy(View view) {
        startActivity(new Intent(getApplicationContext(), PrivacyPolicyActivity.class));

    }

    public void loadAd() {
    }
}
