/*
 * Checks the rules that need no Android: Morse encoding and spelling, the timing schedule and its
 * unit clamp, RunConfig JSON round trips and validation, the Settings to RunConfig mapping, and
 * the byte and duration formatters. The MorseRunner tests replace time with a fake clock.
 * elapsedNow and wallNow both return the field now, and sleep records each wait and advances now
 * by it, so a run finishes at once and its waits can be asserted. Channels are Recorder instances,
 * which log their on and off calls and can be told to throw.
 */
package com.syritia.morsera

import com.syritia.morsera.MorseCode.Step
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Правилата, на които стоят задачите: кодиране, конфигурация, формат и изпълнение. */
class RulesTest {

    /**
     * Encodes, then renders as dots and dashes: letters are separated by a space and words by " /
     * ".
     */
    private fun spell(text: String) = MorseCode.spell(MorseCode.encode(text))

    @Test
    fun encodesLatinCyrillicPunctuationAndSkipsTheRest() {
        assertEquals("... --- ...", spell("SoS"))
        assertEquals("...- .-.-", spell("Жя"))
        // Accented letters spell as their base letter: ѝ as .. and é as . here.
        assertEquals(".. / .", spell("ѝ é"))
        assertEquals("..--.. -.-.-- .--.-.", spell("?!@"))
        // # and % are counted as skipped, and # does not split a word. The runs of spaces produce
        // no empty words, so a and b, at source indices 1 and 3, form the only word.
        val encoded = MorseCode.encode(" a#b  % ")
        assertEquals(2, encoded.skipped)
        assertEquals(listOf(1, 3), encoded.words.single().map { it.sourceIndex })
    }

    @Test
    fun schedulesOneThreeOneThreeSevenUnitsWithinTheClamp() {
        // With a 100 ms unit, "a" is on 100, off 100, on 300, then a 300 letter gap, "t" on 300, a
        // 700 word gap and "e" on 100. The third field is the letter's source index: 0, 1, 3.
        val steps = MorseCode.schedule(MorseCode.encode("at e"), 100)
        assertEquals(
            listOf(
                Step(true, 100, 0), Step(false, 100, 0), Step(true, 300, 0), Step(false, 300, 0),
                Step(true, 300, 1), Step(false, 700, 1), Step(true, 100, 3),
            ),
            steps,
        )
        // 100+100+300+300+300+700+100 = 1900.
        assertEquals(1900L, MorseCode.durationMs(steps))
        // A lone "e" lasts exactly one unit, so the clamp shows: a unit of 10 becomes 40, and 5000
        // becomes 1000.
        assertEquals(40L, MorseCode.durationMs(MorseCode.schedule(MorseCode.encode("e"), 10)))
        assertEquals(1000L, MorseCode.durationMs(MorseCode.schedule(MorseCode.encode("e"), 5000)))
    }

    /**
     * Base config for the tests below; they rely on its 3000 ms gap and swap only the repeat mode,
     * channels or text.
     */
    private val config = RunConfig("sos", true, true, false, 120, 700, 3000, RepeatMode.Forever)

    @Test
    fun runConfigSurvivesJsonForEveryRepeatKind() {
        // Every RepeatMode variant has to come back equal from toJson and fromJson.
        for (mode in listOf(RepeatMode.Count(3), RepeatMode.Forever, RepeatMode.Duration(5), RepeatMode.Until(1_800_000_000_000))) {
            val c = config.copy(repeat = mode)
            assertEquals(c, RunConfig.fromJson(c.toJson()))
        }
    }

    @Test
    fun validationReportsTheFirstFailingRule() {
        // Each case fails one more check than the next: no encodable text, then no channel, then a
        // past Until. Until(now) counts as past, while Until(now + 1) passes.
        val now = 1_000_000L
        val past = RepeatMode.Until(now)
        val none = config.copy(torch = false, tone = false, repeat = past)
        assertEquals("Няма кодируеми знаци в текста.", none.copy(text = "#%").validationError(now))
        assertEquals("Избери поне един канал.", none.validationError(now))
        assertEquals("Часът трябва да е в бъдещето.", config.copy(repeat = past).validationError(now))
        assertNull(config.copy(repeat = RepeatMode.Until(now + 1)).validationError(now))
    }

