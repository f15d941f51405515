package com.syritia.morsera

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Обновяване от местен HTTP сървър на 127.0.0.1 с манифест и APK байтове на теста. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UpdateTest {
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val main = AppRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Test APK body of 300 000 bytes. Its lowercase hex SHA-256 goes into the manifest, so it
     * matches what /u/update.apk serves.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * One higher than 3543393, the value that sameVersionIsTheLatest serves and expects to be
     * reported as the latest version.
     */
    private var versionCode = 3543394
    /**
     * Request counters let tests prove that no download or no manifest fetch happened.
     */
    private var apkRequests = 0
    private var manifestRequests = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The manifest's url is the relative "update.apk"; the download reaching /u/update.apk
        // shows it is resolved against the manifest path.
        createContext("/u/latest.json") { ex ->
            manifestRequests++
            val body = """{"versionCode":$versionCode,"versionName":"2026-12-16","url":"update.apk","sha256":"$sha"}"""
                .toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        createContext("/u/update.apk") { ex ->
            apkRequests++
            ex.sendResponseHeaders(200, apk.size.toLong())
            ex.responseBody.use { it.write(apk) }
        }
        // Length -1 sends the 500 with no body.
        createContext("/broken.json") { ex -> ex.sendResponseHeaders(500, -1); ex.close() }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/u/latest.json"
    /**
     * Where the downloaded APK is expected to land.
     */
    private val target get() = File(app.cacheDir, "updates/update.apk")

    @After
    fun stopServer() = server.stop(0)

    private fun settings(url: String = this.url, auto: Boolean = false) = Settings(autoUpdate = auto, updateUrl = url)

    /**
     * Waits up to 10 s for the view model to leave its busy state.
     */
    private fun awaitCheck(vm: MainViewModel) = compose.waitUntil(10_000) { !vm.updateBusy }

    @Test
    fun checkByHandDownloadsTheApkAndOpensTheInstaller() {
        val vm = main.launch(settings())
        compose.onNodeWithText("Настройки").performClick()
        // Opens settings, then presses the check button by its label.
        compose.onNodeWithText("Перевірити").performClick()
        awaitCheck(vm)
        assertArrayEquals(apk, target.readBytes())
        assertEquals("Нова версия 2026-12-16 е готова.", vm.updateStatus)
        // The installer is an ACTION_VIEW intent with the APK content type and a FileProvider
        // content URI under the updates path.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.syritia.morsera.fileprovider/updates/update.apk", install.data.toString())
        // The file is there now, so a second check downloads nothing.
        vm.checkForUpdate()
        awaitCheck(vm)
        // Two checks made one APK request in all.
        assertEquals(1, apkRequests)
    }

    @Test
    fun sameVersionIsTheLatest() {
        // Serving this value makes the check stop at the manifest, with no download.
        versionCode = 3543393
        val vm = main.launch(settings())
        vm.checkForUpdate()
        awaitCheck(vm)
        assertEquals("Това е последната версия.", vm.updateStatus)
        assertEquals(0, apkRequests)
    }

    @Test
    fun serverErrorIsReportedAndClearsThePrompt() {
        val vm = main.launch(settings(url = "http://127.0.0.1:${server.address.port}/broken.json"))
        vm.checkForUpdate()
        awaitCheck(vm)
        // A failed manifest read puts the HTTP status into updateStatus and leaves no prompt.
        assertEquals("Неуспешно обновяване: HTTP 500 при четене на манифеста", vm.updateStatus)
        assertNull(vm.updatePrompt)
    }

    @Test
    fun silentCheckAtStartShowsTheDialogWithoutTheInstaller() {
        // With autoUpdate on, launch checks by itself. The prompt appears, but no installer starts
        // until Завантажити is pressed.
        val vm = main.launch(settings(auto = true))
        awaitCheck(vm)
        assertNotNull(vm.updatePrompt)
        assertNull(shadowOf(app).nextStartedActivity)
        // Пізніше only dismisses the prompt, and the install is still reachable from settings.
        compose.onNodeWithText("Пізніше").performClick()
        assertNull(vm.updatePrompt)
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Завантажити").performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun workerPreparesTheApkWithoutTheInstaller() {
        SettingsStore(app).save(settings(auto = true))
        // Run directly, the worker reads the settings saved above, downloads the APK and starts no
        // activity.
        val worker = TestListenableWorkerBuilder<UpdateWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertArrayEquals(apk, target.readBytes())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun workerFetchesNothingWithAutoUpdateOff() {
        SettingsStore(app).save(settings())
        val worker = TestListenableWorkerBuilder<UpdateWorker>(app).build()
        // With autoUpdate off, the worker still succeeds but never requests the manifest.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(0, manifestRequests)
    }
}
