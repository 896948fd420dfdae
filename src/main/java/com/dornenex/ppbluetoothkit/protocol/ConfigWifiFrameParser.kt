/*
 * Routes hex-string frames from the scale during Wi-Fi setup and related exchanges.
 * parseConfigWifiFrame picks a branch by the leading hex prefix and keeps multi-frame state in the
 * parser's fields. It posts a task object to the main looper for each finished result, so listener
 * work runs on the main thread. A domain reply starting F501 may arrive split across frames; its
 * pieces are joined in wifiDomainHex until checkWifiDomainComplete sees the expected length. SSID
 * and password replies are indexed chunks gathered in ssidBuffer and passwordBuffer, and frames no
 * branch claims go to ProtocolDispatcher.
 */
package com.dornenex.ppbluetoothkit.protocol

import android.os.Handler
import android.os.Looper
import com.dornenex.ppbase.PPDeviceModel
import com.dornenex.ppbase.util.Logger
import com.norveto.ppscale.business.ble.configWifi.PPConfigWifiAppleStateMenu
import com.norveto.ppscale.business.ble.configWifi.PPConfigWifiInfoInterface
import com.norveto.ppscale.business.ble.listener.PPDeviceSetInfoInterface
import com.norveto.ppscale.business.ota.OnOTAStateListener
import com.norveto.ppscale.util.ByteUtil

class ConfigWifiFrameParser {

    /**
     * Hex text of the split domain reply gathered so far; it is set from the F501 frame, extended
     * by continuation frames and cleared once complete.
     */
    var wifiDomainHex: String = ""

