// Stand-in for the Bluetooth LE client library (the radio and the scale).
package com.dornenex.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
