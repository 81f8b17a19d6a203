/*
 * Reads recent Health Connect data, sends it through MealOsClient and schedules that sync with
 * WorkManager. doWork checks the bridge token, then read and background permissions, then reads a
 * 14-day payload and sends it, recording each attempt and its outcome in BridgeConfig. The
 * companion enqueues a one-off run and a 24-hour periodic run, both needing a network connection,
 * under fixed unique names so cancel can find and remove both.
 */
package ae.telnevia.mealos.healthbridge

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class SyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val config = BridgeConfig(applicationContext)
        // The attempt is recorded before any check, so a run that stops at the token check still
        // leaves an attempt mark beside its failure message.
        config.markSyncAttempt()
        if (config.bridgeToken.isBlank()) {
            config.markSyncFailure("Bridge token required")
            return Result.failure()
        }

        return try {
            val reader = HealthConnectReader(applicationContext)
            val grantedPermissions = reader.grantedPermissions()
            val hasReadPermission = HealthConnectReader.hasAnyDataPermission(grantedPermissions)
            val hasBackgroundPermission = grantedPermissions.contains(HealthConnectReader.BACKGROUND_PERMISSION)
            if (!hasReadPermission) {
                config.markSyncFailure("At least one Health Connect read permission is required")
                return Result.failure()
            }
            if (!hasBackgroundPermission) {
                config.markSyncFailure("Background Health Connect permission is required")
                return Result.failure()
            }
            // Whether daily sync is enabled is passed on to the reader as the background flag.
            val payload = reader.readPayload(days = 14, backgroundSyncEnabled = config.dailySyncEnabled)
            MealOsClient(config.apiBaseUrl, config.bridgeToken).sync(payload)
            config.markSyncSuccess(dailyCount = payload.daily.size, workoutCount = payload.workouts.size)
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            config.markSyncFailure(error)
            // runAttemptCount starts at 0, so I/O errors retry on counts 0 to 3 and fail on the
            // fifth run; any other exception fails at once.
            if (error is IOException && runAttemptCount < MAX_NETWORK_RETRIES) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val PERIODIC_WORK_NAME = "mealos_health_connect_daily_sync"
        private const val IMMEDIATE_WORK_NAME = "mealos_health_connect_initial_sync"
        private const val MAX_NETWORK_RETRIES = 4

        fun scheduleNowAndPeriodic(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val immediateRequest = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
                .build()
            val periodicRequest = PeriodicWorkRequestBuilder<SyncWorker>(24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context).apply {
                // REPLACE drops any pending one-off run for the new one, while UPDATE keeps the
                // periodic schedule but applies the new request to it.
                enqueueUniqueWork(IMMEDIATE_WORK_NAME, ExistingWorkPolicy.REPLACE, immediateRequest)
                enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, periodicRequest)
            }
        }

        fun schedule(context: Context) {
            scheduleNowAndPeriodic(context)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).apply {
                cancelUniqueWork(IMMEDIATE_WORK_NAME)
                cancelUniqueWork(PERIODIC_WORK_NAME)
            }
        }
    }
}
