package com.syritia.morsera

import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.sin

/** Синусов тон [toneHz] през [AudioTrack]: секунда звук в статичен буфер, повтаряна в цикъл. */
class ToneSignaler(toneHz: Int) : Signaler {
    override var lastError: String? = null
    private var track: AudioTrack? = null

    init {
        guard {
            // One second holds a whole number of periods, so the loop has no seam.
            val pcm = ByteArray(2 * RATE)
            for (i in 0 until RATE) {
                val s = (sin(2 * PI * toneHz * i / RATE) * 16e3).toInt()
                pcm[2 * i] = s.toByte()
                pcm[2 * i + 1] = (s shr 8).toByte()
            }
            val format = AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
            track = AudioTrack.Builder().setAudioFormat(format)
                .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.size).build()
                // The byte[] write moves a static track to STATE_INITIALIZED.
                .apply { write(pcm, 0, pcm.size); setLoopPoints(0, RATE, -1) }
        }
    }

    override fun on(ms: Long) = guard { track?.play() }

    // Pause keeps the loop position, so the next play() resumes.
    override fun off() = guard { track?.pause() }

    /** Освобождава звука; след това on/off не правят нищо. */
    fun release() = guard { track?.release(); track = null }

    private fun guard(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            lastError = "Грешка със звука: ${e.message}"
        }
    }

    private companion object {
        const val RATE = 44_100
    }
}
