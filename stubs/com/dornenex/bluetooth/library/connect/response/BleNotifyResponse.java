// Stand-in for the Bluetooth LE client library (the radio and the scale).
package com.dornenex.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
