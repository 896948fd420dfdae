package com.norveto.ppscale.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** Lorre shows food names as a 1-bit image the app draws. */
object ImageUtilLorre {

    /**
     * Draws text on a transparent width x height canvas, from x = offsetX, centred vertically.
     * Returns one character a pixel, rows top to bottom: '1' where ink covers the pixel, else '0'.
     */
    @JvmStatic
    fun bitmapToBinary(text: String?, width: Int, height: Int, offsetX: Int): String {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = height.toFloat()
        }
        val baseline = (height - paint.fontMetrics.ascent - paint.fontMetrics.descent) / 2
        Canvas(bitmap).drawText(text ?: "", offsetX.toFloat(), baseline, paint)
        val bits = StringBuilder(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                bits.append(if (Color.alpha(bitmap.getPixel(x, y)) > 127) '1' else '0')
            }
        }
        return bits.toString()
    }
}
