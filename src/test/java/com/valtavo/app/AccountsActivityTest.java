/*
 * Robolectric tests of the account screen. With a coupon stored through AppTest, they check the
 * details shown and the clipboard copies. They then drive the coupon-entry dialog through its
 * local check, a missing network, a refusal from the coupon server and a server that cannot be
 * reached.
 */
package com.valtavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.TextView;

import com.valtavo.app.DB.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AccountsActivityTest extends AppTest {

    @Test
    public void accountScreenShowsAndCopiesDetails() {
        storeCoupon("4001234567890123", 3);
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        Calendar expiry = Calendar.getInstance();
        // Expiry is today plus the stored validity, here 3 days, shown as day/month/year.
        expiry.add(Calendar.DATE, 3);
        // The screen shows the pin without its first three characters: "4001234567890123" becomes
        // "1234567890123".
        assertEquals("1234567890123", text(accounts, R.id.pin));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(expiry.getTime()), text(accounts, R.id.expire));
        // The device ID shown is the Android ID that AppTest writes into secure settings.
        assertEquals("5e1f2a3b4c5d6e7f", text(accounts, R.id.device_id));
        assertEquals(Build.MODEL, text(accounts, R.id.device_model));
        assertEquals(Build.VERSION.RELEASE, text(accounts, R.id.os_version));
        // Version name and code, shown as "name [code]".
        assertEquals("1.0.2 [10]", text(accounts, R.id.vesrsion));

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // A null view is enough for the copy handlers; each copy replaces the clipboard's primary
        // clip.
        accounts.copyPin(null);
        assertEquals("1234567890123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        accounts.copyDeviceId(null);
        assertEquals("5e1f2a3b4c5d6e7f", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void couponEntryIsCheckedAndRefusedByTheServer() throws Exception {
        storeCoupon("4001234567890123", 3);
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().windowFocusChanged(true).get();
        accounts.findViewById(R.id.pinEntryLinear).performClick();
        TextView entry = accounts.pinEntryDialog.findViewById(R.id.pin);
        TextView submit = accounts.pinEntryDialog.findViewById(R.id.pinSubmit);
        assertTrue(accounts.pinEntryDialog.isShowing());
        // The dialog opens pre-filled with the pin shown on the screen.
        assertEquals("1234567890123", entry.getText().toString());

        // Empty and 12-digit entries fail the local check with a toast; the 13-digit entry below
        // passes it.
        for (String wrong : new String[]{"", "123456789012"}) {
            entry.setText(wrong);
            submit.performClick();
            assertEquals("Please enter valid coupon details", ShadowToast.getTextOfLatestToast());
        }
        // With no active network, the request is never sent and a toast says so.
        setNetwork(-1);
        entry.setText("9876543210987");
        submit.performClick();
        assertEquals(Constants.Message.NO_INTERNET, ShadowToast.getTextOfLatestToast());

        // The coupon server refuses; nothing stored changes.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        submit.performClick();
        // The request runs off the main thread, so waitFor pumps the looper until the alert shows.
        // By then the progress dialog is gone, and the stored pin and its 3 days are unchanged.
        waitFor(() -> Constants.Message.INVALID.equals(alertMessage()));
        assertFalse(accounts.dialog.isShowing());
        assertEquals("4001234567890123", new DBHelper(app).getPin());
        assertEquals(3, new DBHelper(app).getValidity());

        // With the coupon server stopped, the request fails and a different alert appears; reset
        // clears the earlier alert so the wait can only match the new one.
        couponServer.stop();
        ShadowAlertDialog.reset();
        submit.performClick();
        waitFor(() -> Constants.Message.REQUEST_FAILED.equals(alertMessage()));
    }
}
