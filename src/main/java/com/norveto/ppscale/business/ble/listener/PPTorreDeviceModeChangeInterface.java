package com.norveto.ppscale.business.ble.listener;

import com.dornenex.ppbase.PPDeviceModel;

/**
 * Replies of the scale's mode and setting commands. In (code, state) replies code 1 answers a set/control
 * command and 2 a read; heart-rate and impedance state 0 = on, bind state 1 = bound.
 */
public interface PPTorreDeviceModeChangeInterface {
    default void setRGBCallBack(int state) {
    }

    default void getRGBModeCallBack(int mode, int brightness, String firstColor, String secondColor, String thirdColor) {
    }

    default void bindStateCallBack(int code, int state) {
    }

    default void onReadDeviceInfo(PPDeviceModel deviceModel) {
    }

    default void readHeartRateStateCallBack(int code, int state) {
    }

    default void controlImpendanceCallBack(int code, int state) {
    }

    default void userInfoEditStateCallBack(int code, int state) {
    }
}
