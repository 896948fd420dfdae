/*
 * Sends a list of byte frames to one characteristic one at a time and reports a single result for
 * the whole list. send copies the list into SendStateHolder and writes its head. Each write
 * acknowledgement either advances the list through sendListListener or, on error, stops it. Both
 * ends arm a one-shot callback from once before notifySendSuccess or notifySendFailure runs. The
 * state sits in the static SendStateHolder and BleClientHolder, so only one list is in flight: a
 * new send replaces the list and listener of the previous one.
 */
package com.dornenex.ppbluetoothkit.protocol;

import com.dornenex.bluetooth.library.BluetoothClient;
import com.dornenex.bluetooth.library.connect.response.BleWriteResponse;
import com.dornenex.ppbase.PPDeviceModel;
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack;
import com.norveto.ppscale.vo.PPScaleSendState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Writes frames one after another: the next packet goes when the previous write is acknowledged;
 * the result of the whole list reaches its callback once (SendStateHolder, notifySendSuccess / notifySendFailure).
 */
public class BleSendManager {
    private static BleSendManager instance;

    /** The writer: where the frames go. */
    public final Sender sender = new Sender();

    /**
     * Lazily created under the class lock; since all callers get this one object, the setters
     * change the shared Sender for every caller.
     */
    public static synchronized BleSendManager getInstance() {
        if (instance == null) instance = new BleSendManager();
        return instance;
    }

    public BleSendManager setDevice(PPDeviceModel device) {
        sender.device = device;
        return this;
    }

    public BleSendManager setServerUUID(UUID serverUUID) {
        sender.serverUUID = serverUUID;
        return this;
    }

    public BleSendManager setCharacteristic(UUID characterUUID) {
        sender.characterUUID = characterUUID;
        return this;
    }

    /**
     * The client is stored globally in BleClientHolder, not on this instance; writeHead reads it
     * from there.
     */
    public BleSendManager setClient(BluetoothClient client) {
        BleClientHolder.client = client;
        return this;
    }

    public void sendWithResponse(List<byte[]> data, PPBleSendResultCallBack back) {
        send(data, back, true);
    }

    public void sendNoResponse(List<byte[]> data, PPBleSendResultCallBack back) {
        send(data, back, false);
    }

    private void send(List<byte[]> data, PPBleSendResultCallBack back, boolean withResponse) {
        // Copying means removing acknowledged frames never touches the caller's list; a null list
        // is treated as empty.
        List<byte[]> list = new ArrayList<>(data == null ? Collections.<byte[]>emptyList() : data);
        // Drops any callback still armed from an earlier send so that result cannot reach this
        // caller.
        SendStateHolder.sendResultCallback = null;
        SendStateHolder.sendList = list;
        // Runs once per acknowledged frame. It drops the written head and either writes the next
        // frame or, when none remain, detaches itself and arms the result callback. For three
        // frames it fires three times: it writes frames two and three, then arms the callback.
        SendStateHolder.sendListListener = pending -> {
            pending.remove(0);
            if (pending.isEmpty()) {
                SendStateHolder.sendListListener = null;
                SendStateHolder.sendResultCallback = once(back);
            } else {
                writeHead(pending, back, withResponse);
            }
        };
        // An empty list writes nothing and is reported as a failure.
        if (list.isEmpty()) {
            SendStateHolder.sendResultCallback = once(back);
            NotifySendFailureKt.notifySendFailure();
        } else {
            writeHead(list, back, withResponse);
        }
    }

    private void writeHead(List<byte[]> list, PPBleSendResultCallBack back, boolean withResponse) {
        BluetoothClient client = BleClientHolder.client;
        BleTimings.lastSendOrReceiveDataTime = System.currentTimeMillis();
        // Code 0 means the write was acknowledged. Any other code detaches the list listener so no
        // later frame is written, then reports failure for the whole list.
        BleWriteResponse response = code -> {
            if (code == 0) {
                NotifySendSuccessKt.notifySendSuccess();
            } else {
                SendStateHolder.sendListListener = null;
                SendStateHolder.sendResultCallback = once(back);
                NotifySendFailureKt.notifySendFailure();
            }
        };
        if (withResponse) {
            // Only the head is written; it stays in the list until the listener removes it after
            // the acknowledgement.
            client.write(sender.device.getDeviceMac(), sender.serverUUID, sender.characterUUID, list.get(0), response);
        } else {
            client.writeNoRsp(sender.device.getDeviceMac(), sender.serverUUID, sender.characterUUID, list.get(0), response);
        }
    }

    /** Delivers one result on the main thread, then stands down so an outer acknowledgement does not repeat it. */
    private static PPBleSendResultCallBack once(PPBleSendResultCallBack back) {
        return new PPBleSendResultCallBack() {
            @Override
            public void onResult(PPScaleSendState state) {
                SendStateHolder.sendResultCallback = null;
                new SendResultPoster(back).invoke(state);
            }
        };
    }

    public class Sender {
        public PPDeviceModel device;
        public UUID serverUUID;
        public UUID characterUUID;

        public void sendData(byte[] data, PPBleSendResultCallBack back) {
            // A single frame goes through the same shared queue, with response, and replaces any
            // list still in progress.
            sendWithResponse(Collections.singletonList(data), back);
        }
    }
}
