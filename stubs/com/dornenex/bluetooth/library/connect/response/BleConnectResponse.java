// Stand-in for the Bluetooth LE client library (the radio and the scale).
package com.dornenex.bluetooth.library.connect.response;

import com.dornenex.bluetooth.library.model.BleGattProfile;

public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile profile);
}
