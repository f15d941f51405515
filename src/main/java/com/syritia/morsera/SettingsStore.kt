package com.syritia.morsera

import android.content.Context

/** Пази [Settings] в SharedPreferences на приложението; незаписана стойност връща подразбирането. */
class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun load(): Settings {
        val d = Settings()
        return Settings(
            text = prefs.getString("text", d.text) ?: d.text,
            torch = prefs.getBoolean("torch", d.torch),
            tone = prefs.getBoolean("tone", d.tone),
            vibrate = prefs.getBoolean("vibrate", d.vibrate),
            unitMs = prefs.getInt("unitMs", d.unitMs),
            toneHz = prefs.getInt("toneHz", d.toneHz),
            gapSeconds = prefs.getInt("gapSeconds", d.gapSeconds),
            // An unknown saved name falls back to the default kind.
            repeatKind = Settings.RepeatKind.entries
                .firstOrNull { it.name == prefs.getString("repeatKind", null) } ?: d.repeatKind,
            repeatCount = prefs.getInt("repeatCount", d.repeatCount),
            repeatMinutes = prefs.getInt("repeatMinutes", d.repeatMinutes),
            repeatUntilEpochMillis = prefs.getLong("repeatUntilEpochMillis", d.repeatUntilEpochMillis),
            autoUpdate = prefs.getBoolean("autoUpdate", d.autoUpdate),
            updateUrl = prefs.getString("updateUrl", d.updateUrl) ?: d.updateUrl,
        )
    }

    fun save(s: Settings) {
        prefs.edit()
            .putString("text", s.text)
            .putBoolean("torch", s.torch)
            .putBoolean("tone", s.tone)
            .putBoolean("vibrate", s.vibrate)
            .putInt("unitMs", s.unitMs)
            .putInt("toneHz", s.toneHz)
            .putInt("gapSeconds", s.gapSeconds)
            .putString("repeatKind", s.repeatKind.name)
            .putInt("repeatCount", s.repeatCount)
            .putInt("repeatMinutes", s.repeatMinutes)
            .putLong("repeatUntilEpochMillis", s.repeatUntilEpochMillis)
            .putBoolean("autoUpdate", s.autoUpdate)
            .putString("updateUrl", s.updateUrl)
            .apply()
    }
}
