/*
 * Connects one scale for the Flutter plugin and answers each plugin command through a
 * MethodChannel Result. connect records the family and binds the client, the device and a one-shot
 * state listener to either the V4 delegate or the family's TorreDeviceManager delegate, then
 * starts the connection. Each later command lists one listener constructor per supported family.
 * command picks the constructor at the family's position, builds the listener around the Result
 * and passes it to the device call, so that listener sends the reply. A family with no listener
 * for a command is answered false at once, as is any command sent before connect sets a family.
 */
package com.example.pp_bluetooth_kit_flutter

import com.dornenex.bluetooth.library.BluetoothClient
import com.dornenex.ppbase.PPDeviceModel
import com.dornenex.ppbase.util.Logger
import com.dornenex.ppbluetoothkit.protocol.DeviceConnection
import com.dornenex.ppbluetoothkit.protocol.ProtocolParser
import com.example.pp_bluetooth_kit_flutter.extension.*
import com.norveto.ppscale.business.ble.listener.PPBleStateInterface
import com.norveto.ppscale.business.borre.BorreDeviceManager
import com.norveto.ppscale.business.dorre.DorreDeviceManager
import com.norveto.ppscale.business.forre.ForreDeviceManager
import com.norveto.ppscale.business.state.PPBleWorkState
import com.norveto.ppscale.business.torre.TorreDeviceManager
import com.norveto.ppscale.business.v4.V4Delegate
import com.norveto.ppscale.business.v4.connect
import io.flutter.plugin.common.MethodChannel.Result

/**
 * The plugin's side of one connected scale: connects it by family and turns each command into the device call,
 * answered by the extension closure of that command that the family is handed.
 */
class PPLefuBleConnectManager(val bleClient: BluetoothClient = BluetoothClient()) {

    private val TAG = "PPLefuBleConnectManager "
    /**
     * Set only by connect, after the family passes the FAMILIES check. While it is null every
     * command answers false, because indexOf(null) finds no position.
     */
    private var family: String? = null

    /**
     * Null for V4, which goes through V4Delegate instead, and for a null family. Torre gets the
     * local TorreScaleManager, while the other families use their library singletons.
     */
    private val torreManager: TorreDeviceManager?
        get() = when (family) {
            "Torre" -> TorreScaleManager
            "Borre" -> BorreDeviceManager.instance
            "Dorre" -> DorreDeviceManager.instance
            "Forre" -> ForreDeviceManager.instance
            else -> null
        }

    /** Connects the scale at [mac] as one of [FAMILIES]: true once it can be written to, false for an unknown family or refused auth. */
    fun connect(family: String?, mac: String?, r: Result) {
        // An unknown family or a missing mac is refused before family is assigned, so the family
        // of an earlier connection stays in use for later commands.
        if (family !in FAMILIES || mac == null) return sendCommonState(false, r)
        this.family = family
        val device = PPDeviceModel(mac, family)
        val stateInterface = object : PPBleStateInterface {
            // Held in a field so it can be cleared after the first reply. A MethodChannel Result
            // takes one reply, and later state changes then find null and send nothing.
            var result: Result? = r
            override fun monitorBluetoothWorkState(state: PPBleWorkState?, deviceModel: PPDeviceModel?) {
                // The first state to arrive decides the answer: PPBleWorkStateWritable gives true,
                // and any other state gives false.
                sendCommonState(state == PPBleWorkState.PPBleWorkStateWritable, result)
                result = null
            }
        }
        // V4 uses its own delegate singleton. Every other accepted family has a non-null
        // torreManager here, because FAMILIES was checked above. The state interface is bound
        // before connect() so the states raised by connecting reach it.
        if (family == "V4") V4Delegate.getInstance()!!.run {
            bindBleClient(bleClient); bindDevice(device); setBleStateInterface(stateInterface); connect()
        } else torreManager!!.getDelegate().run {
            bindBleClient(bleClient); bindDevice(device); setBleStateInterface(stateInterface); connect()
        }
    }

    /**
     * A null callBack sends nothing, which is how the connect listener ignores every state after
     * its first.
     */
    fun sendCommonState(state: Boolean, callBack: Result?) {
        callBack?.success(mapOf("success" to state))
    }

    /** The device's 180A (device information service) fields. */
    fun convert180A(deviceModel: PPDeviceModel?): Map<String, String> = mapOf(
        "modelNumber" to (deviceModel?.modelNumber ?: ""),
        "serialNumber" to (deviceModel?.serialNumber ?: ""),
        "firmwareRevision" to (deviceModel?.firmwareVersion ?: ""),
        "hardwareRevision" to (deviceModel?.hardwareVersion ?: ""),
        "softwareRevision" to (deviceModel?.softwareVersion ?: ""),
    )

