package com.valtavo.app.Utility.keyguard;

import android.content.Context;
import android.os.PowerManager;

import com.valtavo.app.Constants;

/**
 * Keeps the tunnel alive while the screen is locked: lock() takes a partial wake lock.
 */
public class KeyguardWrapper {
    private final PowerManager.WakeLock wakeLock;

    private KeyguardWrapper(Context context) {
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Constants.WAKELOCK_TAG);
    }

    public static KeyguardWrapper getKeyguardManager(Context context) {
        return new KeyguardWrapper(context);
    }

    public void lock() {
        wakeLock.acquire();
    }
}