    @Test
    fun settingsMapEachRepeatKind() {
        // gapSeconds 7 becomes 7000 ms. The default repeat kind maps to Count, and a count of 0
        // maps to Forever.
        val s = Settings(gapSeconds = 7, repeatCount = 4, repeatMinutes = 9, repeatUntilEpochMillis = 42)
        assertEquals(7000L, s.toRunConfig().gapMs)
        assertEquals(RepeatMode.Count(4), s.toRunConfig().repeat)
        assertEquals(RepeatMode.Forever, s.copy(repeatCount = 0).toRunConfig().repeat)
        assertEquals(RepeatMode.Duration(9), s.copy(repeatKind = Settings.RepeatKind.DURATION).toRunConfig().repeat)
        assertEquals(RepeatMode.Until(42), s.copy(repeatKind = Settings.RepeatKind.UNTIL).toRunConfig().repeat)
    }

    @Test
    fun formatsBytesAndDurations() {
        // Units switch at 1024 and are shown with one decimal. Durations are truncated to whole
        // seconds, so 3 725 999 ms is 1:02:05. Hours are dropped when they are zero, and negatives
        // show as 0:00.
        assertEquals("1023 B", formatBytes(1023))
        assertEquals("1.5 KB", formatBytes(1536))
        assertEquals("1.0 MB", formatBytes(1024L * 1024))
        assertEquals("1.0 GB", formatBytes(1024L * 1024 * 1024))
        assertEquals("1:02:05", formatDuration(3_725_999))
        assertEquals("0:59", formatDuration(59_999))
        assertEquals("0:00", formatDuration(-5))
    }

    /** Канал, който записва какво е правил; [fail] кара on() да хвърли. */
    private class Recorder(val fail: Boolean = false) : Signaler {
        val log = mutableListOf<String>()
        /**
         * Recorder never reports an error.
         */
        override val lastError: String? = null
        /**
         * When fail is set, on throws before logging, so a broken channel logs only its off.
         */
        override fun on(ms: Long) { if (fail) throw IllegalStateException("повреда"); log += "on$ms" }
        override fun off() { log += "off" }
    }

    private var now = 0L
    private val sleeps = mutableListOf<Long>()
    private val states = mutableListOf<RunState>()

    /**
     * Runs MorseRunner on the fake clock and appends every published state to states.
     */
    private fun play(mode: RepeatMode, steps: List<Step>, vararg channels: Signaler) = runBlocking {
        MorseRunner.run(config.copy(repeat = mode), steps, channels.toList(), { states += it },
            elapsedNow = { now }, wallNow = { now }, sleep = { sleeps += it; now += it })
    }

    @Test
    fun countZeroPlaysNothing() {
        val r = Recorder()
        // Count 0 plays no step, yet it still switches the channel off once and publishes a single
        // finished state with repetition 0.
        play(RepeatMode.Count(0), listOf(Step(true, 100, 0)), r)
        assertEquals(listOf("off"), r.log)
        assertEquals(listOf(true), states.map { it.finished })
        assertEquals(0, states.last().repetition)
    }

    @Test
    fun durationAndUntilStopAtTheDeadlineWithinARepetition() {
        // Four 40 s steps alternating on and off, with symbol indices 0 to 3. Duration counts
        // minutes, so Duration(1) from 0 and Until(60_000) set the same 60 000 ms deadline.
        val steps = (0..3).map { Step(it % 2 == 0, 40_000, it) }
        for (mode in listOf(RepeatMode.Duration(1), RepeatMode.Until(60_000))) {
            now = 0; states.clear()
            play(mode, steps, Recorder())
            // The check before the fourth step sees the deadline passed.
            assertEquals(listOf(0, 1, 2), states.filter { it.running }.map { it.symbolIndex })
            // Both modes end in this identical final state.
            assertEquals(RunState(false, 1, null, -1, 80_000, 0, 60_000, true, null), states.last())
        }
    }

    @Test
    fun lastSignalLastsItsLengthAndTheGapIsCappedByTheRemainingTime() {
        // The 10000 ms signal plays out; then 2000 ms are left when the 3000 ms gap starts.
        play(RepeatMode.Until(12_000), listOf(Step(true, 10_000, 0)), Recorder())
        assertEquals(listOf(10_000L, 2_000L), sleeps)
    }

    @Test
    fun failureSwitchesEveryChannelOffReportsAndRethrows() {
        val first = Recorder()
        val broken = Recorder(fail = true)
        val last = Recorder()
        // The broken channel sits between two working ones. The exception escapes run, but every
        // channel is switched off once, including the last one, which never got its on.
        assertThrows(IllegalStateException::class.java) {
            play(RepeatMode.Count(1), listOf(Step(true, 100, 0)), first, broken, last)
        }
        assertEquals(listOf("on100", "off"), first.log)
        assertEquals(listOf("off"), broken.log)
        assertEquals(listOf("off"), last.log)
        // A finished state is still published before the exception is rethrown.
        assertEquals(true, states.last().finished)
    }
}
