/*
 * Turns hex frames from a Torre-family scale into callbacks. analyticalData picks a handler by the
 * characteristic a frame arrived on. F1 replies go to the mode-change and device-setting
 * interfaces, F2 flow replies trigger the next step on the subclass's DeviceConnection, and F3
 * locked measurements and history records go to ScaleDataMonitor. F2 data packets gather in
 * stringBuffer while the delegate's send tag marks a user-list or user-history transfer; the 0604
 * reply parses that buffer and clears it. DFU acks come in through analyticalDFUData instead.
 */
package com.dornenex.ppbluetoothkit.protocol;

import android.text.TextUtils;

import com.dornenex.ppbase.PPBodyBaseModel;
import com.dornenex.ppbase.PPDeviceModel;
import com.dornenex.ppbase.PPScaleHelper;
import com.dornenex.ppbase.util.Logger;
import com.dornenex.ppbase.vo.PPUserModel;
import com.norveto.ppscale.business.ble.listener.PPDeviceSetInfoInterface;
import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface;
import com.norveto.ppscale.business.ble.listener.PPUserInfoInterface;
import com.norveto.ppscale.business.torre.listener.OnDFUStateListener;
import com.norveto.ppscale.business.torre.listener.PPCommonInterface;
import com.norveto.ppscale.util.ByteUtil;
import com.norveto.ppscale.util.UnitUtil;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Parses what a Torre-family scale sends: F1 command replies, F2 flow replies and data packets, F3 measurements.
 * Frames are hex: <cmd><len><sub><result>...; an F2 data packet is 00 <packet no> <data>, gathered in stringBuffer.
 */
public abstract class ProtocolParser {
    public PPDeviceModel deviceModel;
    /**
     * Holds the payload of F2 data packets without their 00 <packet no> prefix; clearStringBuffer
     * empties it.
     */
    public StringBuffer stringBuffer = new StringBuffer();
    /**
     * Packet numbers already taken in a user-history transfer, as 2-character hex, so repeated
     * packets are skipped.
     */
    public ArrayList<String> numberList = new ArrayList<>();
    public ArrayList<String> historyList = new ArrayList<>();
    public PPUserInfoInterface userInfoInterface;
    public PPTorreDeviceModeChangeInterface modeChangeInterface;
    public OnDFUStateListener torreDFUListener;
    public PPCommonInterface commonInterface;
    public PPDeviceSetInfoInterface deviceSetInfoInterface;

    /**
     * Subclasses supply the connection that makes the follow-up writes and holds the send tag and
     * the current body model.
     */
    public abstract DeviceConnection getDelegate();

    public void setUserInfoInterfaceMethod(PPUserInfoInterface userInfoInterface) {
        this.userInfoInterface = userInfoInterface;
    }

    public void setTorreDeviceModeChangeInterface(PPTorreDeviceModeChangeInterface modeChangeInterface) {
        this.modeChangeInterface = modeChangeInterface;
    }

    public void setTorreDFUListener(OnDFUStateListener torreDFUListener) {
        this.torreDFUListener = torreDFUListener;
    }

    public void setCommonInterface(PPCommonInterface commonInterface) {
        this.commonInterface = commonInterface;
    }

    /**
     * Clears the packet numbers together with the payload, so a new transfer can use the same
     * numbers again.
     */
    public void clearStringBuffer() {
        stringBuffer.setLength(0);
        numberList.clear();
    }

    public void analyticalData(String reciveData, PPDeviceModel deviceModel, UUID characterUUID) {
        // Replaced on every frame, so the handlers and the models they build use the device that
        // sent this frame.
        this.deviceModel = deviceModel;
        String uuid = characterUUID.toString();
        // Matched by the short UUID inside the full string; a frame on any characteristic other
        // than fff1 or fff2 is parsed as F3.
        if (uuid.contains("0000fff1")) {
            protocoDataF1(reciveData);
        } else if (uuid.contains("0000fff2")) {
            protocoDataF2(reciveData);
        } else {
            protocoDataF3(reciveData);
        }
    }

