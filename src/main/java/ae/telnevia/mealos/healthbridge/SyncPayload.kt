/*
 * Defines the JSON request body that MealOsClient.sync posts, using snake_case wire names for the
 * sync time and device status.
 */
package ae.telnevia.mealos.healthbridge

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncPayload(
    val source: String = "android_health_connect",
    val timezone: String,
    @SerialName("synced_at") val syncedAt: String = Instant.now().toString(),
    val daily: List<DailyPayload>,
    val workouts: List<WorkoutPayload>,
    @SerialName("device_status") val deviceStatus: DeviceStatusPayload? = null,
)
