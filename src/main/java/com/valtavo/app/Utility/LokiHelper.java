/*
 * Reads five keys of the remote database once each and copies the values that exist into
 * preferences or shared Constants fields, then subscribes the device to a push topic named after
 * the pin. The reads are asynchronous: parseFirebaseData returns before any value arrives, and
 * each listener stores its own value when it comes in.
 */
package com.valtavo.app.Utility;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valtavo.app.Constants;

import java.util.List;
import java.util.function.Consumer;

/**
 * Reads the remote settings and stores those the app uses. A value that is absent leaves what is
 * stored.
 */
public class LokiHelper {

    @SuppressWarnings("unchecked")
    public void parseFirebaseData(String pin, Context context) {
        FirebaseDatabase database = Constants.FIREBASE_DATABASE;
        Constants.UPDATE_VERSION_REFERENCE = database.getReference(Constants.FirebaseKey.UPDATE_VERSION);
        Constants.TRAIL_ENABLE_REFERENCE = database.getReference(Constants.FirebaseKey.TRAIL_ENABLED);
        Constants.FAIL_SAFE_URL_REFERENCE = database.getReference(Constants.FirebaseKey.FAIL_SAFE_DOH_URL);
        Constants.ALLOWED_APPS_REFERENCE = database.getReference(Constants.FirebaseKey.ALLOWED_APPS);
        // Numbers arrive as Long, hence the cast through Number; a remote 11 is stored as 11 in
        // PREF_UPDATE_VER.
        read(Constants.UPDATE_VERSION_REFERENCE, value -> PrefUtil.setIntegerPreference(context, Constants.PREF_UPDATE_VER, ((Number) value).intValue()));
        read(Constants.TRAIL_ENABLE_REFERENCE, value -> PrefUtil.setBooleanPreference(context, Constants.PREF_IS_TRAIL_ENABLED, (Boolean) value));
        read(Constants.FAIL_SAFE_URL_REFERENCE, value -> PrefUtil.setStringPreference(context, Constants.PREF_FAIL_SAFE, (String) value));
        // This flag decides whether buildTunnel in VoVpnService limits the tunnel to listed apps.
        read(database.getReference(Constants.FirebaseKey.ONLY_ALLOWED_APPS), value -> PrefUtil.setBooleanPreference(context, Constants.PREF_ONLY_ALLOWED_APPS, (Boolean) value));
        // The list is held only in memory; while it is null, buildTunnel uses the default
        // allowed-apps list instead.
        read(Constants.ALLOWED_APPS_REFERENCE, value -> Constants.ALLOWED_APPS_LIST = (List<String>) value);

        // The pin's push topic is subscribed once; the preference records the pin subscribed.
        if (!pin.equals("") && !pin.equals(PrefUtil.getStringPreference(context, Constants.PREF_SUBSCRIBE_FIREBASE))) {
            // An empty pin never subscribes, and if subscribing throws, the stored pin is not
            // updated, so the next call tries again.
            try {
                FirebaseMessaging.getInstance().subscribeToTopic(pin);
                PrefUtil.setStringPreference(context, Constants.PREF_SUBSCRIBE_FIREBASE, pin);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads a reference once; when the node does not exist, or the read is cancelled, nothing is
     * stored and the earlier value stays.
     */
    private static void read(DatabaseReference reference, Consumer<Object> store) {
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    store.accept(snapshot.getValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }
}
