// Stand-in for the Bluetooth LE client library (the radio and the scale).
package com.dornenex.bluetooth.library

import com.dornenex.bluetooth.library.connect.response.BleConnectResponse
import com.dornenex.bluetooth.library.connect.response.BleMtuResponse
import com.dornenex.bluetooth.library.connect.response.BleNotifyResponse
import com.dornenex.bluetooth.library.connect.response.BleReadResponse
import com.dornenex.bluetooth.library.connect.response.BleWriteResponse
import com.dornenex.bluetooth.library.model.BleGattProfile
import java.util.UUID

/**
 * App side: the calls the kit makes (code 0 = success, answered at once on the caller's thread).
 * Scale side: a test or the example sets [profiles], [readValues], [writeCode],
 * reads [written] and pushes notifications with [notifyFromScale].
 */
class BluetoothClient {

    class Written(val mac: String?, val service: UUID?, val character: UUID?, val value: ByteArray)

    private class Subscription(val service: UUID?, val response: BleNotifyResponse)

    val profiles: MutableMap<String, BleGattProfile> = HashMap()
    val readValues: MutableMap<UUID, ByteArray> = HashMap()
    val written: MutableList<Written> = ArrayList()
    var connectedMac: String? = null
    var writeCode = 0
    private val subscriptions = HashMap<Pair<String?, UUID?>, Subscription>()

    fun connect(mac: String?, response: BleConnectResponse?) {
        val profile = profiles[mac]
        if (profile != null) connectedMac = mac
        response?.onResponse(if (profile != null) 0 else -1, profile)
    }

    fun notify(mac: String?, service: UUID?, character: UUID?, response: BleNotifyResponse?) {
        if (response == null) return
        subscriptions[Pair(mac, character)] = Subscription(service, response)
        response.onResponse(0)
    }

    fun indicate(mac: String?, service: UUID?, character: UUID?, response: BleNotifyResponse?) =
        notify(mac, service, character, response)

    fun read(mac: String?, service: UUID?, character: UUID?, response: BleReadResponse?) {
        val value = character?.let { readValues[it] }
        response?.onResponse(if (value != null) 0 else -1, value ?: ByteArray(0))
    }

    fun write(mac: String?, service: UUID?, character: UUID?, value: ByteArray?, response: BleWriteResponse?) {
        written.add(Written(mac, service, character, value ?: ByteArray(0)))
        response?.onResponse(writeCode)
    }

    fun writeNoRsp(mac: String?, service: UUID?, character: UUID?, value: ByteArray?, response: BleWriteResponse?) =
        write(mac, service, character, value, response)

    fun requestMtu(mac: String?, mtu: Int, response: BleMtuResponse?) {
        response?.onResponse(0, mtu)
    }

    /** No GATT cache here: the profile is looked up afresh on every connect. */
    fun refreshCache(mac: String?) {}

    /** Requests are answered at once, so none is ever left pending to clear. */
    fun clearRequest(mac: String?, type: Int) {}

    fun disconnect(mac: String?) {
        if (mac == connectedMac) connectedMac = null
        subscriptions.keys.removeAll { it.first == mac }
    }

    /** The scale sends [value] on [character]; it reaches whoever subscribed (notify or indicate). */
    fun notifyFromScale(mac: String?, character: UUID, value: ByteArray) {
        val sub = subscriptions[Pair(mac, character)] ?: return
        sub.response.onNotify(sub.service, character, value)
    }

    /** Upper-case hex of each written frame, in order. */
    fun writtenHex(): List<String> = written.map { w -> w.value.joinToString("") { "%02X".format(it) } }
}
