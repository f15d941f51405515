package com.syritia.morsera

/** User-editable settings. */
data class Settings(
    val text: String = "",
    val torch: Boolean = true,
    val tone: Boolean = false,
    val vibrate: Boolean = false,
    val unitMs: Int = MorseCode.DEFAULT_UNIT_MS,
    val toneHz: Int = 700,
    val gapSeconds: Int = 3,
    val repeatKind: RepeatKind = RepeatKind.COUNT,
    val repeatCount: Int = 1,
    val repeatMinutes: Int = 5,
    /** Absolute wall-clock for "until" repeat (epoch millis). */
    val repeatUntilEpochMillis: Long = 0L,
    /** Whether automatic update checks are enabled. */
    val autoUpdate: Boolean = true,
    /** Update manifest URL; blank falls back to the built-in default. */
    val updateUrl: String = "",
) {
    /**
     * Whitespace-only counts as blank and also falls back.
     */
    val effectiveUpdateUrl: String
        get() = updateUrl.ifBlank { BuildConfig.UPDATE_MANIFEST_URL }

    /** Resolve the repeat-mode selector into the engine's polymorphic mode. */
    fun toRunConfig(): RunConfig {
        // The 1000L literal makes the product a Long, so a large gapSeconds cannot overflow Int;
        // the default 3 gives 3000 ms.
        val gapMs = gapSeconds * 1000L
        // Used as an expression, this when must cover every RepeatKind, so adding a kind will not
        // compile until it is mapped here.
        val mode: RepeatMode = when (repeatKind) {
            // A count below 1 means repeat forever.
            RepeatKind.COUNT ->
                if (repeatCount < 1) RepeatMode.Forever else RepeatMode.Count(repeatCount)
            RepeatKind.DURATION -> RepeatMode.Duration(repeatMinutes)
            RepeatKind.UNTIL -> RepeatMode.Until(repeatUntilEpochMillis)
        }
        return RunConfig(
            text = text,
            torch = torch,
            tone = tone,
            vibrate = vibrate,
            unitMs = unitMs,
            toneHz = toneHz,
            gapMs = gapMs,
            repeat = mode,
        )
    }

    enum class RepeatKind { COUNT, DURATION, UNTIL }
}
