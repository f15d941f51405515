package com.syritia.morsera

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Фонова проверка: при автоматично обновяване тегли новата версия, без да отваря инсталатора. */
class UpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val settings = SettingsStore(applicationContext).load()
        // Nothing is fetched while auto update is off.
        if (!settings.autoUpdate) return@withContext Result.success()
        try {
            val updater = Updater()
            val info = updater.check(settings.effectiveUpdateUrl)
            val app = applicationContext
            val current = PackageInfoCompat.getLongVersionCode(
                app.packageManager.getPackageInfo(app.packageName, 0),
            )
            if (info.versionCode > current) {
                // Same file MainViewModel looks for.
                val target = File(app.cacheDir, "updates/update.apk")
                if (!updater.alreadyHave(info, target)) updater.download(info, target) { _, _ -> }
            }
            Result.success()
        } catch (e: IOException) {
            // Network/manifest errors retry with backoff; anything else fails this run.
            Result.retry()
        }
    }

    companion object {
        /** Планира проверка на всеки 12 часа при връзка с мрежата; вече планирана работа остава. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<UpdateWorker>(12, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("update-check", ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
