package com.syritia.morsera

import android.os.SystemClock
import kotlinx.coroutines.delay

/**
 * Ядрото на възпроизвеждането на Морзов код върху един или няколко канала.
 */
object MorseRunner {

    /**
     * Изпълнява [steps] върху [channels] според [config], като докладва текущото
     * състояние чрез [onState]. Завършва със [RunState.finished]=true, или се прекратява
     * с изключение (след извикване на [Signaler.off] на всички канали и докладване
     * на крайно състояние).
     *
     * Синхронизация (timing): всяка стъпка изчаква първо до абсолютен срок от началото
     * на повторението (`targetElapsed = repStart + prefixMs`), а не фиксирано [delay]
     * между стъпки. Така закъсненията не се натрупват от стъпка на стъпка.
     *
     * [elapsedNow]/[wallNow]/[sleep] се подават отвън. [sleep] приема милисекунди.
     */
    suspend fun run(
        config: RunConfig,
        steps: List<MorseCode.Step>,
        channels: List<Signaler>,
        onState: (RunState) -> Unit,
        elapsedNow: () -> Long = { SystemClock.elapsedRealtime() },
        wallNow: () -> Long = { System.currentTimeMillis() },
        sleep: suspend (Long) -> Unit = { if (it > 0) delay(it) }
    ) {
        // Empty input reports done with an error and touches no channel.
        if (steps.isEmpty() || channels.isEmpty()) {
            onState(RunState.idle.copy(finished = true, error = "Нищо за изпълнение."))
            return
        }
        val startElapsed = elapsedNow()
        var repetition = 0

        val totalRepetitions = when (val r = config.repeat) {
            is RepeatMode.Count -> r.times
            else -> null
        }
        // The Duration deadline uses wall time at start. Five minutes gives now + 300000.
        val deadlineMillis = when (val r = config.repeat) {
            is RepeatMode.Duration -> wallNow() + r.minutes * 60_000L
            is RepeatMode.Until -> r.epochMillis
            else -> null
        }

        try {
            outer@ while (true) {
                if (isDeadlineExpired(deadlineMillis, wallNow())) break
                // Count(0) runs no repetition and finishes directly with finished=true.
                if (totalRepetitions != null && repetition >= totalRepetitions) break
                repetition++

                val repStart = elapsedNow()
                var prefix = 0L
                for (step in steps) {
                    // The deadline is checked before every step, so Duration and Until can stop in
                    // the middle of a repetition.
                    if (isDeadlineExpired(deadlineMillis, wallNow())) break@outer
                    // Задаваме абсолютен срок — така закъснението на on/off се коригира
                    // в следващата стъпка и не се акумулира.
                    val targetElapsed = targetElapsed(repStart, prefix)
                    // The wait is measured against an absolute target. If the previous step
                    // overran, the wait is zero or negative and no sleep happens. For example,
                    // with repStart=1000 and prefix=300 the target is 1300; at now=1320 the step
                    // starts at once.
                    val wait = targetElapsed - elapsedNow()
                    if (wait > 0) sleep(wait)
                    // Prefix is advanced before switching, so the next step's target already
                    // includes this step's duration. Off steps last only until that next target.
                    prefix += step.ms
                    if (step.on) {
                        channels.forEach { it.on(step.ms) }
                    } else {
                        channels.forEach { it.off() }
                    }
                    onState(
                        RunState(
                            running = true,
                            repetition = repetition,
                            totalRepetitions = totalRepetitions,
                            symbolIndex = step.symbolIndex,
                            elapsedMs = elapsedNow() - startElapsed,
                            remainingMs = computeRemainingMs(deadlineMillis, wallNow()),
                            deadlineMillis = deadlineMillis,
                            finished = false,
                            error = channels.firstNotNullOfOrNull { it.lastError }
                        )
                    )
                }
                // The last step also lasts until its end target, so a trailing signal plays in full.
                val endWait = targetElapsed(repStart, prefix) - elapsedNow()
                if (endWait > 0) sleep(endWait)

                // Channels are switched off before the gap so a trailing on step does not stay
                // active. The gap is capped by the remaining time, so a gapMs of 2000 with 500 ms
                // left sleeps only 500.
                if (hasNextRepetition(repetition, totalRepetitions, deadlineMillis, wallNow())) {
                    channels.forEach { it.off() }
                    val remaining = computeRemainingMs(deadlineMillis, wallNow())
                    val gap = if (remaining != null) minOf(config.gapMs, remaining) else config.gapMs
                    if (gap > 0) sleep(gap)
                }
            }
        } catch (t: Throwable) {
            // Each off() is wrapped so that one failing channel neither skips the others nor
            // replaces the original exception, which is rethrown below.
            channels.forEach { runCatching { it.off() } }
            onState(
                RunState(
                    running = false,
                    repetition = repetition,
                    totalRepetitions = totalRepetitions,
                    symbolIndex = -1,
                    elapsedMs = elapsedNow() - startElapsed,
                    remainingMs = 0L,
                    deadlineMillis = deadlineMillis,
                    finished = true,
                    error = null
                )
            )
            throw t
        }
        channels.forEach { runCatching { it.off() } }
        onState(
            RunState(
                running = false,
                repetition = repetition,
                totalRepetitions = totalRepetitions,
                symbolIndex = -1,
                elapsedMs = elapsedNow() - startElapsed,
                remainingMs = 0L,
                deadlineMillis = deadlineMillis,
                finished = true,
                error = null
            )
        )
    }

    /** Абсолютният срок на стъпка, отчетен от началото на повторението. */
    internal fun targetElapsed(repetitionStartElapsed: Long, cumulativeMs: Long): Long =
        repetitionStartElapsed + cumulativeMs

    /** Остатък до срока, не по-малък от 0; null = без лимит. */
    internal fun computeRemainingMs(deadlineMillis: Long?, nowMillis: Long): Long? =
        deadlineMillis?.let { (it - nowMillis).coerceAtLeast(0L) }

    internal fun isDeadlineExpired(deadlineMillis: Long?, nowMillis: Long): Boolean =
        deadlineMillis != null && nowMillis >= deadlineMillis

    internal fun hasNextRepetition(
        repetition: Int,
        totalRepetitions: Int?,
        deadlineMillis: Long?,
        nowMillis: Long
    ): Boolean = when {
        totalRepetitions != null -> repetition < totalRepetitions
        deadlineMillis != null -> nowMillis < deadlineMillis
        else -> true
    }
}
