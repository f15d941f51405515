/*
 * Immutable snapshot of a run's progress and outcome; idle is the fixed starting value, not
 * running and not finished.
 */
package com.syritia.morsera

data class RunState(
    val running: Boolean,
    val repetition: Int,
    val totalRepetitions: Int?,
    val symbolIndex: Int,
    val elapsedMs: Long,
    val remainingMs: Long?,
    val deadlineMillis: Long?,
    val finished: Boolean,
    val error: String?,
) {
    companion object {
        val idle = RunState(false, 0, null, -1, 0, null, null, false, null)
    }
}