    public void protocoDataF1(String reciveData) {
        String cmd = reciveData.substring(0, 2);
        // 05 is handled only with sub-code 02 (time sync); any other 05 reply falls through to the
        // unhandled log.
        if (cmd.equals("05") && reciveData.substring(4, 6).equals("02")) {
            // 时间同步结果 05 02 02 <00 成功>
            if (commonInterface != null) commonInterface.onResult(reciveData.substring(6, 8).equals("00"));
        } else if (cmd.equals("46")) {
            // 用户信息修改标识 46 02 <01 设置 | 02 读取> <状态>
            if (modeChangeInterface != null) {
                modeChangeInterface.userInfoEditStateCallBack(ByteUtil.hexToTen(reciveData.substring(4, 6)), ByteUtil.hexToTen(reciveData.substring(6, 8)));
            }
        } else if (cmd.compareTo("60") >= 0 && cmd.compareTo("64") <= 0) {
            // A string comparison of the two-digit code picks 60 through 64, so 5F or 65 fall
            // outside. op is byte 2 and value is byte 3.
            onSettingReply(cmd, ByteUtil.hexToTen(reciveData.substring(4, 6)), ByteUtil.hexToTen(reciveData.substring(6, 8)));
        } else {
            Logger.d("protocoDataF1 unhandled reciveData = " + reciveData);
        }
    }

    /**
     * Setting replies <cmd> 02 <op: 01 set | 02 read> <value: the state read, or 00 = set done>:
     * 60 bind state, 61 heart rate, 62 impedance, 63 screen brightness, 64 language.
     */
    private void onSettingReply(String cmd, int op, int value) {
        // Copied to locals, so the null check and the calls use the same listeners.
        PPTorreDeviceModeChangeInterface mode = modeChangeInterface;
        PPDeviceSetInfoInterface set = deviceSetInfoInterface;
        // 60 to 62 need the mode-change interface, and 63 and 64 need the device-setting one; when
        // the needed one is null, the reply is dropped.
        if ((cmd.compareTo("63") < 0 ? mode : set) == null) return;
        switch (cmd) {
            case "60": mode.bindStateCallBack(op, value); break;
            case "61": mode.readHeartRateStateCallBack(op, value); break;
            case "62": mode.controlImpendanceCallBack(op, value); break;
            case "63":
                // op 2 is a read that carries the brightness; for a set, value 0 means success and
                // any other value failure.
                if (op == 2) set.monitorLightValueChange(value);
                else if (value == 0) set.monitorLightReviseSuccess();
                else set.monitorLightReviseFail();
                break;
            // Only 64 reaches this branch, because onSettingReply is called only for 60 to 64.
            default:
                if (op == 2) set.monitorLanguageValueChange(value);
                else if (value == 0) set.monitorLanguageReviseSuccess();
                else set.monitorLanguageReviseFail();
        }
    }

