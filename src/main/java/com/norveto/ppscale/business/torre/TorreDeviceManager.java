/*
 * Abstract entry point for a Torre-family scale. Each request registers its listener on the parser
 * supplied by the DeviceConnection delegate, or on the ScaleDataMonitor singleton, and then has
 * the delegate send. The delegate must be set through setDelegate before use, since nearly every
 * call dereferences it. Settings become four-byte hex frames sent to F1, and their replies reach
 * the listener registered just before the send.
 */
package com.norveto.ppscale.business.torre;

import com.dornenex.ppbase.vo.PPUserModel;
import com.dornenex.ppbluetoothkit.protocol.DeviceConnection;
import com.dornenex.ppbluetoothkit.protocol.ProtocolParser;
import com.dornenex.ppbluetoothkit.protocol.ScaleDataMonitor;
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack;
import com.norveto.ppscale.business.ble.listener.PPDataChangeListener;
import com.norveto.ppscale.business.ble.listener.PPDeviceSetInfoInterface;
import com.norveto.ppscale.business.ble.listener.PPHistoryDataInterface;
import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface;
import com.norveto.ppscale.business.ble.listener.PPUserInfoInterface;
import com.norveto.ppscale.business.torre.listener.OnDFUStateListener;
import com.norveto.ppscale.vo.PPScaleSendState;

/**
 * What the app asks of a Torre-family scale; each family's manager holds its delegate (the link) and helper (the parser).
 */
public abstract class TorreDeviceManager {
    /** User / member id sent when the app gives none (64 bytes of 00). */
    public static final String normalMemberId = "0".repeat(128);
    /** Ids of a delete that names no user / member: all of them (64 bytes of FF). */
    public static final String normalDeleteUId = "F".repeat(128);
    /**
     * The same all-FF value as normalDeleteUId, under a second name.
     */
    public static final String deleteNormalMemberId = normalDeleteUId;

    /**
     * Null until setDelegate runs; every method except startMeasure and registDataChangeListener
     * dereferences it.
     */
    private DeviceConnection delegate;

    /**
     * Supplied by each subclass; this class never calls it itself.
     */
    public abstract void initDelegate();

    public DeviceConnection getDelegate() {
        return delegate;
    }

    public void setDelegate(DeviceConnection delegate) {
        this.delegate = delegate;
    }

    public ProtocolParser getDeviceHelper() {
        // Fetched anew on each call, so it follows whichever delegate is currently set.
        return delegate.getProtocalTorreDeviceHelper();
    }

    public void syncUserInfo(PPUserModel userModel, PPUserInfoInterface userInfoInterface) {
        // The listener goes on the parser before the start is sent, so the reply finds it; the
        // calls below keep the same order.
        getDeviceHelper().setUserInfoInterfaceMethod(userInfoInterface);
        delegate.syncUserInfoStart(userModel);
    }

    public void syncUserSevenWeighInfo(PPUserModel userModel, PPUserInfoInterface userInfoInterface) {
        getDeviceHelper().setUserInfoInterfaceMethod(userInfoInterface);
        delegate.syncUserSevenWeightStartCF608(userModel);
    }

    public void getUserList(PPUserInfoInterface userInfoInterface) {
        getDeviceHelper().setUserInfoInterfaceMethod(userInfoInterface);
        delegate.getUserListStart();
    }

    public void syncUserHistory(PPUserModel userModel, PPHistoryDataInterface historyDataInterface) {
        // History replies go through the ScaleDataMonitor singleton rather than the parser.
        ScaleDataMonitor.getInstance().setHistoryListener(historyDataInterface);
        delegate.syncUserHistoryStart(userModel);
    }

    public void registDataChangeListener(PPDataChangeListener dataChangeListener) {
        // Only stores the listener; nothing is sent here.
        ScaleDataMonitor.getInstance().setDataChangeListener(dataChangeListener);
    }

    public void setRGB(String defaultColor, String againColor, String lossColor, int lightStatus, int soundStatus, PPTorreDeviceModeChangeInterface modeChangeInterface) {
        // The listener is handed to the delegate instead of being registered on the parser.
        delegate.setRGB(defaultColor, againColor, lossColor, lightStatus, soundStatus, modeChangeInterface);
    }

    /** The scale measures as soon as someone steps on it: nothing to send. */
    public void startMeasure(PPBleSendResultCallBack startBack) {
        // Success is reported at once, on the caller's thread, and a null callback is skipped.
        if (startBack != null) startBack.onResult(PPScaleSendState.PP_SEND_SUCCESS);
    }

    public void readDeviceInfo(PPTorreDeviceModeChangeInterface modeChangeInterface) {
        delegate.readDeviceInfo(modeChangeInterface);
    }

    // region settings on F1, <cmd> 02 <01 set | 02 read> <value>; replies in ProtocolParser. Switch state 0 = on, 1 = off.
    public void getBindingState(PPTorreDeviceModeChangeInterface listener) { sendSetting("60", 2, 0, listener); }

    public void getHeartRateState(PPTorreDeviceModeChangeInterface listener) { sendSetting("61", 2, 0, listener); }

    public void controlHeartRate(int state, PPTorreDeviceModeChangeInterface listener) { sendSetting("61", 1, state, listener); }

    public void getImpendanceState(PPTorreDeviceModeChangeInterface listener) { sendSetting("62", 2, 0, listener); }

    public void controlImpendance(int state, PPTorreDeviceModeChangeInterface listener) { sendSetting("62", 1, state, listener); }

    public void getScreenBrightness(PPDeviceSetInfoInterface listener) { sendSetting("63", 2, 0, listener); }

    public void setScreenBrightness(int light, PPDeviceSetInfoInterface listener) { sendSetting("63", 1, light, listener); }

    public void getLanguage(PPDeviceSetInfoInterface listener) { sendSetting("64", 2, 0, listener); }

    public void setLanguage(int languageType, PPDeviceSetInfoInterface listener) { sendSetting("64", 1, languageType, listener); }

    /**
     * The overload is chosen by the listener's declared type: mode-change listeners here, set-info
     * listeners in the overload below; both send the same frame.
     */
    private void sendSetting(String cmd, int op, int value, PPTorreDeviceModeChangeInterface listener) {
        getDeviceHelper().setTorreDeviceModeChangeInterface(listener);
        // Worked example: controlHeartRate(1) gives "61" + "02" + "01" + "01" = "61020101", and
        // getLanguage gives "64020200". Values from 0 to 255 keep the frame at four bytes.
        delegate.sendDataToF1(String.format("%s02%02X%02X", cmd, op, value));
    }

    private void sendSetting(String cmd, int op, int value, PPDeviceSetInfoInterface listener) {
        // Assigned as a property of the parser, replacing the previous set-info listener.
        getDeviceHelper().deviceSetInfoInterface = listener;
        delegate.sendDataToF1(String.format("%s02%02X%02X", cmd, op, value));
    }
    // endregion

    public void startDFU(String path, OnDFUStateListener listener) {
        // The DFU listener is registered on the parser and also passed to the delegate along with
        // the file path.
        getDeviceHelper().setTorreDFUListener(listener);
        delegate.startDFU(path, listener);
    }

    public void startSmartDFU(String path, String version, OnDFUStateListener listener) {
        getDeviceHelper().setTorreDFUListener(listener);
        delegate.startSmartDFU(path, version, listener);
    }
}
