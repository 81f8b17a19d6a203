package ae.telnevia.mealos.healthbridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Workout record in its JSON form. Snake_case fields are pinned with @SerialName.
 */
@Serializable
data class WorkoutPayload(
    @SerialName("external_id") val externalId: String,
    @SerialName("start_at") val startAt: String,
    @SerialName("end_at") val endAt: String,
    @SerialName("activity_type") val activityType: String,
    val title: String? = null,
    @SerialName("source_app") val sourceApp: String? = null,
    @SerialName("duration_min") val durationMin: Int? = null,
    @SerialName("avg_hr_bpm") val avgHrBpm: Double? = null,
    @SerialName("max_hr_bpm") val maxHrBpm: Double? = null,
    @SerialName("active_calories_kcal") val activeCaloriesKcal: Double? = null,
    @SerialName("distance_m") val distanceM: Double? = null,
)
