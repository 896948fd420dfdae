/*
 * Checks how device configuration reaches behaviour. DeviceAdvanceHelper reads support flags and
 * history days from an AdvancedConfig. PPScaleHelper.configDevices maps a setting id to a
 * DeviceConfigVo. LorreHelper sizes a food record's name image from the config found under the
 * device's deviceSettingId. The config helper wraps a block-built AdvancedConfig in a fresh
 * DeviceConfigVo. The registry is shared state, so it is cleared after every test.
 */
package com.dornenex.ppbase

import com.dornenex.ppbase.vo.DeviceAdvanceHelper
import com.dornenex.ppbase.vo.DeviceConfigVo
import com.norveto.ppscale.business.lorre.LorreHelper
import com.norveto.ppscale.vo.PPKorreFoodInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScaleConfigTest {

    /**
     * The block runs on a new AdvancedConfig, so only the fields a test sets differ from the
     * defaults.
     */
    private fun config(block: DeviceConfigVo.AdvancedConfig.() -> Unit) =
        DeviceConfigVo().apply { advancedConfig = DeviceConfigVo.AdvancedConfig().apply(block) }

    /**
     * Without this, an entry registered under id 12 would still be found by later tests.
     */
    @After
    fun clear() = PPScaleHelper.configDevices.clear()

    @Test
    fun advancedConfigFlagsAndHistoryDaysFallback() {
        // Flag value 2 reads as supported and 1 as not, while historicalDays is still returned as
        // 16 with history flagged off.
        val c = config { supportNickname = 2; supportHistory = 1; historicalDays = 16 }.advancedConfig
        assertTrue(DeviceAdvanceHelper.isSupportNickname(c))
        assertFalse(DeviceAdvanceHelper.isSupportHistory(c))
        assertEquals(16, DeviceAdvanceHelper.getHistoricalDays(c))
        assertFalse(DeviceAdvanceHelper.isSupportNickname(null))
        // A null config gives 7 days, and so does a config that sets supportHistory to 2 but no
        // historicalDays.
        assertEquals(7, DeviceAdvanceHelper.getHistoricalDays(null))
        assertEquals(7, DeviceAdvanceHelper.getHistoricalDays(config { supportHistory = 2 }.advancedConfig))
    }

    @Test
    fun configRegistryAndCalculationType() {
        val vo = config { }
        // Lookups go by the exact Int key: 12 finds the same object, and an unknown id or null
        // gives null.
        PPScaleHelper.configDevices[12] = vo
        assertSame(vo, PPScaleHelper.getConfigDevice(12))
        assertNull(PPScaleHelper.getConfigDevice(13))
        assertNull(PPScaleHelper.getConfigDevice(null))
        // Of the types checked, only the Alternate8 calculation type counts as 8; a null type does
        // not.
        assertTrue(PPScaleHelper.isCalcute8(PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeAlternate8.type))
        assertFalse(PPScaleHelper.isCalcute8(PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeAlternate.type))
        assertFalse(PPScaleHelper.isCalcute8(null))
    }

    @Test
    fun lorreFoodRecordTakesItsNameImageSizeFromTheConfig() {
        // deviceSettingId 12 ties this device to whatever config is later registered under 12.
        val device = PPDeviceModel("AA:BB:CC:DD:EE:FF", "Lorre").apply { deviceSettingId = 12 }
        val food = PPKorreFoodInfo(foodName = "Apple", foodNo = 0)
        // id 1 + remote id 20 + 29 values of 4 bytes + image index 1 + name image
        assertEquals(138 + 500, LorreHelper.getSyncFoodInfo(food, device).length / 2)
        // Registering typeLen 300 under id 12 shrinks the name image from the default 500 bytes to
        // 300, while the 138 fixed bytes stay; length / 2 turns hex characters into bytes.
        PPScaleHelper.configDevices[12] = config { typeLen = 300; typeCanvasWidth = 120; typeCanvasHeight = 20 }
        assertEquals(138 + 300, LorreHelper.getSyncFoodInfo(food, device).length / 2)
    }
}
