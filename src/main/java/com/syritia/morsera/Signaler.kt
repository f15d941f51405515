package com.syritia.morsera

/** Един канал за сигнал (фенерче, тон, вибрация). Грешките се записват в [lastError], не се хвърлят. */
interface Signaler {
    val lastError: String?
    fun on(ms: Long)
    fun off()
}
