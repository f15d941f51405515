package com.syritia.morsera

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler

/** Записва в лога неприхванатите изключения от корутините в [AppScope]. */
internal object Failures {
    /**
     * Only logs. Other coroutines keep running because AppScope uses a SupervisorJob.
     */
    val handler = CoroutineExceptionHandler { _, ex ->
        Log.e("Morsera", "Необработена грешка в AppScope", ex)
    }
}
