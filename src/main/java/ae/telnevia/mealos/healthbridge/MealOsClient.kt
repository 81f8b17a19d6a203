/*
 * Sends one SyncPayload to the MealOS server and returns the server's reply text. The payload is
 * turned into JSON, posted to the health-connect sync path under the base URL with the bridge
 * token as a bearer token, and the response is checked for success. The call blocks the calling
 * thread until the server answers or a timeout is reached.
 */
package ae.telnevia.mealos.healthbridge

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class MealOsClient(private val apiBaseUrl: String, private val bridgeToken: String) {
    /**
     * Properties left at their declared defaults, and null properties, are omitted from the
     * encoded body.
     */
    private val json = Json {
        encodeDefaults = false
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun sync(payload: SyncPayload): String {
        val url = apiBaseUrl.trimEnd('/') + "/health-connect/sync"
        val request = Request.Builder()
            .url(url)
            .header("authorization", "Bearer $bridgeToken")
            .post(json.encodeToString(SyncPayload.serializer(), payload).toRequestBody(JSON))
            .build()

        // use closes the response even when the throw below runs.
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Any non-2xx status fails with the code and the raw body, for example "MealOS
                // 401: ...".
                throw IOException("MealOS ${response.code}: $body")
            }
            // A successful response with a blank body is reported as "ok".
            return body.ifBlank { "ok" }
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
