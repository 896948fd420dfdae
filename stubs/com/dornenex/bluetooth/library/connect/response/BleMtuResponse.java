// Stand-in for the Bluetooth LE client library (the radio and the scale).
package com.dornenex.bluetooth.library.connect.response;

public interface BleMtuResponse {
    void onResponse(int code, int mtu);
}
