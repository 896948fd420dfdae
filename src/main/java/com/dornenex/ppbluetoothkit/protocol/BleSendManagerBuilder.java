/*
 * Offers a chained way to configure the BleSendManager from getInstance. Each setter forwards
 * straight to that instance, so a setting takes effect at once, before build, which only returns
 * the manager.
 */
package com.dornenex.ppbluetoothkit.protocol;

import com.dornenex.bluetooth.library.BluetoothClient;
import com.dornenex.ppbase.PPDeviceModel;

import java.util.UUID;

/** Points the shared send manager at a device, service, characteristic and client. */
public class BleSendManagerBuilder {
    /**
     * Fetched once for each builder; the builder keeps no settings of its own.
     */
    private final BleSendManager manager = BleSendManager.getInstance();

    public BleSendManagerBuilder setDevice(PPDeviceModel device) {
        manager.setDevice(device);
        return this;
    }

    public BleSendManagerBuilder setServerUUID(UUID serverUUID) {
        manager.setServerUUID(serverUUID);
        return this;
    }

    public BleSendManagerBuilder setCharacteristic(UUID characterUUID) {
        manager.setCharacteristic(characterUUID);
        return this;
    }

    public BleSendManagerBuilder setClient(BluetoothClient client) {
        manager.setClient(client);
        return this;
    }

    public BleSendManager build() {
        return manager;
    }
}
