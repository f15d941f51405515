/*
 * Holds the settings for one Morse run, checks them before use, and converts them to and from a
 * flat JSON object. Validation checks the text, then the channels, then the deadline, and returns
 * the message for the first check that fails. toJson and fromJson use the same keys, with the
 * repeat mode split into repeatKind and repeatValue.
 */
package com.syritia.morsera

import org.json.JSONException
import org.json.JSONObject

data class RunConfig(
    val text: String,
    val torch: Boolean,
    val tone: Boolean,
    val vibrate: Boolean,
    val unitMs: Int,
    val toneHz: Int,
    val gapMs: Long,
    val repeat: RepeatMode,
) {
    val isValid: Boolean get() = validationError() == null

    /**
     * Checks stop at the first failure, so text with no encodable characters is reported even if
     * no channel is chosen. Passing nowMillis makes the deadline check testable: Until(1000) with
     * nowMillis 1000 fails because the comparison is less-or-equal.
     */
    fun validationError(nowMillis: Long = System.currentTimeMillis()): String? = when {
        MorseCode.encode(text).words.isEmpty() -> "Няма кодируеми знаци в текста."
        !torch && !tone && !vibrate -> "Избери поне един канал."
        repeat is RepeatMode.Until && repeat.epochMillis <= nowMillis -> "Часът трябва да е в бъдещето."
        else -> null
    }

    fun toJson(): String = JSONObject().apply {
        put("text", text)
        put("torch", torch)
        put("tone", tone)
        put("vibrate", vibrate)
        put("unitMs", unitMs)
        put("toneHz", toneHz)
        put("gapMs", gapMs)
        // Forever still writes repeatValue 0, so every kind has the key that fromJson reads with
        // getLong.
        when (val r = repeat) {
            is RepeatMode.Count -> { put("repeatKind", "count"); put("repeatValue", r.times) }
            is RepeatMode.Forever -> { put("repeatKind", "forever"); put("repeatValue", 0) }
            is RepeatMode.Duration -> { put("repeatKind", "duration"); put("repeatValue", r.minutes) }
            is RepeatMode.Until -> { put("repeatKind", "until"); put("repeatValue", r.epochMillis) }
        }
    }.toString()

    companion object {
        @Throws(JSONException::class)
        fun fromJson(raw: String): RunConfig {
            // Any missing key or wrongly typed value makes the getters below throw JSONException.
            val json = JSONObject(raw)
            // Any unrecognised repeat kind is read as a repetition count.
            val repeat = when (json.getString("repeatKind")) {
                "duration" -> RepeatMode.Duration(json.getLong("repeatValue").toInt())
                "forever" -> RepeatMode.Forever
                "until" -> RepeatMode.Until(json.getLong("repeatValue"))
                else -> RepeatMode.Count(json.getLong("repeatValue").toInt())
            }
            return RunConfig(
                text = json.getString("text"),
                torch = json.getBoolean("torch"),
                tone = json.getBoolean("tone"),
                vibrate = json.getBoolean("vibrate"),
                unitMs = json.getInt("unitMs"),
                toneHz = json.getInt("toneHz"),
                gapMs = json.getLong("gapMs"),
                repeat = repeat,
            )
        }
    }
}
