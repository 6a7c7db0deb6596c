package com.valtavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

public class HomeActivityTest extends AppTest {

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
        TextView plan = home.findViewById(R.id.planValidity);
        waitFor(() -> plan.getText().length() > 0);
        String status = ((TextView) home.findViewById(R.id.status)).getText().toString();
        System.out.println("Home screen: " + status + " | " + ((TextView) home.findViewById(R.id.connect_status)).getText()
                + " | " + plan.getText() + " | " + home.planAction.getText());
        assertEquals("VPN is OFF", status);
        assertNotNull(home.vpnProcessIface);
    }
}
