package com.norveto.ppscale.business.ble.listener;

import com.dornenex.ppbase.PPDeviceModel;

/** Device information (180A) and battery of the connected scale. */
public abstract class PPDeviceInfoInterface {
    public void readDeviceInfoComplete(PPDeviceModel deviceModel) {
    }

    /** chargeState: 0 = on battery, 1 = charging. */
    public void readDevicePower(int power, int chargeState) {
    }
}
