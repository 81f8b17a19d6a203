package ae.telnevia.mealos.healthbridge

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord

/**
 * Package name of the Health Connect provider app.
 */
internal const val HEALTH_CONNECT_PROVIDER = "com.google.android.apps.healthdata"

/**
 * Read-only permission strings, one per record type. They are shared by the metric groups below,
 * so the same record type always maps to the same permission.
 */
internal val PERMISSION_ACTIVE_CALORIES = HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class)
internal val PERMISSION_TOTAL_CALORIES = HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class)
internal val PERMISSION_DISTANCE = HealthPermission.getReadPermission(DistanceRecord::class)
internal val PERMISSION_EXERCISE = HealthPermission.getReadPermission(ExerciseSessionRecord::class)
internal val PERMISSION_HEART_RATE = HealthPermission.getReadPermission(HeartRateRecord::class)
internal val PERMISSION_HRV = HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class)
internal val PERMISSION_RESTING_HEART_RATE = HealthPermission.getReadPermission(RestingHeartRateRecord::class)
internal val PERMISSION_SLEEP = HealthPermission.getReadPermission(SleepSessionRecord::class)
internal val PERMISSION_STEPS = HealthPermission.getReadPermission(StepsRecord::class)
internal val PERMISSION_WEIGHT = HealthPermission.getReadPermission(WeightRecord::class)
internal val PERMISSION_BODY_FAT = HealthPermission.getReadPermission(BodyFatRecord::class)
internal val PERMISSION_VO2_MAX = HealthPermission.getReadPermission(Vo2MaxRecord::class)

/**
 * Each group pairs one read permission with the aggregate metrics it unlocks, so a group can be
 * skipped when its permission is not granted. Heart rate asks for average, minimum and maximum
 * together under one permission.
 */
internal val DAILY_METRIC_GROUPS = listOf(
    MetricGroup(PERMISSION_STEPS, setOf(StepsRecord.COUNT_TOTAL)),
    MetricGroup(PERMISSION_ACTIVE_CALORIES, setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)),
    MetricGroup(PERMISSION_TOTAL_CALORIES, setOf(TotalCaloriesBurnedRecord.ENERGY_TOTAL)),
    MetricGroup(PERMISSION_DISTANCE, setOf(DistanceRecord.DISTANCE_TOTAL)),
    MetricGroup(
        PERMISSION_HEART_RATE,
        setOf(
            HeartRateRecord.BPM_AVG,
            HeartRateRecord.BPM_MIN,
            HeartRateRecord.BPM_MAX,
        ),
    ),
    MetricGroup(PERMISSION_RESTING_HEART_RATE, setOf(RestingHeartRateRecord.BPM_AVG)),
    MetricGroup(PERMISSION_SLEEP, setOf(SleepSessionRecord.SLEEP_DURATION_TOTAL)),
    MetricGroup(PERMISSION_WEIGHT, setOf(WeightRecord.WEIGHT_AVG)),
)

/**
 * Workouts use a smaller set than daily totals: no steps, sleep, weight or total calories, and
 * heart rate without a minimum.
 */
internal val WORKOUT_METRIC_GROUPS = listOf(
    MetricGroup(PERMISSION_ACTIVE_CALORIES, setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)),
    MetricGroup(PERMISSION_DISTANCE, setOf(DistanceRecord.DISTANCE_TOTAL)),
    MetricGroup(
        PERMISSION_HEART_RATE,
        setOf(
            HeartRateRecord.BPM_AVG,
            HeartRateRecord.BPM_MAX,
        ),
    ),
)

// Non-positive values become null
internal fun Int.nullIfZero(): Int? = if (this > 0) this else null
