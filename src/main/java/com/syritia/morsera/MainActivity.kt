/*
 * Hosts MainScreen in MorseraTheme with a configuration-surviving view model, silently checking
 * for updates on each resume when auto-update is on.
 */
package com.syritia.morsera

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {

    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { MorseraTheme { MainScreen(vm) } }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate too, so the first launch also checks.
        if (vm.autoUpdate) vm.checkForUpdate(silent = true)
    }
}
