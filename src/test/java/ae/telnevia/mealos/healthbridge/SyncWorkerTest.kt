/*
 * Runs SyncWorker through WorkManager under Robolectric against a MockWebServer. Before each test
 * it inserts a 4321-step record for today, saves the server URL as the endpoint, marks the network
 * validated and starts WorkManager. Each test then schedules the works and waits for the initial
 * unique work to run. The cases are a paired run, a missing token, a 500 that is retried with the
 * token redacted in the stored error, a missing background permission, and cancelling both works.
 */
package ae.telnevia.mealos.healthbridge

import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.WorkInfo
import androidx.work.WorkManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val server = MockWebServer()
    private val config get() = BridgeConfig(context)
    private val token = "hc_" + "x".repeat(24)

    @Before
    fun pairWithTheTestServer() {
        // This comes before insert so that the 08:00 record lies in the past.
        lateEvening()
        insert(StepsRecord(at(0, 8), null, at(0, 9), null, 4321, Metadata.manualEntry()))
        config.apiBaseUrl = server.url("/api/proxy").toString()
        // Without a validated network the work's network constraint is never met, the work stays
        // enqueued, and awaitRun gives up.
        validateNetwork()
        startWorkManager()
    }

    @After
    fun stop() = server.shutdown()

    /** Runs the initial sync as SyncWorker.schedule enqueues it; the daily one starts at once too. */
    private fun runSync(): WorkInfo {
        SyncWorker.schedule(context)
        // awaitRun returns once the work has finished or been enqueued again after a first
        // attempt.
        return awaitRun(WorkManager.getInstance(context).getWorkInfosForUniqueWork("mealos_health_connect_initial_sync").get().single().id)
    }

    @Test
    fun aPairedRunPostsTheDaysAndStoresTheCounts() {
        config.bridgeToken = token
        grant(PERMISSION_STEPS, HealthConnectReader.BACKGROUND_PERMISSION)
        // Two replies are queued because the daily work also starts at once and may post as well.
        repeat(2) { server.enqueue(MockResponse().setBody("ok")) }

        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)
        val request = server.takeRequest()
        assertEquals("Bearer $token", request.getHeader("authorization"))
        assertTrue(request.body.readUtf8().contains("\"steps\":4321"))
        // One day, today's steps, and no workouts were sent.
        assertEquals(listOf(1, 0), listOf(config.lastDailyCount, config.lastWorkoutCount))
    }

    @Test
    fun withoutATokenTheRunFailsAndSendsNothing() {
        // A missing token ends in FAILED, not a retry, and the server sees no request.
        assertEquals(WorkInfo.State.FAILED, runSync().state)
        assertEquals("Bridge token required", config.lastError)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun aServerErrorIsStoredRedactedAndRetried() {
        config.bridgeToken = token
        grant(PERMISSION_STEPS, HealthConnectReader.BACKGROUND_PERMISSION)
        repeat(2) { server.enqueue(MockResponse().setResponseCode(500).setBody("bad token $token")) }

        val info = runSync()
        // ENQUEUED with one attempt made means WorkManager has scheduled a retry.
        assertEquals(listOf<Any>(WorkInfo.State.ENQUEUED, 1), listOf(info.state, info.runAttemptCount))
        // The token the server echoed back is redacted before being stored.
        assertEquals("MealOS 500: bad token hc_[redacted]", config.lastError)
    }

    @Test
    fun withoutTheBackgroundPermissionTheRunFailsAndSendsNothing() {
        config.bridgeToken = token
        grant(PERMISSION_STEPS)
        // Replies are queued so that a stray request would still be answered, but none is
        // expected.
        repeat(2) { server.enqueue(MockResponse()) }

        assertEquals(WorkInfo.State.FAILED, runSync().state)
        assertEquals("Background Health Connect permission is required", config.lastError)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun cancelStopsBothScheduledWorks() {
        SyncWorker.schedule(context)
        // Scheduling alone leaves the daily work enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("mealos_health_connect_daily_sync").single())
        SyncWorker.cancel(context)
        assertEquals(
            listOf(WorkInfo.State.CANCELLED, WorkInfo.State.CANCELLED),
            uniqueWork("mealos_health_connect_initial_sync") + uniqueWork("mealos_health_connect_daily_sync"),
        )
    }
}