    /**
     * V4 reads through readDeviceInfoFromCharacter with variant 0. The other families go through
     * command with no v4 step, so their positions count from Torre.
     */
    fun fetchDeviceInfo(r: Result) {
        if (family == "V4") V4Delegate.getInstance()!!.readDeviceInfoFromCharacter(PPLefuBleExtensionCMDFetchDeviceInfoV4Closure(0, this, r))
        else command(r, bound(::PPLefuBleExtensionCMDFetchDeviceInfoTorreClosure, ::PPLefuBleExtensionCMDFetchDeviceInfoBorreClosure,
            ::PPLefuBleExtensionCMDFetchDeviceInfoDorreClosure, ::PPLefuBleExtensionCMDFetchDeviceInfoForreClosure), torre = { readDeviceInfo(it) })
    }

    /**
     * There are three listeners, for Torre, Borre and Dorre. Forre lands on position 3, past the
     * end of the list, and V4 has no position without a v4 step, so both answer false.
     */
    fun fetchBindingState(r: Result): Unit = command(r, listOf(::PPLefuBleExtensionCMDFetchBindingStateTorreClosure,
        ::PPLefuBleExtensionCMDFetchBindingStateBorreClosure, ::PPLefuBleExtensionCMDFetchBindingStateDorreClosure), torre = { getBindingState(it) })

    /**
     * There are five listeners, one per family, and V4 reads through its delegate with the same
     * getHeartRateState call.
     */
    fun fetchHeartRateSwitch(r: Result): Unit = command(r, listOf(::PPLefuBleExtensionCMDFetchHeartRateSwitchV4Closure,
        ::PPLefuBleExtensionCMDFetchHeartRateSwitchTorreClosure, ::PPLefuBleExtensionCMDFetchHeartRateSwitchBorreClosure,
        ::PPLefuBleExtensionCMDFetchHeartRateSwitchDorreClosure, ::PPLefuBleExtensionCMDFetchHeartRateSwitchForreClosure),
        { getHeartRateState(it) }) { getHeartRateState(it) }

    /** The switch states are 0 = open, 1 = closed, as the closures read them. */
    fun heartRateSwitchControl(open: Boolean, r: Result): Unit = (if (open) 0 else 1).let { state ->
        command(r, bound(::PPLefuBleExtensionCMDHeartRateSwitchControlV4Closure, ::PPLefuBleExtensionCMDHeartRateSwitchControlTorreClosure,
            ::PPLefuBleExtensionCMDHeartRateSwitchControlBorreClosure, ::PPLefuBleExtensionCMDHeartRateSwitchControlDorreClosure,
            ::PPLefuBleExtensionCMDHeartRateSwitchControlForreClosure), { controlHeartRate(state, it) }) { controlHeartRate(state, it) }
    }

    /**
     * There are four listeners, V4 through Dorre. Forre falls on position 4, outside the list, and
     * answers false.
     */
    fun fetchImpedanceSwitch(r: Result): Unit = command(r, listOf(::PPLefuBleExtensionCMDFetchImpedanceSwitchV4Closure,
        ::PPLefuBleExtensionCMDFetchImpedanceSwitchTorreClosure, ::PPLefuBleExtensionCMDFetchImpedanceSwitchBorreClosure,
        ::PPLefuBleExtensionCMDFetchImpedanceSwitchDorreClosure), { getImpendanceState(it) }) { getImpendanceState(it) }

    /**
     * Unlike fetchImpedanceSwitch, this command has a Forre listener, so all five families reach
     * the device call.
     */
    fun impedanceSwitchControl(open: Boolean, r: Result): Unit = (if (open) 0 else 1).let { state ->
        command(r, bound(::PPLefuBleExtensionCMDImpedanceSwitchControlV4Closure, ::PPLefuBleExtensionCMDImpedanceSwitchControlTorreClosure,
            ::PPLefuBleExtensionCMDImpedanceSwitchControlBorreClosure, ::PPLefuBleExtensionCMDImpedanceSwitchControlDorreClosure,
            ::PPLefuBleExtensionCMDImpedanceSwitchControlForreClosure), { controlImpendance(state, it) }) { controlImpendance(state, it) }
    }

    /**
     * Only Torre, Borre and Dorre have listeners; Forre and V4 answer false.
     */
    fun getScreenBrightness(r: Result): Unit = command(r, listOf(::PPLefuBleExtensionCMDGetScreenBrightnessTorreClosure,
        ::PPLefuBleExtensionCMDGetScreenBrightnessBorreClosure, ::PPLefuBleExtensionCMDGetScreenBrightnessDorreClosure),
        torre = { getScreenBrightness(it) })

