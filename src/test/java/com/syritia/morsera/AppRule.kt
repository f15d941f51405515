package com.syritia.morsera

import android.app.Application
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource

/** Пуска MainActivity като Android, със записани настройки, и я затваря след теста. */
class AppRule : ExternalResource() {
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Записва [settings], пуска приложението и връща неговия MainViewModel. */
    fun launch(settings: Settings): MainViewModel {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SettingsStore(app).save(settings)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // These keep the first test's application and cache folder in static fields; a process
        // has only one application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }
        lateinit var vm: MainViewModel
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            vm = ViewModelProvider(it)[MainViewModel::class.java]
        }
        return vm
    }

    override fun after() {
        scenario?.close()
    }
}
