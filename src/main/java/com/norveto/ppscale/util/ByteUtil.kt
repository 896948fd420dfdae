package com.norveto.ppscale.util

/** Hex helpers for the frames. Hex output is upper case; lengths given to pad helpers are hex characters. */
object ByteUtil {

    @JvmStatic
    fun byteToString(bytes: ByteArray?): String =
        bytes?.joinToString("") { String.format("%02X", it) } ?: ""

    @JvmStatic
    fun hexToByte(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @JvmStatic
    fun stringToBytes(hex: String): ByteArray = hexToByte(hex)

    /** UTF-8 text to hex. */
    @JvmStatic
    fun stringToHexString(text: String?): String = byteToString(text?.toByteArray(Charsets.UTF_8))

    /** Hex to UTF-8 text; 00 bytes (the padding of fixed-length fields) are dropped. */
    @JvmStatic
    fun hexStringToString(hex: String?): String =
        String(hexToByte(hex ?: "").filter { it != 0.toByte() }.toByteArray(), Charsets.UTF_8)

    @JvmStatic
    fun hexToTen(hex: String): Int = hex.toLong(16).toInt()

    @JvmStatic
    fun hexToTenL(hex: String): Long = hex.toLong(16)

    /** Number to hex of even length ("05", "03E8"). */
    @JvmStatic
    fun decimal2Hex(value: Number): String {
        val hex = java.lang.Long.toHexString(value.toLong()).uppercase()
        return if (hex.length % 2 == 1) "0$hex" else hex
    }

    @JvmStatic
    fun autoLeftPadZero(hex: String, len: Int): String = hex.padStart(len, '0')

    @JvmStatic
    fun autoPadZero(hex: String, len: Int): String = hex.padEnd(len, '0')

    @JvmStatic
    fun longToHexAndSpecLen(value: Number, len: Int): String = autoLeftPadZero(decimal2Hex(value), len)

    /** Reverses the byte order: "0102A0" -> "A00201". */
    @JvmStatic
    fun hexToLittleEndianMode(hex: String): String = hex.chunked(2).reversed().joinToString("")

    /** Number to little-endian hex of len hex characters. */
    @JvmStatic
    fun hexToLittleEndianMode(value: Int, len: Int): String = hexToLittleEndianMode(longToHexAndSpecLen(value, len))

    /** Eight bits "10000001" to "81". */
    @JvmStatic
    fun binaryToHex(binary: String): String = String.format("%02X", binary.toInt(2))

    /** Bit string to hex, 8 bits a byte, the last byte filled with 0 bits. */
    @JvmStatic
    fun binaryToHexString(binary: String): String =
        binary.chunked(8).joinToString("") { binaryToHex(it.padEnd(8, '0')) }

    /** The bytes followed by their XOR. */
    @JvmStatic
    fun getXor(bytes: ByteArray): ByteArray {
        var xor = 0
        bytes.forEach { xor = xor xor it.toInt() }
        return bytes + xor.toByte()
    }

    /** Splits a hex frame into packets of at most mtu bytes. */
    @JvmStatic
    fun subAccordToMTU(hex: String?, mtu: Int): List<ByteArray> =
        hexToByte(hex ?: "").toList().chunked(mtu) { it.toByteArray() }
}
