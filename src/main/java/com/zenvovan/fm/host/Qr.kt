/*
 * Renders text as a black-on-white QR code image, with a Compose ImageBitmap variant converted
 * from it.
 */
package com.zenvovan.fm.host

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage

/**
 * ZXing-based QR code rendering.
 */
object Qr {
    fun image(text: String, px: Int = 240): BufferedImage {
        // ZXing may exceed the requested px to fit the data, so the image takes its size from m;
        // MARGIN keeps a two-module quiet zone.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px, mapOf(EncodeHintType.MARGIN to 2))
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        return img
    }
    fun bitmap(text: String, px: Int = 240): ImageBitmap = image(text, px).toComposeImageBitmap()
}
