// Stand-in for the Bluetooth LE client library (the radio and the scale).
package com.dornenex.bluetooth.library.connect.response;

public interface BleReadResponse {
    void onResponse(int code, byte[] data);
}
