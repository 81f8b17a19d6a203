/*
 * Drives MainActivity under Robolectric: it launches it, opens pairing links, clicks buttons by
 * their label and checks the text on screen. Pairing must store a token only when both the token
 * and the endpoint pass BridgeConfig's rules. "Grant permissions" must ask for REQUEST_PERMISSIONS
 * and refresh the status after the answer. "Sync now" is checked against a MockWebServer for both
 * a reply and a 500. The "Daily sync" switch must enqueue and cancel the two unique WorkManager
 * works. Both Health Connect rationale intents must open RationaleActivity.
 */
package ae.telnevia.mealos.healthbridge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.screen
import stubs.start

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * "hc_" plus 24 characters, 27 in all.
     */
    private val token = "hc_" + "p".repeat(24)

    private fun launch() = start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

    /**
     * Pairing links use the mealoshealth scheme with host "pair" and the token and endpoint as
     * query parameters.
     */
    private fun link(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("mealoshealth://pair?$query"))

    private fun click(activity: Activity, label: String) {
        val found = ArrayList<View>()
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, ignoring case.
        activity.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        // This narrows the matches to the exact label; single throws if there is no such view or
        // more than one.
        found.single { (it as TextView).text == label }.performClick()
    }

    private fun assertShows(activity: Activity, vararg lines: String) {
        val text = screen(activity)
        lines.forEach { assertTrue("$it in\n$text", text.contains(it)) }
    }

    @Test
    fun theLauncherShowsTheStatus() {
        // Nothing is granted or paired on a fresh launch, so 0 of the 12 data permissions show.
        assertShows(launch().get(), "Health Connect available: yes", "Paired: no", "Steps permission: no", "Data permissions granted: 0 of 12", "Daily sync: no", "Last attempt: never")
    }

    @Test
    fun aValidLinkPairs() {
        // An endpoint with a trailing slash is accepted and shown as DEFAULT_API.
        val activity = start(link("token=$token&endpoint=https://bridge-api.example/api/proxy/")).get()
        assertShows(activity, "Paired with MealOS", "Paired: yes (${BridgeConfig.DEFAULT_API})")
        assertEquals(token, BridgeConfig(context).bridgeToken)
    }

    @Test
    fun aBadLinkIsRefusedAndStoresNothing() {
        val controller = launch()
        // The links go to the already running activity through newIntent. Each refusal has its own
        // message, and the token check is reported before the endpoint check.
        controller.newIntent(link("token=hc_short"))
        assertShows(controller.get(), "Pairing refused: the bridge token is not valid", "Paired: no")
        controller.newIntent(link("token=$token&endpoint=https://evil.example/api/proxy"))
        assertShows(controller.get(), "Pairing refused: the endpoint is not trusted", "Paired: no")
        // Neither refused link may leave a stored token.
        assertEquals("", BridgeConfig(context).bridgeToken)
    }

    @Test
    fun grantPermissionsAsksHealthConnectAndShowsTheAnswer() {
        val activity = launch().get()
        click(activity, "Grant permissions")
        val asked = shadowOf(activity).lastRequestedPermission
        // Compared as sets, so the order of the requested permissions does not matter.
        assertEquals(HealthConnectReader.REQUEST_PERMISSIONS, asked.requestedPermissions.toSet())

        // The grant is made before the result is delivered; the IntArray of zeros means granted,
        // and the screen must show what is actually held.
        grant(PERMISSION_STEPS, PERMISSION_SLEEP)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        assertShows(activity, "Steps permission: yes", "Sleep permission: yes", "Data permissions granted: 2 of 12")
    }

    @Test
    fun syncNowPostsAndShowsTheReplyOrTheError() {
        val server = MockWebServer()
        // This runs before insert so that the 08:00 record lies in the past.
        lateEvening()
        insert(StepsRecord(at(0, 8), null, at(0, 9), null, 4321, Metadata.manualEntry()))
        grant(PERMISSION_STEPS)
        BridgeConfig(context).apply {
            bridgeToken = token
            // The endpoint is pointed at the mock server, so the sync's POST reaches it.
            apiBaseUrl = server.url("/api/proxy").toString()
        }
        val activity = launch().get()

        server.enqueue(MockResponse().setBody("""{"saved":1}"""))
        click(activity, "Sync now")
        // The reply is only checked after the "Syncing…" text has gone.
        awaitMessage(activity)
        assertTrue(server.takeRequest().body.readUtf8().contains("\"steps\":4321"))
        // The reply is shown verbatim together with the counts sent, here 1 day and 0 workouts.
        assertShows(activity, """MealOS: {"saved":1}""", "(1 days, 0 workouts)", "Last error: none")

        server.enqueue(MockResponse().setResponseCode(500).setBody("try later"))
        click(activity, "Sync now")
        awaitMessage(activity)
        // The server's status and body appear both as the sync message and as the stored last
        // error.
        assertShows(activity, "Sync failed: MealOS 500: try later", "Last error: MealOS 500: try later")
        server.shutdown()
    }

    private fun awaitMessage(activity: Activity) {
        // This polls for up to 200 × 50 ms = 10 s. On timeout it returns quietly and leaves the
        // assertions that follow to fail.
        repeat(200) {
            if (!screen(activity).contains("Syncing…")) return
            Thread.sleep(50)
        }
    }

    @Test
    fun theDailySyncSwitchSchedulesAndCancels() {
        // WorkManager must be started by hand before the switch can enqueue work.
        startWorkManager()
        val activity = launch().get()
        click(activity, "Daily sync")
        assertTrue(BridgeConfig(context).dailySyncEnabled)
        screen(activity)
        // Turning daily sync on must ask for the background permission alone.
        assertEquals(listOf(HealthConnectReader.BACKGROUND_PERMISSION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        val works = { uniqueWork("mealos_health_connect_initial_sync") + uniqueWork("mealos_health_connect_daily_sync") }
        // Turning it on enqueues both the initial and the daily unique work.
        assertEquals(List(2) { androidx.work.WorkInfo.State.ENQUEUED }, works())

        click(activity, "Daily sync")
        assertEquals(false, BridgeConfig(context).dailySyncEnabled)
        // Turning it off must cancel both works and store the flag as false.
        assertEquals(List(2) { androidx.work.WorkInfo.State.CANCELLED }, works())
    }

    @Test
    fun healthConnectOpensTheRationale() {
        // Health Connect's own rationale action and the platform's permission-usage action with
        // the health permissions category must both land on RationaleActivity.
        for (intent in listOf(
            Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"),
            Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS"),
        )) {
            val activity = start(intent).get()
            assertTrue(activity is RationaleActivity)
            assertShows(activity, "only after you grant permission")
        }
    }
}
