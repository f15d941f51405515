package com.syritia.morsera

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** Вибрация през [Vibrator]. */
class VibrationSignaler(context: Context) : Signaler {
    override var lastError: String? = null
    private val vibrator: Vibrator? = context.getSystemService(Vibrator::class.java)

    /** true, ако устройството може да вибрира. */
    val available = vibrator?.hasVibrator() == true

    override fun on(ms: Long) = guard {
        vibrator?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    override fun off() = guard { vibrator?.cancel() }

    private fun guard(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            lastError = "Грешка с вибрацията: ${e.message}"
        }
    }
}
