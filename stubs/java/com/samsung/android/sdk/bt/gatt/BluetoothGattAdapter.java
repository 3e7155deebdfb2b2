// Stand-in for the Samsung BLE SDK's adapter: this host has no Samsung GATT service, so no
// profile proxy is ever handed out (getProfileProxy returns false and calls nothing back).
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

public final class BluetoothGattAdapter {
    private BluetoothGattAdapter() {
    }

    public static boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        return false;
    }

    public static void closeProfileProxy(int profile, BluetoothProfile proxy) {
    }
}
