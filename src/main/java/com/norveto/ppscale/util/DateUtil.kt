package com.norveto.ppscale.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Dates as the history listeners get them: "yyyy-MM-dd HH:mm:ss", local time. */
object DateUtil {
    private const val PATTERN = "yyyy-MM-dd HH:mm:ss"

    @JvmStatic
    fun formatDatetime(date: Date): String = SimpleDateFormat(PATTERN, Locale.US).format(date)

    /** Milliseconds of a formatDatetime string; 0 when it does not parse (the callers drop such records). */
    @JvmStatic
    fun stringToLong(dateTime: String?): Long = try {
        SimpleDateFormat(PATTERN, Locale.US).parse(dateTime ?: "")?.time ?: 0L
    } catch (e: ParseException) {
        0L
    }

    /** Each hex byte as 8 bits, most significant first: "A1" -> "10100001". */
    @JvmStatic
    fun getBinaryStrByHexStr(hex: String): String =
        hex.chunked(2).joinToString("") { Integer.toBinaryString(it.toInt(16)).padStart(8, '0') }

    /** V4 time sync: F1 + year (2 bytes, big-endian) + month, day, hour, minute, second (1 byte each), local time. */
    @JvmStatic
    fun getCmdSyncTimeCMD(timestamp: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = timestamp }
        return String.format(
            Locale.US, "F1%04X%02X%02X%02X%02X%02X", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
            c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)
        )
    }
}
