/*
 * Drives one scale link from connection to a writable state, then builds and sends the protocol
 * frames. connect picks out the 180A service and the FFF1/FFF2/FFF3 characteristics and subscribes
 * to them. When the auth listener hears that the token was accepted, it requests the MTU;
 * mtuResponse then stores the usable payload size and reports the link writable. Every send builds
 * a BleSendManager for F1 or F2 and writes a list of frames with response, and multi-frame
 * payloads are cut to currentDevice.mtu. The user, history and DFU exchanges are split into
 * separate calls for each protocol step, which must be made in order as the scale answers.
 */
package com.dornenex.ppbluetoothkit.protocol;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dornenex.bluetooth.library.BluetoothClient;
import com.dornenex.bluetooth.library.connect.response.BleMtuResponse;
import com.dornenex.bluetooth.library.connect.response.BleNotifyResponse;
import com.dornenex.bluetooth.library.model.BleGattCharacter;
import com.dornenex.bluetooth.library.model.BleGattService;
import com.dornenex.ppbase.PPBodyBaseModel;
import com.dornenex.ppbase.PPDeviceModel;
import com.dornenex.ppbase.util.Logger;
import com.dornenex.ppbase.vo.PPUserModel;
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack;
import com.norveto.ppscale.business.ble.listener.PPBleStateInterface;
import com.norveto.ppscale.business.ble.listener.PPTorreDeviceModeChangeInterface;
import com.norveto.ppscale.business.forre.ForreHelper;
import com.norveto.ppscale.business.state.PPBleWorkState;
import com.norveto.ppscale.business.torre.listener.OnDFUStateListener;
import com.norveto.ppscale.util.ByteUtil;
import com.norveto.ppscale.vo.PPKorreFoodInfo;
import com.norveto.ppscale.vo.PPScaleSendState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * One Torre-family scale link: connect, subscribe F1/F2/F3, auth and MTU, and send frames to F1/F2.
 * The family delegates extend it and override what their scales do differently.
 */
public abstract class DeviceConnection {
    public BluetoothClient mBleClient;
    private PPDeviceModel currentDevice;
    private UUID serverUUID;
    private UUID characterUUID1;
    private UUID characterUUID2;
    private UUID characterUUID3;
    private ProtocolParser protocalTorreDeviceHelper;
    /**
     * Marks which multi-frame reply is expected. The user-list and user-history starts set it, and
     * it keeps its value until setSendTag changes it.
     */
    private int sendTag = BleTimings.SEND_TAG_NORMAL;
    private PPUserModel userModel;
    /**
     * While non-null, overrides userModel for the user-info and 7-day sends; the start calls set
     * it.
     */
    private PPUserModel syncUserModel;
    private PPUserModel historyUserModel;
    private PPBodyBaseModel bodyBaseModel;
    private PPKorreFoodInfo foodInfo;
    private String userDataHex;
    private PPBleStateInterface bleStateInterface;
    /**
     * Holds the whole DFU file, read by startDfu and sliced by sendDFUPacket; it is null until a
     * DFU start reads a file.
     */
    private byte[] dfuData;
    /**
     * The 180A Device Information service found during connect; it stays null when the scale has
     * none.
     */
    private BleGattService deviceInfoService;

