/*
 * resume starts one reader thread that owns the AudioRecord, reads 1024-byte frames and passes
 * copies of them to the callback. pause only clears the thread reference. The loop ends once it
 * sees it is no longer the current reader, and then stops and releases the recorder itself.
 */
package recorder

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/** Reads raw audio frames from the microphone on its own thread while resumed and hands them to the callback. */
class FrameSource(private val callback: FrameCallback) {
    @Volatile
    private var reader: Thread? = null

    /**
     * Callers must hold the record-audio permission; the lint check for it is suppressed here.
     */
    @SuppressLint("MissingPermission")
    fun resume() {
        // A second resume while a reader is running does nothing.
        if (reader != null) return
        // The recorder buffer is never smaller than one frame.
        val size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(FRAME_BYTES)
        reader = Thread {
            val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            if (record.state != AudioRecord.STATE_INITIALIZED) return@Thread record.release()
            record.startRecording()
            val frame = ByteArray(FRAME_BYTES)
            // An identity check: after pause, or after pause and then resume, the old thread sees
            // null or another thread and leaves, so at most one loop keeps reading.
            while (reader === Thread.currentThread()) {
                val read = record.read(frame, 0, frame.size)
                // The copy matches the bytes read, so the callback may keep it while the frame
                // buffer is reused.
                if (read > 0) callback.onFrame(frame.copyOf(read))
            }
            record.stop()
            record.release()
        }.apply { start() }
    }

    fun pause() {
        reader = null
    }

    private companion object {
        const val SAMPLE_RATE = 16000
        const val FRAME_BYTES = 1024
    }
}
