/*
 * Checks MealOsClient.sync against a MockWebServer, with no Robolectric runner. It checks the
 * request line, the bearer header and the JSON body, in which only the fields that are set appear,
 * under snake_case names. An empty reply must be reported as "ok", and a 500 must be thrown as an
 * IOException carrying the status and the body. The last test checks DailyPayload.hasMeasurements.
 */
package ae.telnevia.mealos.healthbridge

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MealOsClientTest {
    private val server = MockWebServer()
    /**
     * A getter, so each use builds a new client. The base URL ends in a slash, and the expected
     * path shows "health-connect/sync" appended without a double slash.
     */
    private val client get() = MealOsClient(server.url("/api/proxy/").toString(), "hc_token")
    private val payload = SyncPayload(
        timezone = "UTC",
        daily = listOf(DailyPayload("2026-12-12", "UTC", steps = 800), DailyPayload("2026-12-11", "UTC", sleepMinutes = 420)),
        workouts = listOf(WorkoutPayload("w1", "2026-12-11T12:00:00Z", "2026-12-11T12:45:00Z", "exercise_56", distanceM = 5000.0)),
    )

    @After
    fun stop() = server.shutdown()

    @Test
    fun postsThePayloadWithTheBearerToken() {
        server.enqueue(MockResponse().setBody("""{"accepted":2}"""))
        assertEquals("""{"accepted":2}""", client.sync(payload))

        val request = server.takeRequest()
        assertEquals("POST /api/proxy/health-connect/sync", "${request.method} ${request.path}")
        assertEquals("Bearer hc_token", request.getHeader("authorization"))
        val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
        val daily = body["daily"]!!.jsonArray.map { it.jsonObject }
        // Null fields are left out, so a steps-only day has exactly three keys.
        assertEquals(setOf("day", "timezone", "steps"), daily[0].keys)
        assertEquals(setOf("day", "timezone", "sleep_minutes"), daily[1].keys)
        assertEquals(
            setOf("external_id", "start_at", "end_at", "activity_type", "distance_m"),
            body["workouts"]!!.jsonArray.single().jsonObject.keys,
        )
    }

    @Test
    fun anEmptyReplyIsOk() {
        server.enqueue(MockResponse())
        // An empty body gives the literal "ok" instead of an empty string.
        assertEquals("ok", client.sync(payload))
    }

    @Test
    fun aServerErrorThrowsWithItsBody() {
        server.enqueue(MockResponse().setResponseCode(500).setBody("database down"))
        // The message format is "MealOS <status>: <body>".
        assertEquals("MealOS 500: database down", assertThrows(IOException::class.java) { client.sync(payload) }.message)
    }

    @Test
    fun aDayHasMeasurementsOnlyWithAMetric() {
        assertFalse(DailyPayload("2026-12-12", "UTC").hasMeasurements())
        // Zero still counts as a measurement; only a day with every metric null has none.
        assertTrue(DailyPayload("2026-12-12", "UTC", steps = 0).hasMeasurements())
    }
}
