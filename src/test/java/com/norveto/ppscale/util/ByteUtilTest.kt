/*
 * Checks ByteUtil's hex, byte and text conversions against fixed values. Each test calls the
 * static helpers directly and shares no state, so the tests can run in any order. The cases follow
 * how frames are built: numbers become even-length hex, are padded or byte-reversed to a fixed
 * width, get an XOR checksum byte appended and are cut into MTU-sized packets.
 */
package com.norveto.ppscale.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ByteUtilTest {

    @Test
    fun hexAndTextConversions() {
        // Signed bytes print as unsigned two-digit upper-case hex, so -1 gives FF and -128 gives
        // 80.
        assertEquals("00FF7F80", ByteUtil.byteToString(byteArrayOf(0, -1, 127, -128)))
        assertArrayEquals(byteArrayOf(0, -1, 127, -128), ByteUtil.hexToByte("00FF7F80"))
        assertEquals(255, ByteUtil.hexToTen("FF"))
        // The Long variant reads FFFFFFFF as 4294967295 instead of overflowing an Int.
        assertEquals(0xFFFFFFFFL, ByteUtil.hexToTenL("FFFFFFFF"))
        // ids go out UTF-8, padded with 00 to a fixed length, and come back without the padding
        val hex = ByteUtil.stringToHexString("ab中")
        assertEquals("6162E4B8AD", hex)
        // Padding to 128 hex characters adds trailing 00 bytes, and decoding drops them again.
        assertEquals("ab中", ByteUtil.hexStringToString(ByteUtil.autoPadZero(hex, 128)))
    }

    @Test
    fun numbersToHex() {
        assertEquals("05", ByteUtil.decimal2Hex(5))
        assertEquals("03E8", ByteUtil.decimal2Hex(1000))
        // Hex is left-padded to an even length: 0x100000000 has nine digits, so one 0 is added.
        assertEquals("0100000000", ByteUtil.decimal2Hex(0x100000000L))
        assertEquals("03E8", ByteUtil.longToHexAndSpecLen(1000L, 4))
        assertEquals("000005", ByteUtil.autoLeftPadZero("05", 6))
        assertEquals("050000", ByteUtil.autoPadZero("05", 6))
        assertEquals("0B", ByteUtil.binaryToHex("00001011"))
        // Ten bits are right-padded to 16, and 1000000111000000 reads as 81C0.
        assertEquals("81C0", ByteUtil.binaryToHexString("1000000111"))
    }

    @Test
    fun littleEndianMatchesTheLengthsStartCommandsAnnounce() {
        // Whole bytes are reversed, not single digits: 01 02 A0 becomes A0 02 01.
        assertEquals("A00201", ByteUtil.hexToLittleEndianMode("0102A0"))
        // 300 = 0x012C, two bytes, low byte first (heights, weights)
        assertEquals("2C01", ByteUtil.hexToLittleEndianMode(300, 4))
        // Dorre announces a 174-byte N-day record as 0A0301 AE00
        val len = ByteUtil.hexToLittleEndianMode(ByteUtil.autoLeftPadZero(ByteUtil.decimal2Hex(174), 4))
        assertEquals("0A0301AE00", "0A0301$len")
    }

    @Test
    fun xorChecksumOfV4Frames() {
        // the frames V4Delegate writes literally
        val impedance = ByteUtil.getXor(ByteUtil.stringToBytes("FDA00000000000000000"))
        assertEquals("FDA000000000000000005D", ByteUtil.byteToString(impedance))
        val heartRate = ByteUtil.getXor(ByteUtil.stringToBytes("FD410000000000000000"))
        assertEquals("FD410000000000000000BC", ByteUtil.byteToString(heartRate))
    }

    @Test
    fun framesAreCutIntoMtuPackets() {
        val hex = (0 until 45).joinToString("") { String.format("%02X", it) }
        val packets = ByteUtil.subAccordToMTU(hex, 20)
        // Forty-five bytes at 20 per packet give two full packets and a 5-byte remainder.
        assertEquals(listOf(20, 20, 5), packets.map { it.size })
        assertEquals(hex, packets.joinToString("") { ByteUtil.byteToString(it) })
        assertEquals(0, ByteUtil.subAccordToMTU(null, 20).size)
    }
}
