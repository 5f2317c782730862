/*
 * Turns each 16-bit PCM frame into a root-mean-square level that another thread can read through
 * getAmplitude, since the field is volatile.
 */
package processor

import kotlin.math.sqrt

/** Measures the loudness of the last raw audio frame (16-bit little-endian PCM) as its root mean square. */
class FrameProcessor {
    @Volatile
    private var amplitude = 0L

    fun processFrame(bytes: ByteArray) {
        val samples = bytes.size / 2
        // A frame shorter than two bytes keeps the previous level.
        if (samples == 0) return
        var sum = 0L
        for (i in 0 until samples) {
            // The low byte is masked to unsigned and the high byte keeps its sign, so bytes 0x00,
            // 0x80 give -32768.
            val sample = (bytes[2 * i].toInt() and 0xFF) or (bytes[2 * i + 1].toInt() shl 8)
            sum += sample.toLong() * sample
        }
        // The sum is divided as a Long before the square root, so the fraction of the mean is
        // dropped.
        amplitude = sqrt((sum / samples).toDouble()).toLong()
    }

    fun getAmplitude() = amplitude
}
