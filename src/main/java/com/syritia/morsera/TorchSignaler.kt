package com.syritia.morsera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE
import android.hardware.camera2.CameraManager

/** Фенерчето на камерата през [CameraManager]. */
class TorchSignaler(context: Context) : Signaler {
    override var lastError: String? = null
    private val cm: CameraManager? = context.getSystemService(CameraManager::class.java)
    // First camera with a flash unit; null when there is none or the query fails.
    private val id: String? = runCatching {
        cm?.run { cameraIdList.firstOrNull { getCameraCharacteristics(it).get(FLASH_INFO_AVAILABLE) == true } }
    }.getOrNull()

    /** true, ако някоя камера има светкавица. */
    val available: Boolean get() = id != null

    override fun on(ms: Long) = torch(true)
    override fun off() = torch(false)

    private fun torch(on: Boolean) {
        val camId = id ?: return
        try {
            cm?.setTorchMode(camId, on)
        } catch (e: Exception) {
            lastError = "Грешка с фенерчето: ${e.message}"
        }
    }
}
