/*
 * Checks DateUtil's clock parsing, its hex-to-bit strings and its time-sync frame. It also checks
 * UnitUtil's two unit code tables and UserUtil's sex codes. Each test calls the helpers directly
 * with no shared state.
 */
package com.norveto.ppscale.util

import com.dornenex.ppbase.util.UserUtil
import com.dornenex.ppbase.vo.PPUnitType
import com.dornenex.ppbase.vo.PPUserGender
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Date

class DateUnitUtilTest {

    @Test
    fun historyClockRoundTripsAndBadClocksReadAsZero() {
        val ms = DateUtil.stringToLong("2024-03-05 07:08:09")
        assertEquals("2024-03-05 07:08:09", DateUtil.formatDatetime(Date(ms)))
        // Only the yyyy-MM-dd HH:mm:ss pattern parses. A slash-separated date or null returns 0
        // instead of throwing.
        assertEquals(0L, DateUtil.stringToLong("2024/03/05"))
        assertEquals(0L, DateUtil.stringToLong(null))
    }

    @Test
    fun bitsAndTimeFrame() {
        // Morre reads flags by position, most significant bit first
        assertEquals("1010000100001111", DateUtil.getBinaryStrByHexStr("A10F"))
        // Each hex digit becomes four bits with its leading zeros kept, so 01 yields eight bits.
        assertEquals("00000001", DateUtil.getBinaryStrByHexStr("01"))
        val ms = DateUtil.stringToLong("2024-03-05 07:08:09")
        // After the F1 prefix, the year takes two bytes, high first (07E8). Month, day, hour,
        // minute and second follow at one byte each.
        assertEquals("F107E80305070809", DateUtil.getCmdSyncTimeCMD(ms))
    }

    @Test
    fun unitCodesBothWays() {
        val torre = listOf(PPUnitType.Unit_KG, PPUnitType.Unit_LB, PPUnitType.Unit_ST, PPUnitType.Unit_JIN)
        // A unit's code is its index in this list, and the mapping is checked in both directions.
        torre.forEachIndexed { code, unit ->
            assertEquals(code, UnitUtil.unitTorre2Int(unit))
            assertEquals(unit, UnitUtil.unitTorre2PPUnit(code))
        }
        val korre = listOf(PPUnitType.PPUnitG, PPUnitType.PPUnitMLWater, PPUnitType.PPUnitLBOZ, PPUnitType.PPUnitOZ)
        korre.forEachIndexed { code, unit ->
            assertEquals(code, UnitUtil.ppKorreUnitToInt(unit))
            assertEquals(unit, UnitUtil.unitKorre2PPUnit(code.toByte()))
        }
        // Codes outside a table fall back to that table's first unit. A unit missing from the
        // Torre table maps to 0.
        assertEquals(PPUnitType.Unit_KG, UnitUtil.unitTorre2PPUnit(9))
        assertEquals(PPUnitType.PPUnitG, UnitUtil.unitKorre2PPUnit(9))
        assertEquals(0, UnitUtil.unitTorre2Int(PPUnitType.PPUnitG))
    }

    @Test
    fun sexCodes() {
        assertEquals(0, UserUtil.getEnumSex(PPUserGender.PPUserGenderFemale))
        assertEquals(1, UserUtil.getEnumSex(PPUserGender.PPUserGenderMale))
        assertEquals(PPUserGender.PPUserGenderFemale, UserUtil.getEnumSexType(0))
        assertEquals(PPUserGender.PPUserGenderMale, UserUtil.getEnumSexType(1))
    }
}