    private final BleMtuResponse mtuResponse = (code, mtu) -> {
        Logger.d("requestMtu result  status = " + code + " mtu = " + mtu);
        if (currentDevice == null) return;
        // The usable payload is the negotiated MTU minus the 3-byte ATT header, so a granted 244
        // gives 241. When the request fails, the default 23-byte MTU leaves 20.
        currentDevice.mtu = code == 0 ? mtu - 3 : 20;
        if (bleStateInterface != null) {
            bleStateInterface.monitorMtuChange(currentDevice);
            // This is the only place the link is reported writable, so it happens only after auth
            // succeeded and the MTU reply arrived.
            bleStateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateWritable, currentDevice);
        }
    };

    private final AuthListener onAuthListener = new AuthListener() {
        @Override
        public void onAuthKeyResult(boolean success) {
        }

        @Override
        public void onAuthResult(boolean success) {
            if (success) {
                Logger.d("鉴权成功");
                // The MTU request follows successful auth, and its answer goes to mtuResponse.
                mBleClient.requestMtu(currentDevice.getDeviceMac(), BleTimings.normalMtuLen, mtuResponse);
            } else {
                authFailed();
            }
        }

        @Override
        public void startAuthToken() {
            // No result callback is passed; the outcome comes back as the scale's C3 frame, which
            // AuthFrameHandler reports through onAuthResult.
            sendDataToF2List(SendCommands.commands.INSTANCE.getAuthToken(), null);
        }
    };

    /**
     * Subclasses create and set their ProtocolParser here. targetF3 and the user-list and history
     * starts use it without a null check, so it must be set before they run.
     */
    public abstract void initDeviceHelper();

    public void bindBleClient(BluetoothClient client) {
        this.mBleClient = client;
        // The client is also published through BleClientHolder, which BleSendManager writes
        // through.
        BleClientHolder.client = client;
    }

    public void bindDevice(PPDeviceModel device) {
        this.currentDevice = device;
    }

    /** Connects, then hands each characteristic of the profile to targetF1 / targetF2 / targetF3 by its UUID. */
    public void connect() {
        Logger.d("connect mac = " + currentDevice.getDeviceMac());
        mBleClient.connect(currentDevice.getDeviceMac(), (code, profile) -> {
            Logger.d("connect result code = " + code);
            // A failed connect, or one with no profile, reports ConnectFailed and subscribes
            // nothing.
            if (code != 0 || profile == null) {
                if (bleStateInterface != null) bleStateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateConnectFailed, currentDevice);
                return;
            }
            for (BleGattService service : profile.getServices()) {
                // UUIDs are matched on the 16-bit short form at the start of the standard string,
                // so 0000fff1-0000-1000-8000-00805f9b34fb matches F1. 180A is the standard Device
                // Information service.
                if (service.getUuid().toString().startsWith("0000180a")) deviceInfoService = service;
                for (BleGattCharacter character : service.getCharacters()) {
                    String uuid = character.getUuid().toString();
                    if (uuid.startsWith("0000fff1")) {
                        // Each target method also overwrites serverUUID, so all three
                        // characteristics are written through the service of whichever matched
                        // last.
                        targetF1(service.getUuid(), character.getUuid(), character.getProperty());
                    } else if (uuid.startsWith("0000fff2")) {
                        targetF2(service.getUuid(), character.getUuid(), character.getProperty());
                    } else if (uuid.startsWith("0000fff3")) {
                        targetF3(service.getUuid(), character.getUuid(), character.getProperty());
                    }
                }
            }
        });
    }

    public void disconnect() {
        if (currentDevice == null || mBleClient == null) return;
        mBleClient.refreshCache(currentDevice.getDeviceMac());
        mBleClient.clearRequest(currentDevice.getDeviceMac(), 0);
        mBleClient.disconnect(currentDevice.getDeviceMac());
    }

    public void targetF1(UUID serverUUID, UUID characterUUID, int properties) {
        this.serverUUID = serverUUID;
        this.characterUUID1 = characterUUID;
        // F1 gets a notify subscription and an immediate read of its current value, each handed to
        // its own response object together with this connection.
        mBleClient.notify(currentDevice.getDeviceMac(), serverUUID, characterUUID, new PrimaryNotifyResponse(this));
        mBleClient.read(currentDevice.getDeviceMac(), serverUUID, characterUUID, new VersionReadResponse(this));
    }

    public void targetF2(UUID serverUUID, UUID characterUUID, int properties) {
        this.serverUUID = serverUUID;
        this.characterUUID2 = characterUUID;
        mBleClient.notify(currentDevice.getDeviceMac(), serverUUID, characterUUID, new SecondaryNotifyResponse(this));
    }

    public void targetF3(UUID serverUUID, UUID characterUUID, int properties) {
        this.serverUUID = serverUUID;
        this.characterUUID3 = characterUUID;
        // F3 may offer only indicate, so the subscription type follows its properties.
        notifyOrIndicate(currentDevice.getDeviceMac(), serverUUID, characterUUID, properties, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                // Each F3 value goes to the parser as a hex string, together with characterUUID3.
                protocalTorreDeviceHelper.analyticalData(ByteUtil.byteToString(value), currentDevice, characterUUID3);
            }

            @Override
            public void onResponse(int code) {
                Logger.d("targetF3 onResponse  code = " + code);
            }
        });
    }

    /** Subscribes by notify when the characteristic offers it, else by indicate. */
    public void notifyOrIndicate(String mac, UUID serverUUID, UUID characterUUID, int properties, BleNotifyResponse response) {
        // Any characteristic without the notify bit gets indicate, whether or not it declares
        // indicate.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            mBleClient.notify(mac, serverUUID, characterUUID, response);
        } else {
            mBleClient.indicate(mac, serverUUID, characterUUID, response);
        }
    }

    public void authFailed() {
        Logger.e("鉴权失败");
        if (bleStateInterface != null) {
            bleStateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateAuthFailed, currentDevice);
        }
    }

    // region send
    public void sendDataToF1(String hex) {
        sendDataToF1(hex, null);
    }

    public void sendDataToF1(String hex, PPBleSendResultCallBack back) {
        // A hex string becomes exactly one frame and is not split by MTU; longer payloads go
        // through sendDataToF2List with subAccordToMTU.
        send(Arrays.asList(ByteUtil.stringToBytes(hex)), characterUUID1, back);
    }

    public void sendDataToF2(String hex) {
        sendDataToF2(hex, null);
    }

    public void sendDataToF2(String hex, PPBleSendResultCallBack back) {
        send(Arrays.asList(ByteUtil.stringToBytes(hex)), characterUUID2, back);
    }

    public void sendDataToF2List(List<byte[]> dataList, PPBleSendResultCallBack back) {
        send(dataList, characterUUID2, back);
    }

    private void send(List<byte[]> dataList, UUID characterUUID, PPBleSendResultCallBack back) {
        Logger.d("send " + (dataList == null ? 0 : dataList.size()) + " frames to " + characterUUID);
        // A fresh builder per send selects the target characteristic. The device, service and
        // client are taken from this connection at call time.
        BleSendManager manager = new BleSendManagerBuilder().setDevice(currentDevice).setServerUUID(serverUUID)
                .setCharacteristic(characterUUID).setClient(mBleClient).build();
        manager.sendWithResponse(dataList, back);
    }
    // endregion

    // region user info and N-day weights
    public void syncUserInfoStart(PPUserModel userModel) {
        this.syncUserModel = userModel;
        // Opens the user-info exchange: syncUserInfo sends the body afterwards, and setUserInfoEnd
        // closes the exchange once every body frame is acknowledged.
        sendDataToF2("0503018C00");
    }

    public void syncUserInfo() {
        PPUserModel user = syncUserModel != null ? syncUserModel : userModel;
        // The body hex is cut into frames no longer than currentDevice.mtu, the payload size set
        // by mtuResponse. The end frame is sent only on PP_SEND_SUCCESS, so a failed write leaves
        // the exchange open.
        sendDataToF2List(ByteUtil.subAccordToMTU(ForreHelper.INSTANCE.getSyncUserInfoHex(user), currentDevice.mtu), state -> {
            if (state == PPScaleSendState.PP_SEND_SUCCESS) setUserInfoEnd();
        });
    }

    public void setUserInfoEnd() {
        sendDataToF2("050102");
    }

    /** Start of the 7-day weights (193 bytes) for scales without configured history days. */
    public void syncUserSevenWeightStartCF608(PPUserModel userModel) {
        this.syncUserModel = userModel;
        // The length field C1 00, low byte first, is 0xC1 = 193 bytes.
        sendDataToF2("0A0301C100");
    }

    public void syncUserSevenWeightInfoCF608() {
        PPUserModel user = syncUserModel != null ? syncUserModel : userModel;
        sendDataToF2List(ByteUtil.subAccordToMTU(ForreHelper.INSTANCE.getSyncUserSevenWeightInfoHex(user), currentDevice.mtu), state -> {
            if (state == PPScaleSendState.PP_SEND_SUCCESS) setUserSevenWeighInfoEnd();
        });
    }

    public void setUserSevenWeighInfoEnd() {
        sendDataToF2("0A0102");
    }

    public void getUserListStart() {
        // Resets the parser buffer and tags the reply as a user list, so the reply starts from an
        // empty buffer.
        sendTag = BleTimings.SEND_TAG_USER_LIST;
        protocalTorreDeviceHelper.clearStringBuffer();
        sendDataToF2("05020500");
    }

    public void userListConfirmEnd() {
        sendDataToF2("05020501");
    }
    // endregion

    // region user history: start 06 03 01 <id length 0x80>, user id, 060102, request 060103, records, ack 060104
    public void syncUserHistoryStart(PPUserModel userModel) {
        this.historyUserModel = userModel;
        sendTag = BleTimings.SEND_TAG_USER_HISTORY;
        protocalTorreDeviceHelper.clearStringBuffer();
        // The length 80 00, low byte first, is 0x80 = 128: the 64-byte user id plus the 64-byte
        // member id that syncUserHistoryUserInfo sends.
        sendDataToF2("0603018000");
    }

    public void syncUserHistoryUserInfo() {
        // An empty id falls back to TorreDeviceManager.normalMemberId. Otherwise each id's text
        // hex is zero-padded to 128 hex characters, which is userIdMormalLen times 2.
        String idHex = BleTimings.getUseridHex(historyUserModel.getUserID(), historyUserModel.getMemberID());
        sendDataToF2List(ByteUtil.subAccordToMTU(idHex, currentDevice.mtu), state -> {
            // 060102 follows only when every id frame was acknowledged.
            if (state == PPScaleSendState.PP_SEND_SUCCESS) sendDataToF2("060102");
        });
    }

    public void syncUserHistory() {
        sendDataToF2("060103");
    }

    public void syncUserHistoryEnd() {
        sendDataToF2("060104");
    }
    // endregion

    /** Reads the 180A characteristics into the device, as V4Delegate does; onReadDeviceInfo after the last one. */
    public void readDeviceInfo(PPTorreDeviceModeChangeInterface listener) {
        // When connect found no 180A service, the listener is never called.
        if (deviceInfoService == null || deviceInfoService.getCharacters().isEmpty()) {
            Logger.w("readDeviceInfo: the scale has no 180A service");
            return;
        }
        List<BleGattCharacter> characters = deviceInfoService.getCharacters();
        // The listener fires when the read of the last characteristic in service order answers,
        // without counting the other replies.
        UUID last = characters.get(characters.size() - 1).getUuid();
        for (BleGattCharacter character : characters) {
            UUID uuid = character.getUuid();
            mBleClient.read(currentDevice.getDeviceMac(), deviceInfoService.getUuid(), uuid, (code, data) -> {
                String value = ByteUtil.hexStringToString(ByteUtil.byteToString(data));
                String id = uuid.toString();
                // Only the standard 2A24 to 2A28 strings are stored; other characteristics of the
                // service are read but ignored. A missing model number is stored as empty, while
                // the others are stored as read.
                if (id.startsWith("00002a24")) currentDevice.modelNumber = value == null ? "" : value;
                else if (id.startsWith("00002a25")) currentDevice.serialNumber = value;
                else if (id.startsWith("00002a26")) currentDevice.firmwareVersion = value;
                else if (id.startsWith("00002a27")) currentDevice.hardwareVersion = value;
                else if (id.startsWith("00002a28")) currentDevice.softwareVersion = value;
                if (uuid.equals(last) && listener != null) listener.onReadDeviceInfo(currentDevice);
            });
        }
    }

    /** RGB light mode is a Borre command; other scales answer it as failed. */
    public void setRGB(String defaultColor, String againColor, String lossColor, int lightStatus, int soundStatus, PPTorreDeviceModeChangeInterface listener) {
        if (listener != null) listener.setRGBCallBack(1);
    }

    /** Time sync on F1: 05 06 02 <seconds LE 4> <time mode>. */
    public void syncTime24Hour(long time, int timeMode, PPBleSendResultCallBack back) {
        // Milliseconds become seconds, written as 8 hex digits and then reversed by byte. For
        // example, 1,000,000 ms is 1000 s = 000003E8, sent as E8030000.
        String seconds = ByteUtil.hexToLittleEndianMode(ByteUtil.longToHexAndSpecLen(time / 1000, 8));
        // timeMode keeps only its low byte, as two hex digits, so mode 1 with that time gives
        // 050602E803000001.
        sendDataToF1("050602" + seconds + ByteUtil.longToHexAndSpecLen(timeMode & 0xFF, 2), back);
    }

    // region DFU: start 0C 00 <file size LE 4> [version], packets 0C 01 <index LE 2> <data>, each acked by 0B (ProtocolParser)
    public void startDFU(String path, OnDFUStateListener listener) {
        startDfu(path, "", listener);
    }

    public void startSmartDFU(String path, String version, OnDFUStateListener listener) {
        startDfu(path, ByteUtil.stringToHexString(version), listener);
    }

    private void startDfu(String path, String versionHex, OnDFUStateListener listener) {
        try {
            // The whole file is held in memory for the transfer. An unreadable file reports
            // onDfuFail with "file" and sends nothing.
            dfuData = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            Logger.e("DFU file " + path + " " + e);
            if (listener != null) listener.onDfuFail("file");
            return;
        }
        // The start frame carries the size as 4 bytes, low byte first, so 5000 bytes (0x1388)
        // becomes 88130000. The version text follows as hex, and it is empty for startDFU.
        sendDataToF2("0C00" + ByteUtil.hexToLittleEndianMode(dfuData.length, 8) + versionHex);
    }

    /** Sends packet index, or ends the transfer when every packet has been acked. */
    public void sendDFUPacket(int index, OnDFUStateListener listener) {
        // Each packet carries mtu - 4 data bytes, leaving room for 0C 01 and the 2-byte index.
        int chunk = currentDevice.mtu - 4;
        int from = index * chunk;
        // Asking for the index just past the data ends the transfer. With mtu 241 the chunks are
        // 237 bytes, so a 5000-byte file takes indexes 0 to 21 (the last holding 23 bytes), and
        // index 22 reports success.
        if (from >= dfuData.length) {
            Logger.d("DFU end packets = " + index);
            if (listener != null) listener.onDfuSuccess();
            return;
        }
        byte[] data = Arrays.copyOfRange(dfuData, from, Math.min(from + chunk, dfuData.length));
        // The index is sent as 2 bytes, low byte first, so packet 258 (0x0102) becomes 0201.
        sendDataToF2("0C01" + ByteUtil.hexToLittleEndianMode(index, 4) + ByteUtil.byteToString(data));
    }
    // endregion

    // region accessors
    public PPDeviceModel getCurrentDevice() {
        return currentDevice;
    }

    public UUID getServerUUID() {
        return serverUUID;
    }

    public void setServerUUID(UUID serverUUID) {
        this.serverUUID = serverUUID;
    }

    public UUID getCharacterUUID1() {
        return characterUUID1;
    }

    public void setCharacterUUID1(UUID characterUUID1) {
        this.characterUUID1 = characterUUID1;
    }

    public UUID getCharacterUUID2() {
        return characterUUID2;
    }

    public void setCharacterUUID2(UUID characterUUID2) {
        this.characterUUID2 = characterUUID2;
    }

    public UUID getCharacterUUID3() {
        return characterUUID3;
    }

    public void setCharacterUUID3(UUID characterUUID3) {
        this.characterUUID3 = characterUUID3;
    }

    public ProtocolParser getProtocalTorreDeviceHelper() {
        return protocalTorreDeviceHelper;
    }

    public void setProtocalTorreDeviceHelper(ProtocolParser protocalTorreDeviceHelper) {
        this.protocalTorreDeviceHelper = protocalTorreDeviceHelper;
    }

    public int getSendTag() {
        return sendTag;
    }

    public void setSendTag(int sendTag) {
        this.sendTag = sendTag;
    }

    public PPUserModel getUserModel() {
        return userModel;
    }

    public void setUserModel(PPUserModel userModel) {
        this.userModel = userModel;
    }

    public PPUserModel getSyncUserModel() {
        return syncUserModel;
    }

    public void setSyncUserModel(PPUserModel syncUserModel) {
        this.syncUserModel = syncUserModel;
    }

    public PPBodyBaseModel getBodyBaseModel() {
        return bodyBaseModel;
    }

    public void setBodyBaseModel(PPBodyBaseModel bodyBaseModel) {
        this.bodyBaseModel = bodyBaseModel;
    }

    public PPKorreFoodInfo getFoodInfo() {
        return foodInfo;
    }

    public void setFoodInfo(PPKorreFoodInfo foodInfo) {
        this.foodInfo = foodInfo;
    }

    public String getUserDataHex() {
        return userDataHex;
    }

    public void setUserDataHex(String userDataHex) {
        this.userDataHex = userDataHex;
    }

    public BleMtuResponse getMtuResponse() {
        return mtuResponse;
    }

    /**
     * The same listener instance serves the whole connection and acts on currentDevice at call
     * time.
     */
    public AuthListener getOnAuthListener() {
        return onAuthListener;
    }

    public void setBleStateInterface(PPBleStateInterface bleStateInterface) {
        this.bleStateInterface = bleStateInterface;
    }
    // endregion
}