    /**
     * Flows: 05 user info (sub 01 start confirm, 02 end, 05 user list complete), 0A N-day weights (01, 02),
     * 06 user history (01 start confirm, 02 user id received, 04 all records sent). Result 00 = ok.
     */
    public void protocoDataF2(String reciveData) {
        String cmd = reciveData.substring(0, 2);
        // A data packet has no sub or result fields, so it is handled before they are read.
        if (cmd.equals("00")) {
            onDataPacket(reciveData);
            return;
        }
        String sub = reciveData.substring(4, 6);
        // sub is byte 2 and the result is byte 3; ok is true only for 00.
        boolean ok = reciveData.substring(6, 8).equals("00");
        DeviceConnection delegate = getDelegate();
        // The key joins command and sub-code, e.g. 06 and 02 give 0602.
        switch (cmd + sub) {
            case "0501":
                // A confirmed start has the delegate send the user info; a refusal reports failure
                // to the listener if one is set.
                if (ok) delegate.syncUserInfo();
                else if (userInfoInterface != null) userInfoInterface.syncUserInfoFail();
                break;
            case "0A01":
                if (ok) delegate.syncUserSevenWeightInfoCF608();
                else if (userInfoInterface != null) userInfoInterface.syncUserInfoFail();
                break;
            case "0502":
            case "0A02":
                if (userInfoInterface == null) break;
                if (ok) userInfoInterface.syncUserInfoSuccess();
                else userInfoInterface.syncUserInfoFail();
                break;
            case "0505":
                // Here the result byte is a flag: only 01 ends the list, and other values are
                // ignored.
                if (reciveData.substring(6, 8).equals("01")) reciveUserInfoListEnd();
                break;
            case "0601":
                if (ok) delegate.syncUserHistoryUserInfo();
                else historyFail();
                break;
            case "0602":
                if (ok) delegate.syncUserHistory();
                else historyFail();
                break;
            case "0604":
                // The delegate hears of the end first. The buffer is then copied and cleared
                // before it is parsed, and history end is dispatched after this buffer's records.
                delegate.syncUserHistoryEnd();
                String historyData = stringBuffer.toString();
                clearStringBuffer();
                onUserHistorySync(historyData);
                ScaleDataMonitor.getInstance().dispatchHistoryEnd(deviceModel);
                break;
            default:
                Logger.d("protocoDataF2 unhandled reciveData = " + reciveData);
        }
    }

    private void onDataPacket(String reciveData) {
        // The send tag says which transfer is running; packets during any transfer other than user
        // history or user list are dropped.
        int sendTag = getDelegate().getSendTag();
        if (sendTag == BleTimings.SEND_TAG_USER_HISTORY) {
            // 按包序号去重
            String packetNo = reciveData.substring(2, 4);
            if (numberList.contains(packetNo)) return;
            numberList.add(packetNo);
        } else if (sendTag != BleTimings.SEND_TAG_USER_LIST) {
            return;
        }
        // User-list packets are appended with no duplicate check; only the data after the first 4
        // characters is kept.
        stringBuffer.append(reciveData.substring(4));
    }

    private void historyFail() {
        // Failures go to ScaleDataMonitor's history listener, if one is set.
        if (ScaleDataMonitor.getInstance().getHistoryListener() != null) ScaleDataMonitor.getInstance().getHistoryListener().monitorHistoryFail();
    }

    /** Locked measurement: 12 <len> <state 01 = locked> <weight LE 2, 0.01 kg> <unit> <impedance LE 4> <100 kHz impedance LE 4>. */
    public void protocoDataF3(String reciveData) {
        PPBodyBaseModel current = getDelegate().getBodyBaseModel();
        // The delegate must have a current body model for its user. Frames that do not start with
        // 12 or are not locked (state 01) are only logged, as are frames that arrive with no
        // model.
        if (!reciveData.startsWith("12") || current == null || !reciveData.substring(4, 6).equals("01")) {
            Logger.d("protocoDataF3 reciveData = " + reciveData);
            return;
        }
        // A new model is built for each frame; only the user is taken from the delegate's model.
        PPBodyBaseModel model = new PPBodyBaseModel();
        model.userModel = current.userModel;
        // Byte offsets are counted from the start of the frame: weight at 3-4, unit at 5,
        // impedances at 6-9 and 10-13. E.g. weight bytes 1A 1B read as 0x1B1A = 6938, which is
        // 69.38 kg.
        model.weight = hexLE(reciveData, 3, 2);
        model.ppWeightKg = model.weight / 100.0;
        model.unit = UnitUtil.unitTorre2PPUnit(hexLE(reciveData, 5, 1));
        model.impedance = hexLE(reciveData, 6, 4);
        model.ppImpedance100EnCode = hexLE(reciveData, 10, 4);
        model.deviceModel = deviceModel;
        ScaleDataMonitor.getInstance().dispatchLockData(model);
    }

