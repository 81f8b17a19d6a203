package ae.telnevia.mealos.healthbridge

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Shared set-up of the tests: the user's answers, data in Health Connect, and WorkManager as the app starts it. */
val context get() = RuntimeEnvironment.getApplication()

/** A Health Connect permission granted as the user grants it. */
fun grant(vararg permissions: String) = permissions.forEach {
    context.packageManager.grantRuntimePermission(context.packageName, it, Process.myUserHandle())
}

/** Health Connect takes no record from the future: the day's records are placed before 22:00 local, now. */
fun lateEvening() {
    // Picks the whole-hour offset that makes local time 22:xx now. For example, UTC 15:xx gives
    // (22 − 15 + 36) % 24 − 12 = 7, so 15 + 7 = 22. The +36 keeps the dividend positive, and the
    // result stays within −12 to +11.
    val offset = (22 - ZonedDateTime.now(ZoneOffset.UTC).hour + 36) % 24 - 12
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)))
}

fun at(daysAgo: Long, hour: Int, minute: Int = 0): Instant =
    LocalDate.now().minusDays(daysAgo).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant()

fun insert(vararg records: Record) = runBlocking { HealthConnectClient.getOrCreate(context).insertRecords(records.toList()) }

/**
 * Runs the manifest's androidx.startup provider, which Robolectric does not start (afresh: its and WorkManager's
 * instances are static).
 */
fun startWorkManager(): WorkManager {
    // Clears the static WorkManager and startup instances so each test gets a new WorkManager.
    for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")) {
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    WorkManagerImpl.setDelegate(null)
    // The authority must match the one the manifest gives the startup provider.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
    return WorkManager.getInstance(context)
}

fun uniqueWork(name: String): List<WorkInfo.State> =
    WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().map { it.state }

/** Robolectric's network is connected but not validated, which the sync's network constraint wants. */
fun validateNetwork() {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val validated = ShadowNetworkCapabilities.newInstance()
    shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
}

/** Waits until the work has run: finished, or enqueued again for a retry. */
fun awaitRun(id: UUID): WorkInfo {
    repeat(200) {
        // Runs the main-looper callbacks that WorkManager posts.
        shadowOf(Looper.getMainLooper()).idle()
        val info = WorkManager.getInstance(context).getWorkInfoById(id).get()!!
        // Enqueued with at least one attempt means the run ended with a retry.
        if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return info
        Thread.sleep(50)
    }
    // Gives up after about 10 s.
    error("work $id did not run")
}
