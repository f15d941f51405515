package com.syritia.morsera

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Стартът на приложението под Robolectric: `mvn test -Dtest=StartTest` оставя снимка на главния
 * екран в target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheMainScreenWithTheSavedSettings() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The example update host can't be reached here, so auto update is off.
        SettingsStore(app).save(Settings(text = "Морзов код", autoUpdate = false))
        // What Android does at process start and Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.syritia.morsera.androidx-startup")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Морзов код").assertIsDisplayed()
        compose.onNodeWithText("Преведи").assertIsDisplayed()
        scenario.onActivity {
            val view = it.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            File("target/main-screen.png").outputStream().use { out -> picture.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }
}
