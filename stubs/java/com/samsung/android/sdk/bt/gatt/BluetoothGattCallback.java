// Stand-in for the Samsung BLE SDK's GATT callback: receives the scan results of a BluetoothGatt.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

public abstract class BluetoothGattCallback {
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }
}
