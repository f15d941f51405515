package com.syritia.morsera

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Обхват на ниво приложение. Работи на Dispatchers.IO под SupervisorJob, така че провалена
 * корутина не отменя останалите; неприхванатите грешки се записват от [Failures].
 */
internal object AppScope : CoroutineScope by CoroutineScope(
    SupervisorJob() + Dispatchers.IO + Failures.handler
)
