/*
 * Drives a whole playback under Robolectric: each test launches the app through AppRule, presses
 * Start, then hands the service intent the app started to a MorseService built by Robolectric, as
 * Android would. Progress is read from the shared MorseService.state flow, the torch through a
 * CameraManager callback that appends each mode change to a list, and the vibrator through its
 * Robolectric shadow. The @Before method has to register a camera with a flash before any start,
 * or there is no torch to switch. One test lets a two-repetition run finish; the other ends an
 * endless run with the stop intent.
 */
package com.syritia.morsera

import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Пускане и спиране: MainViewModel.start, MorseService и сигнализаторите на фенерче и вибрация. */
@RunWith(RobolectricTestRunner::class)
class PlayTest {
    /**
     * The Compose rule has order 0, so it is the outer rule and is already in place when AppRule
     * runs.
     */
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val main = AppRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val camera get() = app.getSystemService(CameraManager::class.java)!!
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))
    /**
     * Torch history from the callback below, oldest first; a dot and a dash give on, off, on, off.
     */
    private val torch = CopyOnWriteArrayList<Boolean>()

    @Before
    fun addCameraWithFlash() {
        // Camera "0" reports FLASH_INFO_AVAILABLE, and adding it to the shadow makes it visible to
        // the CameraManager the app uses.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(camera).addCamera("0", characteristics)
        camera.registerTorchCallback(object : CameraManager.TorchCallback() {
            override fun onTorchModeChanged(cameraId: String, enabled: Boolean) { torch += enabled }
        }, Handler(Looper.getMainLooper()))
    }

    /** Натиска Старт и предава стартираната услуга на MorseService, както Android. */
    private fun start(settings: Settings): MorseService {
        // Text, channels, a 40 ms unit, a 2 s gap and autoUpdate are forced here, so callers vary
        // only the repeat fields; "et" is one dot and one dash.
        main.launch(settings.copy(text = "et", torch = true, vibrate = true, unitMs = 40, gapSeconds = 2, autoUpdate = false)).start()
        val intent = shadowOf(app).nextStartedService
        // startCommand(0, 1) delivers start id 1; the stop test later sends start id 2 to the same
        // instance.
        val service = Robolectric.buildService(MorseService::class.java, intent).create().startCommand(0, 1).get()
        awaitState { it.running }
        return service
    }

    /**
     * Suspends until a state matches and returns it, failing after 10 s instead of hanging the
     * test.
     */
    private fun awaitState(until: (RunState) -> Boolean) = runBlocking {
        withTimeout(10_000) { MorseService.state.first(until) }
    }

    @Test
    fun playsTheTextOnTorchAndVibrationTwice() {
        start(Settings(repeatCount = 2))
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Повторение 1 от 2").fetchSemanticsNodes().isNotEmpty() }
        val end = awaitState { it.finished }
        compose.onNodeWithText("Изпълнението приключи.").assertExists()
        // With a count of 2, the final state reports repetition 2 of 2.
        assertEquals(listOf(2, 2), listOf(end.repetition, end.totalRepetitions))
        assertEquals(listOf(true, false, true, false), torch.take(4))
        assertFalse(shadowOf(camera).getTorchMode("0"))
        // The last signal was the dash of "t": three units of 40 ms.
        assertEquals(120L, vibrator.milliseconds)
        assertTrue(vibrator.isCancelled)
    }

    @Test
    fun stopEndsAForeverRunWithEveryChannelOff() {
        // A repeatCount of 0 maps to RepeatMode.Forever, as RulesTest checks, so only the stop
        // intent can end this run.
        val service = start(Settings(repeatCount = 0))
        service.onStartCommand(MorseService.stopIntent(app), 0, 2)
        val end = awaitState { it.finished }
        // A forever run has no total, so totalRepetitions stays null.
        assertEquals(null, end.totalRepetitions)
        assertFalse(shadowOf(camera).getTorchMode("0"))
        assertTrue(vibrator.isCancelled)
        // The service stops itself after the stop command; the test never stops it.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