    var otaListener: OnOTAStateListener? = null
    var configWifiListener: PPConfigWifiInfoInterface? = null
    var deviceSetInfoListener: PPDeviceSetInfoInterface? = null
    /**
     * Every completion task is posted here, so listener callbacks run on the main thread whatever
     * thread delivers the frame.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    var configStep = -1 //配网流程 0代表设置服务器域名 1代表设置路由器信息
    var ssidBuffer: String = ""
    var passwordBuffer: String = ""

    /**
     * Expected total hex length of the domain reply, header included, computed from the F501
     * frame.
     */
    var wifiDomainHexLength: Int = 0
    /**
     * Time the F501 frame arrived; continuation frames do not refresh it, so they count only
     * within 1000 ms of that first frame. -1 means no domain reply has started.
     */
    var lastFrameTime: Long = -1
    //处理配网逻辑
    fun parseConfigWifiFrame(frame: ByteArray?, deviceModel: PPDeviceModel?) {
        // Without a device model nothing is parsed, not even the fallback dispatch.
        deviceModel ?: return

        val frameHex = ByteUtil.byteToString(frame)

        // The continuation test comes before the prefix tests. While a domain reply is open, a
        // piece whose text happens to begin with 06, 0A or F5 is still appended rather than parsed
        // on its own; only a cf or ce head, in either case, breaks out.
        val deviceFrameHead = frameHex.substring(0, 2)
        if (!deviceFrameHead.equals("cf", true) && !deviceFrameHead.equals("ce", true) && lastFrameTime > 0 && (System.currentTimeMillis() - lastFrameTime) < 1000 && configStep == 0) {
            wifiDomainHex += frameHex
            Logger.d("protocoConfigWifiFilter reciveData:$frameHex wifiDomainHex:$wifiDomainHex")
            checkWifiDomainComplete()
        } else if (frameHex.startsWith("06")) {
            val domain = frameHex.substring(2)
            val domainName = ByteUtil.hexStringToString(domain)
            mainHandler.post(FrameType06Task(this, domainName, deviceModel))
        } else if (frameHex.startsWith("0A")) {
            // Layout used here: index byte at hex 2-4, count byte at 4-6, and chunk text from hex
            // 8 up to but not including the final byte.
            val ssidH = frameHex.substring(8, frameHex.length - 2)
            val readSuccessNumH = frameHex.substring(2, 4)
            val totalCountH = frameHex.substring(4, 6)
            // The count byte is one less than the index that ends the sequence. A count byte of 02
            // gives totalCount 3, so the task is posted when the chunk with index 3 arrives.
            val totalCount = ByteUtil.hexToTen(totalCountH) + 1
            val readSuccessNum = ByteUtil.hexToTen(readSuccessNumH)

            // Index 1 starts a new SSID and drops any text left from an earlier read.
            if (readSuccessNum == 1) {
                ssidBuffer = ""
            }
            if (ssidH.isNotEmpty()) {
                val ssid = ByteUtil.hexStringToString(ssidH)
                ssidBuffer += ssid
            }
            // Completion needs a listener; without one the chunks are still collected but nothing
            // is posted.
            if (readSuccessNum == totalCount && configWifiListener != null) {
                mainHandler.post(SsidCompleteTask(this, deviceModel))
            }
        } else if (frameHex.startsWith("0B")) {
            // Same header layout, count rule and reset on index 1 as the SSID branch.
            val passwordH = frameHex.substring(8, frameHex.length - 2)
            val readSuccessNumH = frameHex.substring(2, 4)
            val totalCountH = frameHex.substring(4, 6)
            var totalCount = ByteUtil.hexToTen(totalCountH) + 1
            val readSuccessNum = ByteUtil.hexToTen(readSuccessNumH)
            if (readSuccessNum == 1) {
                passwordBuffer = ""
            }
            val password = ByteUtil.hexStringToString(passwordH)
            passwordBuffer += password

            if (readSuccessNum == totalCount && configWifiListener != null) {
                mainHandler.post(PasswordCompleteTask(this, deviceModel))
            }
        } else if (frameHex.startsWith("0C")) {
            // The status value is the last byte of the frame.
            val codeH = frameHex.substring(frameHex.length - 2)
            var code = ByteUtil.hexToTen(codeH)
            configWifiListener?.let {
                // Values of 10 and above are folded down by 10, so 13 maps to 3 and reports
                // CONFIG_STATE_REGIST_FAIL just like 3. Values 0 and 2, and any other unmatched
                // value, fall to CONFIG_STATE_OTHER_FAIL.
                if (code >= 10) {
                    code -= 10;
                }
                when (code) {
                    1 -> {
                        it.monitorConfigFail(PPConfigWifiAppleStateMenu.CONFIG_STATE_LOW_BATTERY_LEVEL)
                    }

                    3 -> {
                        it.monitorConfigFail(PPConfigWifiAppleStateMenu.CONFIG_STATE_REGIST_FAIL)
                    }

                    4 -> {
                        it.monitorConfigFail(PPConfigWifiAppleStateMenu.CONFIG_STATE_GET_CONFIG_FAIL)
                    }

                    5 -> {
                        it.monitorConfigFail(PPConfigWifiAppleStateMenu.CONFIG_STATE_ROUTER_FAIL)

                    }

                    6 -> {
                        it.monitorConfigFail(PPConfigWifiAppleStateMenu.CONFIG_STATE_PASSWORD_ERR)
                    }

                    else -> {
                        it.monitorConfigFail(PPConfigWifiAppleStateMenu.CONFIG_STATE_OTHER_FAIL)
                    }
                }
            }

        } else if (frameHex.startsWith("F501")) {
            // A frame longer than three bytes carries the start of the domain reply; a frame of
            // three bytes or fewer is posted as F501Task instead.
            if (frameHex.length > 6) {
                val lengthHex = frameHex.substring(4, 6)
                // The length byte counts domain bytes. Doubling it gives hex characters, and 8
                // adds the four header bytes, so a length byte 0A (10) expects 28 hex characters
                // in total.
                wifiDomainHexLength = (ByteUtil.hexToTen(lengthHex) * 2) + 8
                wifiDomainHex = frameHex
                lastFrameTime = System.currentTimeMillis()
                // Step 0 enables the continuation branch at the top of parseConfigWifiFrame.
                configStep = 0
                Logger.d("protocoConfigWifiFilter wifiDomainHex:$wifiDomainHex wifiDomainHexLen:$wifiDomainHexLength")
                // Checked at once because a short domain can fit in this first frame.
                checkWifiDomainComplete()
            } else {
                mainHandler.post(F501Task(this, deviceModel))
            }
        } else if (frameHex.startsWith("F700")) {
            mainHandler.post(F700Task(this))
        } else if (frameHex.startsWith("F800")) {
            mainHandler.post(F800Task(this))
        } else if (frameHex.startsWith("F900") || frameHex.startsWith("F901")) {
            mainHandler.post(F900Task(this))
        } else if (frameHex.startsWith("EF00")) {
            mainHandler.post(EF00Task(this))
        } else if (frameHex.startsWith("EF01")) {
            mainHandler.post(EF01Task(this))
        } else if (frameHex.startsWith("EF02")) {
            mainHandler.post(EF02Task(this))
        } else if (frameHex.startsWith("EF03")) {
            mainHandler.post(EF03Task(this))
        } else {
            // Anything unclaimed goes to the shared dispatcher, whose instance must already exist
            // or the !! throws.
            ProtocolDispatcher.instance.get()!!.dispatch(frameHex, deviceModel)
        }
    }

    private fun checkWifiDomainComplete() {
        // Only an exact length match completes. Moving the step to 1 stops later frames from being
        // appended.
        if (wifiDomainHex.length == wifiDomainHexLength) {
//               [ 2-4 表示帧种类] + [4-6: 表示长度] + [8-结束] 表示域名
            configStep = 1
            val domain = wifiDomainHex.substring(8)
            val domainName = ByteUtil.hexStringToString(domain)
            // Cleared before posting, so a later F501 reply starts from empty.
            wifiDomainHex = ""
            mainHandler.post(WifiDomainCompleteTask(this, domainName))
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: ConfigWifiFrameParser? = null
    }
}
