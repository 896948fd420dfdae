/*
 * After a V4 connect, walks the returned GATT profile and passes each service or characteristic it
 * recognises to one of the delegate's routing callbacks. A failed connect reports ConnectFailed
 * and routes nothing.
 */
package com.norveto.ppscale.business.v4

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import com.dornenex.bluetooth.library.model.BleGattCharacter
import com.dornenex.ppbase.util.Logger
import com.norveto.ppscale.business.state.PPBleWorkState
import java.util.UUID

/**
 * Where each service and characteristic of a V4 scale's profile goes on connect.
 */
interface V4CharacterFliterInterface {
    /**
     * If several characteristics can notify, this is called once for each, in profile order; the
     * implementer chooses which to keep.
     */
    fun targetNotify(serverUUID: UUID?, notifyUUID: UUID?)
    fun targetWrite(serverUUID: UUID?, writeUUID: UUID?)
    fun targetReadLog(serverUUID: UUID?, readLogUUID: UUID?)
    fun dfuServer(dfuService: UUID?, list: List<BleGattCharacter>?)
    fun batteryRead(service: UUID?, characterUUID: UUID?)
    fun readDeviceInfo(serverUUID: UUID?, characters: MutableList<BleGattCharacter>?)
}

/**
 * Connects the bound device (bindBleClient, bindDevice first). Services: 180A device info, FE59 DFU;
 * characteristics: 2A19 battery, FFF2 read-log, the others notify and/or write by their properties.
 */
fun V4Delegate.connect() {
    val mac = getCurrentDevice()?.deviceMac
    Logger.d("${getTAG()}connect mac = $mac")
    // The !! throws when no client is bound.
    getMBleClient()!!.connect(mac) { code, profile ->
        if (code != 0 || profile == null) {
            Logger.e("${getTAG()}connect fail code = $code")
            getBleStateInterface()?.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateConnectFailed, getCurrentDevice())
            return@connect
        }
        for (service in profile.services) {
            val serviceId = service.uuid.toString()
            // UUID.toString() is lower case, so a prefix such as "0000180a" matches the 16-bit
            // 180A under the Bluetooth base UUID.
            if (serviceId.startsWith("0000180a")) {
                readDeviceInfo(service.uuid, service.characters)
            } else if (serviceId.startsWith("0000fe59")) {
                dfuServer(service.uuid, service.characters)
            } else for (character in service.characters) {
                val characterId = character.uuid.toString()
                // 2A19 and FFF2 are checked first, so they never reach targetNotify or
                // targetWrite.
                if (characterId.startsWith("00002a19")) {
                    batteryRead(service.uuid, character.uuid)
                } else if (characterId.startsWith("0000fff2")) {
                    targetReadLog(service.uuid, character.uuid)
                } else {
                    // These are two separate ifs: property 0x18 (write 0x08, notify 0x10) reaches
                    // both callbacks, and a characteristic with neither property is skipped.
                    if (character.property and (PROPERTY_NOTIFY or PROPERTY_INDICATE) != 0) targetNotify(service.uuid, character.uuid)
                    if (character.property and (PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE) != 0) targetWrite(service.uuid, character.uuid)
                }
            }
        }
    }
}
