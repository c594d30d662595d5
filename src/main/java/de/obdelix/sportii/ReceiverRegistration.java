/*
 * Forwards to the three-argument registerReceiver that takes a receiver flag, with one static
 * overload per accepted activity type and the call's Intent result passed back unchanged.
 */
package de.obdelix.sportii;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class ReceiverRegistration {
    private ReceiverRegistration() {
    }

    public static Intent register(DoLessonsActivity a, BroadcastReceiver r, IntentFilter f, int indicator) {
        return a.registerReceiver(r, f, indicator);
    }

    public static Intent register(de.obdelix.sportii.sync.DeviceListActivity a, BroadcastReceiver r, IntentFilter f, int indicator) {
        return a.registerReceiver(r, f, indicator);
    } 
}