    /** Little-endian field of len bytes starting at byte index. */
    private static int hexLE(String hex, int index, int len) {
        // index and len are in bytes, so this takes characters index*2 up to (index+len)*2; the
        // int cast keeps 32 bits, so a 4-byte value above 0x7FFFFFFF turns negative.
        return (int) ByteUtil.hexToTenL(ByteUtil.hexToLittleEndianMode(hex.substring(index * 2, (index + len) * 2)));
    }

    /** Member id (64 bytes) followed by records of 20 bytes (48 for 8-electrode scales). */
    public void onUserHistorySync(String historyData) {
        // An empty buffer, e.g. when no data packets came, yields no records.
        if (TextUtils.isEmpty(historyData)) return;
        // 64 bytes give 128 hex characters.
        int idLen = BleTimings.userIdMormalLen * 2;
        // Record length in hex characters: 96 (48 bytes) for 8-electrode scales, else 40 (20
        // bytes); a null device or calculation type falls back to 40.
        int itemLen = PPScaleHelper.isCalcute8(deviceModel == null || deviceModel.getDeviceCalcuteType() == null ? null : deviceModel.getDeviceCalcuteType().getType()) ? 96 : 40;
        // Decoded once and attached to every record.
        String memberId = ByteUtil.hexStringToString(historyData.substring(0, idLen));
        // Only whole records are read. E.g. 128 + 2×40 + 10 characters yields two records and
        // skips the last 10.
        for (int i = idLen; i + itemLen <= historyData.length(); i += itemLen) {
            historyItem(memberId, historyData.substring(i, i + itemLen));
        }
    }

    /** One record: time (LE seconds, 4) | weight (LE 0.01 kg, 2) | impedance (LE 4) | 100 kHz impedance (LE 4) | unit (1) | reserved. */
    public void historyItem(String memberId, String itemHex) {
        PPBodyBaseModel model = new PPBodyBaseModel();
        // Each record gets its own user model, which carries only the member id.
        PPUserModel user = new PPUserModel();
        user.setMemberID(memberId);
        model.userModel = user;
        model.deviceModel = deviceModel;
        // Weight starts at byte 4, after the 4-byte time; BleTimings.getTime reads that time from
        // the first 8 characters.
        model.weight = hexLE(itemHex, 4, 2);
        model.ppWeightKg = model.weight / 100.0;
        model.impedance = hexLE(itemHex, 6, 4);
        model.ppImpedance100EnCode = hexLE(itemHex, 10, 4);
        model.unit = UnitUtil.unitTorre2PPUnit(hexLE(itemHex, 14, 1));
        // getTime turns the little-endian seconds into milliseconds and formats them as a date
        // string.
        ScaleDataMonitor.getInstance().dispatchHistoryData(model, BleTimings.getTime(itemHex));
    }

    /** The user list has arrived: confirm its end to the scale. */
    public void reciveUserInfoListEnd() {
        getDelegate().userListConfirmEnd();
    }

    /** DFU ack: 0B <status 00 = ok> <next packet index LE 2>. */
    public void analyticalDFUData(byte[] value, PPDeviceModel deviceModel, UUID characterUUID) {
        this.deviceModel = deviceModel;
        String hex = ByteUtil.byteToString(value);
        // value[1] is the status byte after the 0B code; any nonzero status reports a failure with
        // the whole ack in hex.
        if (value[1] != 0) {
            Logger.e("DFU fail ack = " + hex);
            if (torreDFUListener != null) torreDFUListener.onDfuFail(hex);
            return;
        }
        // Bytes 2-3 give the next packet index, e.g. 05 00 gives 5, and the delegate sends that
        // packet next.
        getDelegate().sendDFUPacket(hexLE(hex, 2, 2), torreDFUListener);
    }
}
