/*
 * Checks BridgeConfig under Robolectric. Values written through one instance must be read back by
 * a fresh one, and a success logged after a failure must clear the stored error. The stored
 * success time must fall back to an older preference key. The static helpers must accept only
 * whole, long-enough bridge tokens, trust only the exact default pairing endpoint, and redact,
 * fold and shorten error text.
 */
package ae.telnevia.mealos.healthbridge

import android.content.SharedPreferences
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeConfigTest {
    /**
     * The token is "hc_" plus a 10-character chunk repeated three times, so 33 characters mixing
     * letters, digits, '-' and '_'.
     */
    private val token = "hc_" + "a1B2-c3_D4".repeat(3)

    @Test
    fun storesPairingAndOutcomeAcrossInstances() {
        BridgeConfig(context).apply {
            // The padded value with a trailing slash is expected to read back as exactly
            // DEFAULT_API, so spaces and the trailing slash must be dropped when stored.
            apiBaseUrl = " https://bridge-api.example/api/proxy/ "
            bridgeToken = " $token "
            dailySyncEnabled = true
            // The failure comes first so that the later success can be checked to wipe both the
            // error and its time; their concatenation must be empty.
            markSyncFailure(IOException("down"))
            markSyncSuccess(dailyCount = 3, workoutCount = 1)
        }
        val read = BridgeConfig(context)
        assertEquals(BridgeConfig.DEFAULT_API, read.apiBaseUrl)
        assertEquals(token, read.bridgeToken)
        assertTrue(read.dailySyncEnabled)
        assertEquals(listOf(3, 1), listOf(read.lastDailyCount, read.lastWorkoutCount))
        assertEquals("", read.lastError + read.lastErrorAt)
        assertTrue(read.lastSuccess.isNotBlank())
    }

    @Test
    fun lastSuccessFallsBackToTheLegacyKey() {
        val config = BridgeConfig(context)
        // The legacy "last_sync" key has no setter, so the private prefs field is reached by
        // reflection and written directly.
        val prefs = BridgeConfig::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(config)
        (prefs as SharedPreferences).edit().putString("last_sync", "2026-01-01T00:00:00Z").commit()
        assertEquals("2026-01-01T00:00:00Z", config.lastSuccess)
    }

    @Test
    fun bridgeTokenMustBeWholeAndLongEnough() {
        assertTrue(BridgeConfig.isValidBridgeToken(" $token "))
        // The rejected cases are too short, missing the "hc_" prefix, a trailing character outside
        // the token's alphabet, and empty; each is passed as the assertion message so a failure
        // names it.
        listOf("hc_short", token.removePrefix("hc_"), "$token!", "").forEach {
            assertFalse(it, BridgeConfig.isValidBridgeToken(it))
        }
    }

    @Test
    fun onlyTheMealOsEndpointIsTrusted() {
        assertTrue(BridgeConfig.isTrustedPairEndpoint(BridgeConfig.DEFAULT_API))
        assertTrue(BridgeConfig.isTrustedPairEndpoint(BridgeConfig.DEFAULT_API + "/"))
        // Each variant differs from the trusted endpoint in one part: scheme, host, explicit port,
        // user info, query or fragment.
        listOf(
            "http://bridge-api.example/api/proxy",
            "https://evil.example/api/proxy",
            "https://bridge-api.example:8443/api/proxy",
            "https://user@bridge-api.example/api/proxy",
            "https://bridge-api.example/api/proxy?x=1",
            "https://bridge-api.example/api/proxy#x",
        ).forEach { assertFalse(it, BridgeConfig.isTrustedPairEndpoint(it)) }
    }

    @Test
    fun errorsAreRedactedFoldedAndCut() {
        // The token keeps its "hc_" prefix but its body becomes "[redacted]", and the double space
        // and the newline-plus-tab each fold to one space.
        assertEquals("bad hc_[redacted] here", BridgeConfig.sanitizeMessage("bad  $token\n\there"))
        assertEquals(240, BridgeConfig.sanitizeMessage("x".repeat(300)).length)
        // Text that is only whitespace gives the fixed fallback message rather than an empty
        // string.
        assertEquals("Unknown sync error", BridgeConfig.sanitizeMessage(" \n "))
        // An exception with no message is expected to be reported by its simple class name.
        assertEquals("IllegalStateException", BridgeConfig.safeErrorMessage(IllegalStateException()))
    }
}
