package com.syritia.morsera

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Задачите на главния екран, пуснати през MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val main = AppRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var vm: MainViewModel

    private fun launch(settings: Settings = Settings(torch = false, autoUpdate = false)) {
        vm = main.launch(settings)
    }

    private fun translate(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Преведи").performClick()
    }

    private fun click(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    @Test
    fun translateShowsMorseSkippedCountAndLengthAndKeepsTheText() {
        launch()
        translate("SOS жар #")
        compose.onNodeWithText("... --- ... / ...- .- .-.").assertExists()
        compose.onNodeWithText("Пропуснати знаци: 1").assertExists()
        val steps = MorseCode.schedule(MorseCode.encode("SOS жар #"), 120)
        compose.onNodeWithText("Продължителност: " + formatDuration(MorseCode.durationMs(steps))).assertExists()
        assertEquals("SOS жар #", SettingsStore(app).load().text)
    }

    @Test
    fun channelsSwitchAndAMissingTorchStaysOff() {
        launch()
        val switches = compose.onAllNodes(isToggleable())
        // The default Robolectric device has no camera, so no torch.
        switches[0].assertIsNotEnabled()
        switches[1].performClick()
        switches[2].performClick()
        val saved = SettingsStore(app).load()
        assertEquals(listOf(false, true, true), listOf(saved.torch, saved.tone, saved.vibrate))
    }

    @Test
    fun timingValuesStayInTheirRanges() {
        launch()
        vm.onUnitMsChange(10)
        vm.onGapSecondsChange(99)
        vm.onToneHzChange(2000)
        compose.onNodeWithText("Единица: 40 ms").assertExists()
        compose.onNodeWithText("Пауза между повторенията: 30 s").assertExists()
        assertEquals(1200, SettingsStore(app).load().toneHz)
    }

    @Test
    fun repeatUntilAChosenTimeInTheFuture() {
        launch()
        click("До час")
        compose.onNodeWithText("До: не е избрано").assertExists()
        click("Избери час")
        compose.onNodeWithText("OK").performClick()
        val until = vm.repeatUntilEpochMillis
        assertTrue(until > System.currentTimeMillis())
        compose.onNodeWithText("До: " + formatDateTime(until)).assertExists()
        assertEquals(RepeatMode.Until(until), vm.runConfig().repeat)
    }

    @Test
    fun invalidSettingsShowTheReasonAndStartNothing() {
        launch(Settings(tone = true, autoUpdate = false))
        translate("#%")
        compose.onNodeWithText("Няма кодируеми знаци в текста.").assertExists()
        click("Старт")
        vm.start()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun startHandsTheConfigToMorseService() {
        launch(Settings(torch = false, tone = true, autoUpdate = false))
        translate("SOS")
        click("Старт")
        val intent = shadowOf(app).nextStartedService
        assertEquals(MorseService::class.java.name, intent.component?.className)
        assertEquals(vm.runConfig(), RunConfig.fromJson(intent.getStringExtra("config")!!))
    }

    @Test
    fun copyPutsTheMorseOnTheClipboard() {
        launch()
        translate("ab")
        click("Копирай")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(".- -...", clip.getItemAt(0).text)
    }

    @Test
    fun shareOpensAChooserWithTextAndMorse() {
        launch()
        translate("ab")
        click("Сподели")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("ab\n.- -...", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun settingsSheetShowsItsControls() {
        launch()
        click("Настройки")
        compose.onNodeWithText("Честота на тона: 700 Hz").assertExists()
        compose.onNodeWithText("Проверявай сам за нова версия").assertExists()
        compose.onNodeWithText("Update JSON URL").assertExists()
        compose.onNodeWithText("Перевірити").assertExists()
    }

    @Test
    fun settingsComeBackAfterARestart() {
        assertEquals(Settings(), SettingsStore(app).load())
        launch()
        vm.onTextChange("не се пази")
        assertEquals("", SettingsStore(app).load().text)
        vm.onTranslateClick()
        vm.onTextChange("SOS")
        vm.onToneChange(true)
        vm.onUnitMsChange(200)
        vm.onRepeatKindChange(Settings.RepeatKind.DURATION)
        vm.onRepeatCountChange(7)
        vm.onUpdateUrlChange("http://127.0.0.1:8000/latest.json")
        val again = MainViewModel(app)
        assertEquals(vm.runConfig(), again.runConfig())
        assertEquals(
            listOf("SOS", 200, 7, "http://127.0.0.1:8000/latest.json"),
            listOf(again.text, again.unitMs, again.repeatCount, again.updateUrl),
        )
    }
}