    /**
     * There are four listeners, Torre to Forre, and no v4 step, so V4 answers false. light is
     * passed to the device as given.
     */
    fun setScreenBrightness(light: Int, r: Result): Unit = command(r, bound(::PPLefuBleExtensionCMDSetScreenBrightnessTorreClosure,
        ::PPLefuBleExtensionCMDSetScreenBrightnessBorreClosure, ::PPLefuBleExtensionCMDSetScreenBrightnessDorreClosure,
        ::PPLefuBleExtensionCMDSetScreenBrightnessForreClosure), torre = { setScreenBrightness(light, it) })

    /**
     * There are four listeners, Torre to Forre. V4 answers false because it has no position when
     * there is no v4 step.
     */
    fun fetchDeviceLanguage(r: Result): Unit = command(r, listOf(::PPLefuBleExtensionCMDFetchDeviceLanguageTorreClosure,
        ::PPLefuBleExtensionCMDFetchDeviceLanguageBorreClosure, ::PPLefuBleExtensionCMDFetchDeviceLanguageDorreClosure,
        ::PPLefuBleExtensionCMDFetchDeviceLanguageForreClosure), torre = { getLanguage(it) })

    /**
     * The same four families as fetchDeviceLanguage; language goes to setLanguage as given.
     */
    fun setDeviceLanguage(language: Int, r: Result): Unit = command(r, bound(::PPLefuBleExtensionCMDSetDeviceLanguageTorreClosure,
        ::PPLefuBleExtensionCMDSetDeviceLanguageBorreClosure, ::PPLefuBleExtensionCMDSetDeviceLanguageDorreClosure,
        ::PPLefuBleExtensionCMDSetDeviceLanguageForreClosure), torre = { setLanguage(language, it) })

    /**
     * Only V4 has a listener. With a v4 step V4 takes position 0, and every other family's
     * position is 1 or more, past the one-item list. Those families therefore answer false, and
     * the missing torre step is never reached.
     */
    fun scanWifiNetworks(r: Result): Unit = command(r, bound(::PPLefuBleExtensionCMDScanWifiNetworksV4Closure), { getWifiList(it) })

    /**
     * Binds this manager into listener constructors that take (manager, Result). command can then
     * treat them like the constructors that take only the Result.
     */
    private fun <L> bound(vararg closures: (PPLefuBleConnectManager, Result) -> L) = closures.map { c -> { r: Result -> c(this, r) } }

    /**
     * Hands the command's closures out one to a family, in the order V4 (when it has the command), Torre, Borre, Dorre, Forre;
     * a family left without one answers false.
     */
    private fun <L> command(r: Result, closures: List<(Result) -> L>, v4: (V4Delegate.(L) -> Unit)? = null, torre: (TorreDeviceManager.(L) -> Unit)? = null) {
        // V4 is in the position list only when a v4 step exists. Example: Dorre with a v4 step
        // gets index 3 in [V4, Torre, Borre, Dorre, Forre], and without one it gets index 2 in
        // [Torre, Borre, Dorre, Forre].
        val i = (if (v4 != null) FAMILIES else FAMILIES.drop(1)).indexOf(family)
        Logger.d("${TAG}command family = $family closure = $i")
        // This covers a null or unlisted family (index -1) and any family past the end of a short
        // list. For the calls in this class, it also keeps the !! below from meeting a missing
        // step.
        if (i !in closures.indices) return sendCommonState(false, r)
        // Builds the listener bound to r. From here on, the reply to r comes from that listener.
        val closure = closures[i](r)
        // torreManager is non-null here because family passed the index check and is not V4.
        if (family == "V4") v4!!(V4Delegate.getInstance()!!, closure) else torre!!(torreManager!!, closure)
    }

    companion object {
        /**
         * This order fixes each command's positions, and every closures list is written in it.
         * Reordering this list hands listeners to the wrong families.
         */
        val FAMILIES = listOf("V4", "Torre", "Borre", "Dorre", "Forre")
    }
}

/** A Torre scale without the Borre, Dorre or Forre extras: the base link and parser as they are. */
private object TorreScaleManager : TorreDeviceManager() {
    /**
     * link and parser refer to each other. parser is read only when initDeviceHelper runs, which
     * happens after both have been assigned.
     */
    private val link: DeviceConnection = object : DeviceConnection() {
        override fun initDeviceHelper() {
            protocalTorreDeviceHelper = parser
        }
    }
    /**
     * getDelegate reads link at call time, so declaring parser after link causes no problem.
     */
    private val parser = object : ProtocolParser() {
        override fun getDelegate(): DeviceConnection = link
    }

    /**
     * This block sits below both property declarations. Kotlin runs initializers and init blocks
     * from top to bottom, so moving it above parser would give link a null parser.
     */
    init {
        initDelegate()
    }

    /**
     * Points link at parser first, then makes link the manager's delegate.
     */
    override fun initDelegate() {
        link.initDeviceHelper()
        delegate = link
    }
}
