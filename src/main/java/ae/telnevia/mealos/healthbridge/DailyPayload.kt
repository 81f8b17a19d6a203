package ae.telnevia.mealos.healthbridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The health metrics for a single day. Apart from day, timezone and source,
 * all fields are optional — nulls mean "no data".
 */
@Serializable
data class DailyPayload(
    /** The day the metrics belong to. */
    val day: String,
    /** Local time zone of the day. */
    val timezone: String,
    /** Where the data came from; defaults to "android_health_connect". */
    val source: String = "android_health_connect",

    val steps: Int? = null,
    @SerialName("active_calories_kcal") val activeCaloriesKcal: Double? = null,
    @SerialName("total_calories_kcal") val totalCaloriesKcal: Double? = null,
    @SerialName("distance_m") val distanceM: Double? = null,

    @SerialName("avg_hr_bpm") val avgHrBpm: Double? = null,
    @SerialName("min_hr_bpm") val minHrBpm: Double? = null,
    @SerialName("max_hr_bpm") val maxHrBpm: Double? = null,
    @SerialName("resting_hr_bpm") val restingHrBpm: Double? = null,
    @SerialName("hrv_rmssd_ms") val hrvRmssdMs: Double? = null,

    @SerialName("sleep_minutes") val sleepMinutes: Int? = null,
    @SerialName("deep_sleep_minutes") val deepSleepMinutes: Int? = null,
    @SerialName("rem_sleep_minutes") val remSleepMinutes: Int? = null,
    @SerialName("light_sleep_minutes") val lightSleepMinutes: Int? = null,
    @SerialName("awake_minutes") val awakeMinutes: Int? = null,

    @SerialName("weight_kg") val weightKg: Double? = null,
    @SerialName("body_fat_pct") val bodyFatPct: Double? = null,
    @SerialName("vo2_max") val vo2Max: Double? = null,
) {
    /**
     * True when at least one metric is non-null; day, timezone and source are ignored because they
     * are always set. A payload with only those three fields carries no data and returns false.
     * Zero counts as data, so steps = 0 makes this true. Any new metric field must also be added
     * to this list, or a payload holding only that field will read as empty.
     */
    fun hasMeasurements(): Boolean = listOf(
        steps, activeCaloriesKcal, totalCaloriesKcal, distanceM,
        avgHrBpm, minHrBpm, maxHrBpm, restingHrBpm, hrvRmssdMs,
        sleepMinutes, deepSleepMinutes, remSleepMinutes, lightSleepMinutes, awakeMinutes,
        weightKg, bodyFatPct, vo2Max
    ).any { it != null }
}
