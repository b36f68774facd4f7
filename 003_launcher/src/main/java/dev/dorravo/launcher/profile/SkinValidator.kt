/*
 * Checks skin bytes against a size limit, the PNG signature and the allowed dimensions read from
 * the header, returning a refusal reason or null.
 */
package dev.dorravo.launcher.profile

/** Минимальные требования к PNG-скину. */
object SkinValidator {
    private val PNG_SIGNATURE = byteArrayOf(
        0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    )
    private const val MAX_BYTES = 1024 * 1024

    /** null — ок, иначе человекочитаемая причина отказа. */
    fun validate(bytes: ByteArray): String? {
        if (bytes.size > MAX_BYTES) return "Файл больше 1 МБ."
        val size = readPngSize(bytes) ?: return "Это не PNG-файл."
        val (w, h) = size
        // Width must be a power of two from 64 to 1024, since w and (w - 1) clears the lowest set
        // bit: 128 passes, while 100 fails (100 and 99 = 96). Height must equal w or w / 2, e.g.
        // 128×64.
        val widthOk = w in 64..1024 && w and (w - 1) == 0
        val heightOk = h == w || h == w / 2
        if (!widthOk || !heightOk) {
            return "Скин должен быть 64×64 или 64×32 (HD: 128–1024 с теми же пропорциями), а у файла ${w}×$h."
        }
        return null
    }

    private data class Size(val width: Int, val height: Int)

    /** Размеры из IHDR — чтение заголовка PNG. */
    private fun readPngSize(bytes: ByteArray): Size? {
        /**
         * 24 bytes cover the signature plus the IHDR width at offset 16 and height at offset 20.
         */
        if (bytes.size < 24) return null
        if (!PNG_SIGNATURE.indices.all { bytes[it] == PNG_SIGNATURE[it] }) return null
        return Size(bytes.readBigEndianInt(16), bytes.readBigEndianInt(20))
    }

    private fun ByteArray.readBigEndianInt(offset: Int): Int =
        (this[offset].toInt() and 0xFF shl 24) or
            (this[offset + 1].toInt() and 0xFF shl 16) or
            (this[offset + 2].toInt() and 0xFF shl 8) or
            (this[offset + 3].toInt() and 0xFF)
}
