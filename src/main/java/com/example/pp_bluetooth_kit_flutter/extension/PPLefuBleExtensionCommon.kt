/*
 * Top-level helpers that hand a reply back to Dart: two forward to the manager, and sendWifiList
 * answers the MethodChannel.Result itself.
 */
package com.example.pp_bluetooth_kit_flutter.extension

import com.dornenex.ppbase.PPDeviceModel
import com.example.pp_bluetooth_kit_flutter.PPLefuBleConnectManager
import io.flutter.plugin.common.MethodChannel

// The closures' shorthands for the manager's answers.
fun sendCommonState(manager: PPLefuBleConnectManager, state: Boolean, callBack: MethodChannel.Result?) =
    manager.sendCommonState(state, callBack)

fun convert180A(manager: PPLefuBleConnectManager, deviceModel: PPDeviceModel?) = manager.convert180A(deviceModel)

fun sendWifiList(list: List<Any?>?, callBack: MethodChannel.Result?) {
    // A null list is sent as an empty list, and a null callBack sends nothing.
    callBack?.success(mapOf("success" to true, "wifiList" to list.orEmpty()))
}
