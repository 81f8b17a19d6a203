/*
 * Keeps the health bridge's settings and sync status in one encrypted shared-preferences file,
 * exposing the API base URL, bridge token and daily-sync flag as read-write properties. Sync code
 * records an attempt with markSyncAttempt, then either markSyncSuccess, which stores counts and
 * clears the last error, or markSyncFailure, which stores a timestamp and a redacted message. The
 * companion holds pairing helpers that check a token's form and an endpoint's exact URL. Every
 * write uses apply, so it is queued rather than written before the call returns.
 */
package ae.telnevia.mealos.healthbridge

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.net.URI
import java.time.Instant

class BridgeConfig(context: Context) {
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "mealos_health_bridge",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    var apiBaseUrl: String
        get() = prefs.getString(KEY_API, DEFAULT_API) ?: DEFAULT_API
        set(value) = prefs.edit().putString(KEY_API, value.trim().trimEnd('/')).apply()

    var bridgeToken: String
        get() = prefs.getString(KEY_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TOKEN, value.trim()).apply()

    var dailySyncEnabled: Boolean
        get() = prefs.getBoolean(KEY_DAILY_SYNC, false)
        set(value) = prefs.edit().putBoolean(KEY_DAILY_SYNC, value).apply()

    val lastAttempt: String get() = prefs.getString(KEY_LAST_ATTEMPT, "") ?: ""
    // Falls back to the legacy key when no success timestamp is stored
    val lastSuccess: String get() = prefs.getString(KEY_LAST_SUCCESS, null) ?: prefs.getString(KEY_LAST_SYNC_LEGACY, "") ?: ""
    val lastErrorAt: String get() = prefs.getString(KEY_LAST_ERROR_AT, "") ?: ""
    val lastError: String get() = prefs.getString(KEY_LAST_ERROR, "") ?: ""
    /**
     * Never negative once written, because markSyncSuccess clamps both counts at zero.
     */
    val lastDailyCount: Int get() = prefs.getInt(KEY_LAST_DAILY_COUNT, 0)
    val lastWorkoutCount: Int get() = prefs.getInt(KEY_LAST_WORKOUT_COUNT, 0)

    fun markSyncAttempt(at: Instant = Instant.now()) {
        prefs.edit().putString(KEY_LAST_ATTEMPT, at.toString()).apply()
    }

    fun markSyncSuccess(
        dailyCount: Int,
        workoutCount: Int,
        at: Instant = Instant.now()
    ) {
        prefs.edit()
            .putString(KEY_LAST_SUCCESS, at.toString())
            .putInt(KEY_LAST_DAILY_COUNT, dailyCount.coerceAtLeast(0))
            .putInt(KEY_LAST_WORKOUT_COUNT, workoutCount.coerceAtLeast(0))
            .remove(KEY_LAST_ERROR_AT)
            .remove(KEY_LAST_ERROR)
            .apply()
    }

    fun markSyncFailure(
        error: Throwable,
        at: Instant = Instant.now()
    ) {
        markSyncFailure(safeErrorMessage(error), at)
    }

    fun markSyncFailure(
        message: String,
        at: Instant = Instant.now()
    ) {
        // Leaves the last success time and counts untouched, so an earlier success stays readable
        // beside the new error.
        prefs.edit()
            .putString(KEY_LAST_ERROR_AT, at.toString())
            .putString(KEY_LAST_ERROR, sanitizeMessage(message))
            .apply()
    }

    companion object {
        const val APP_VERSION = "0.4.0"
        const val PAIR_SCHEME = "mealoshealth"
        const val PAIR_HOST = "pair"
        const val DEFAULT_API = "https://bridge-api.example/api/proxy"
        private const val KEY_API = "api_base_url"
        private const val KEY_TOKEN = "bridge_token"
        private const val KEY_DAILY_SYNC = "daily_sync_enabled"
        private const val KEY_LAST_ATTEMPT = "last_attempt"
        private const val KEY_LAST_SUCCESS = "last_success"
        private const val KEY_LAST_SYNC_LEGACY = "last_sync"
        private const val KEY_LAST_DAILY_COUNT = "last_daily_count"
        private const val KEY_LAST_WORKOUT_COUNT = "last_workout_count"
        private const val KEY_LAST_ERROR_AT = "last_error_at"
        private const val KEY_LAST_ERROR = "last_error"
        /**
         * Matches a token prefix of any length, so even short token fragments in error text are
         * redacted.
         */
        private val TOKEN_PATTERN = Regex("hc_[A-Za-z0-9_-]+")
        /**
         * Requires at least 20 characters after "hc_" and matches the whole trimmed string, so
         * "hc_short" is rejected.
         */
        private val FULL_TOKEN_PATTERN = Regex("hc_[A-Za-z0-9_-]{20,}")
        private val WHITESPACE_PATTERN = Regex("\\s+")

        fun isValidBridgeToken(token: String): Boolean = FULL_TOKEN_PATTERN.matches(token.trim())

        fun isTrustedPairEndpoint(endpoint: String): Boolean {
            return try {
                // Trailing slashes are removed first, so ".../api/proxy/" still matches the
                // required path.
                val uri = URI(endpoint.trim().trimEnd('/'))
                uri.scheme == "https" &&
                    uri.host == "bridge-api.example" &&
                    uri.port == -1 &&
                    uri.path == "/api/proxy" &&
                    uri.rawUserInfo == null &&
                    uri.rawQuery == null &&
                    uri.rawFragment == null
            } catch (throwable: Throwable) {
                // Malformed input such as a space inside the URL makes the URI constructor throw,
                // which is reported as false.
                false
            }
        }

        fun safeErrorMessage(error: Throwable): String {
            // A blank message falls back to the class name; an anonymous class has an empty simple
            // name, which sanitizeMessage then turns into "Unknown sync error".
            val raw = error.message?.takeIf { it.isNotBlank() }
                ?: (error.javaClass.simpleName ?: "Unknown sync error")
            return sanitizeMessage(raw)
        }

        fun sanitizeMessage(message: String): String {
            // Redaction runs before whitespace is collapsed and the text is cut, so "bad
            // hc_abc\n\nretry" becomes "bad hc_[redacted] retry" and no partial token survives the
            // 240-character limit.
            val redacted = message.replace(TOKEN_PATTERN, "hc_[redacted]")
            val compact = redacted.replace(WHITESPACE_PATTERN, " ").trim()
            return compact.take(240).ifBlank { "Unknown sync error" }
        }
    }
}
