/*
 * Holds the screen's Morse settings as Compose state seeded once from SettingsStore.load(), and
 * each setter writes the whole set back through persist(), with the text saved only after a
 * translate. Update handling runs on AppScope: checkForUpdate compares the manifest's versionCode
 * with the installed one, downloads or reuses an APK in the cache, publishes progress fields, and
 * install() hands that file to Updater. start() builds a RunConfig from the same settings and
 * launches MorseService in the foreground only if it validates, while run progress is read from
 * MorseService.state. Copy and share helpers wrap a Morse string for the clipboard or a send
 * intent.
 */
package com.syritia.morsera

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsStore = SettingsStore(application)
    /**
     * Read once at construction; after that the state fields below are the only live copy, and the
     * store only sees them through persist().
     */
    private val initial = settingsStore.load()

    /**
     * The private setters force every change through the on...Change handlers, so each change is
     * clamped there and saved.
     */
    var text by mutableStateOf(initial.text)
        private set
    var torch by mutableStateOf(initial.torch)
        private set
    var tone by mutableStateOf(initial.tone)
        private set
    var vibrate by mutableStateOf(initial.vibrate)
        private set
    var unitMs by mutableStateOf(initial.unitMs)
        private set
    var toneHz by mutableStateOf(initial.toneHz)
        private set
    var gapSeconds by mutableStateOf(initial.gapSeconds)
        private set

    // Повторение.
    var repeatKind by mutableStateOf(initial.repeatKind)
        private set
    var repeatCount by mutableStateOf(initial.repeatCount)
        private set
    var repeatMinutes by mutableStateOf(initial.repeatMinutes)
        private set
    var repeatUntilEpochMillis by mutableStateOf(initial.repeatUntilEpochMillis)
        private set

    // Обновяване.
    var autoUpdate by mutableStateOf(initial.autoUpdate)
        private set
    var updateUrl by mutableStateOf(initial.updateUrl)
        private set
    /**
     * A blank stored URL falls back to the build-time manifest URL; if both are blank,
     * checkForUpdate stops early.
     */
    private val effectiveUpdateUrl: String
        get() = updateUrl.ifBlank { BuildConfig.UPDATE_MANIFEST_URL }

    /** true след onTranslateClick. */
    var translated by mutableStateOf(false)
        private set

    /**
     * Availability is read once from a signaler made only for this check.
     */
    val torchAvailable = TorchSignaler(application).available
    val vibrateAvailable = VibrationSignaler(application).available

    /**
     * Shared flow owned by the service, so every view model sees the same run state.
     */
    val runState: StateFlow<RunState> = MorseService.state

    // --- Обновяване -------------------------------------------------------

    private val updater = Updater()
    /**
     * Set only when a newer APK is ready; until then install() returns without doing anything.
     */
    private var downloadedApk: File? = null
    /**
     * Throttle timestamp used by silent checks only; the value 0 lets the first silent check
     * through.
     */
    private var lastSilentCheckAt = 0L

    var updateStatus by mutableStateOf<String?>(null)
        private set
    var updateProgress by mutableStateOf(0f)
        private set
    var updateDownloaded by mutableStateOf(0L)
        private set
    var updateTotal by mutableStateOf(0L)
        private set
    var updateBytesPerSecond by mutableStateOf(0.0)
        private set
    var updateBusy by mutableStateOf(false)
        private set
    var availableUpdate by mutableStateOf<UpdateInfo?>(null)
        private set
    /**
     * Set when a download starts; cleared by dismissUpdatePrompt, a started install or a failed
     * check.
     */
    var updatePrompt by mutableStateOf<UpdateInfo?>(null)
        private set

    init {
        // Тиха проверка и планиране на фоновата проверка, ако е включено автоматично обновяване.
        Startup.once {
            // autoUpdate is read from the loaded settings at this point, so turning it on later
            // does not schedule the worker from here.
            if (autoUpdate) {
                checkForUpdate(silent = true)
                UpdateWorker.schedule(getApplication())
            }
        }
    }

    fun dismissUpdatePrompt() {
        updatePrompt = null
    }

    fun checkForUpdate(silent: Boolean = false) {
        // Overlapping checks are dropped quietly, even a manual one, so two downloads never write
        // the same target file.
        if (updateBusy) return
        val app = getApplication<Application>()
        val url = effectiveUpdateUrl
        if (url.isBlank()) {
            if (!silent) updateStatus = "Няма адрес за обновяване в настройките."
            return
        }
        val now = System.currentTimeMillis()
        // Example: a silent check at 0 ms sets the stamp; another at 20,000 ms returns, one at
        // 31,000 ms runs. Manual checks neither wait nor reset the stamp.
        if (silent && now - lastSilentCheckAt < RECHECK_MS) return
        if (silent) lastSilentCheckAt = now
        updateBusy = true
        updateProgress = 0f
        if (!silent) updateStatus = "Проверявам..."

        AppScope.launch {
            try {
                val info = updater.check(url)
                val current = PackageInfoCompat.getLongVersionCode(
                    app.packageManager.getPackageInfo(app.packageName, 0),
                )
                // Only a strictly higher version counts; an equal or lower one clears
                // availableUpdate.
                if (info.versionCode > current) {
                    // Fixed path, so each newer version reuses or overwrites the same file.
                    val target = File(app.cacheDir, "updates/update.apk")
                    if (!updater.alreadyHave(info, target)) {
                        updatePrompt = info
                        updateStatus = "Тегля ${info.versionName}..."
                        val start = System.nanoTime()
                        val apk = updater.download(info, target) { done, total ->
                            updateDownloaded = done
                            updateTotal = total
                            // Example: 3,000,000 of 12,000,000 bytes gives 0.25; an unknown total
                            // of 0 keeps the bar at 0.
                            updateProgress = if (total > 0) done.toFloat() / total else 0f
                            val seconds = (System.nanoTime() - start) / 1_000_000_000.0
                            // Speed is skipped for the first 0.2 s so tiny elapsed times do not
                            // show huge rates; 500,000 bytes after 0.5 s gives 1,000,000 bytes per
                            // second.
                            if (seconds > 0.2) updateBytesPerSecond = done / seconds
                        }
                        downloadedApk = apk
                    } else {
                        downloadedApk = target
                    }
                    availableUpdate = info
                    updateStatus = "Нова версия ${info.versionName} е готова."
                    // A silent check only stages the file; installing then waits for a call to
                    // install().
                    if (!silent) install()
                } else {
                    availableUpdate = null
                    updateStatus = if (silent) null else "Това е последната версия."
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not shown as a failed update.
                throw e
            } catch (e: Exception) {
                availableUpdate = null
                updatePrompt = null
                updateStatus = "Неуспешно обновяване: ${e.message}"
            } finally {
                // Runs on success, failure and cancellation alike, so the busy flag never sticks
                // and later checks can run.
                updateBusy = false
                updateProgress = 0f
                updateDownloaded = 0L
                updateTotal = 0L
                updateBytesPerSecond = 0.0
            }
        }
    }

    fun install() {
        val apk = downloadedApk ?: return
        try {
            updater.install(getApplication(), apk)
            // The prompt is cleared only when the installer call did not throw; on failure it
            // stays so the user can retry.
            updatePrompt = null
        } catch (t: Throwable) {
            updateStatus = "Инсталаторът не тръгна: ${t.message}"
        }
    }

    // --- Настройки -----------------------------------------------------------

    fun onTextChange(value: String) {
        // The state always takes the new text right away for the UI; only the saving depends on
        // translated.
        text = value
        // Текстът се запазва само след превод.
        if (translated) persist()
    }

    fun onTranslateClick() {
        translated = true
        // Saving here stores the text typed before the first translate.
        persist()
    }

    fun onTorchChange(value: Boolean) { torch = value; persist() }
    fun onToneChange(value: Boolean) { tone = value; persist() }
    fun onVibrateChange(value: Boolean) { vibrate = value; persist() }
    /**
     * Out-of-range input is clamped before saving, so a value above MAX_UNIT_MS is stored as
     * MAX_UNIT_MS.
     */
    fun onUnitMsChange(value: Int) { unitMs = value.coerceIn(MorseCode.MIN_UNIT_MS, MorseCode.MAX_UNIT_MS); persist() }
    /**
     * Example: 300 is stored as 400 and 1500 as 1200.
     */
    fun onToneHzChange(value: Int) { toneHz = value.coerceIn(400, 1200); persist() }
    fun onGapSecondsChange(value: Int) { gapSeconds = value.coerceIn(1, 30); persist() }

    fun onRepeatKindChange(value: Settings.RepeatKind) { repeatKind = value; persist() }
    /**
     * Example: 1500 is stored as 999.
     */
    fun onRepeatCountChange(value: Int) { repeatCount = value.coerceIn(0, 999); persist() }
    /**
     * Range is one minute to a full day, 1440 minutes.
     */
    fun onRepeatMinutesChange(value: Int) { repeatMinutes = value.coerceIn(1, 24 * 60); persist() }
    /**
     * Not clamped here.
     */
    fun onRepeatUntilChange(value: Long) { repeatUntilEpochMillis = value; persist() }

    fun onAutoUpdateChange(value: Boolean) { autoUpdate = value; persist() }
    /**
     * Stored as typed, with no trimming or checking; a blank value means the build default.
     */
    fun onUpdateUrlChange(value: String) { updateUrl = value; persist() }

    /**
     * One snapshot serves both saving and runs, so a run uses exactly the values that are stored.
     */
    private fun currentSettings() = Settings(
        text = text,
        torch = torch,
        tone = tone,
        vibrate = vibrate,
        unitMs = unitMs,
        toneHz = toneHz,
        gapSeconds = gapSeconds,
        repeatKind = repeatKind,
        repeatCount = repeatCount,
        repeatMinutes = repeatMinutes,
        repeatUntilEpochMillis = repeatUntilEpochMillis,
        autoUpdate = autoUpdate,
        updateUrl = updateUrl,
    )

    /**
     * Writes the full set every time, not just the changed field.
     */
    private fun persist() = settingsStore.save(currentSettings())

    // --- Пускане --------------------------------------------------------------

    fun runConfig(): RunConfig = currentSettings().toRunConfig()

    /**
     * The default uses the current time; a caller can pass a fixed time to get a stable result.
     */
    fun validationError(nowMillis: Long = System.currentTimeMillis()): String? =
        runConfig().validationError(nowMillis)

    fun start() {
        val config = runConfig()
        // Invalid settings make this return without any message, so the UI should show
        // validationError first.
        if (config.validationError() != null) return
        val app = getApplication<Application>()
        // Started as a foreground service, which lets it start even when the app is in the
        // background.
        ContextCompat.startForegroundService(app, MorseService.startIntent(app, config))
    }

    fun stop() {
        val app = getApplication<Application>()
        // Stopping goes through the service's own stop intent, not stopService, so the service
        // handles its shutdown.
        app.startService(MorseService.stopIntent(app))
    }

    // --- Копиране и споделяне ------------------------------------------------

    fun copyMorseToClipboard(morse: String) {
        val cm = getApplication<Application>()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Морз", morse))
    }

    fun shareIntent(morse: String): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // The share body is the current text field, then the given Morse on the next line; the
            // two can differ if the text changed after translating.
            putExtra(Intent.EXTRA_TEXT, "$text\n$morse")
        }

    private companion object {
        /**
         * Minimum gap of 30 seconds between silent update checks.
         */
        const val RECHECK_MS: Long = 30_000L
    }
}
