// Stand-in for the Samsung BLE SDK's GATT profile proxy (used only on Samsung devices at SDK 17):
// the calls SamsungGattSensor makes, with no Samsung GATT service behind them.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothProfile;

public interface BluetoothGatt extends BluetoothProfile {
    boolean registerApp(BluetoothGattCallback callback);

    void unregisterApp();

    boolean startScan();

    void stopScan();
}
