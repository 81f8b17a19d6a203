package ae.telnevia.mealos.healthbridge

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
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
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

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

class HealthConnectReader(private val context: Context) {
    val client: HealthConnectClient = HealthConnectClient.getOrCreate(context)
    private val zone: ZoneId = ZoneId.systemDefault()

    suspend fun grantedPermissions(): Set<String> =
        client.permissionController.getGrantedPermissions()

    suspend fun readPayload(
        days: Int = 14,
        backgroundSyncEnabled: Boolean = false,
    ): SyncPayload {
        // Days are clamped to 1..30, so 0 or a negative value still reads today and 90 reads only
        // 30 days.
        val safeDays = days.coerceIn(1, 30)
        val granted = grantedPermissions()
        // Offset 0 is today, so the list runs newest first; days with no measurements are dropped
        // rather than sent as empty entries.
        val daily = (0 until safeDays)
            .map { offset -> readDay(LocalDate.now(zone).minusDays(offset.toLong()), granted) }
            .filter { it.hasMeasurements() }

        // The workout window covers the same days as the daily list: with safeDays = 14 it starts
        // at midnight 13 days ago and ends at tomorrow's midnight.
        val start = LocalDate.now(zone)
            .minusDays((safeDays - 1).toLong())
            .atStartOfDay(zone)
            .toInstant()
        val end = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant()
        val workouts = readWorkouts(start, end, granted)

        return SyncPayload(
            timezone = zone.id,
            daily = daily,
            workouts = workouts,
            deviceStatus = deviceStatus(granted, backgroundSyncEnabled, safeDays),
        )
    }

    fun deviceStatus(granted: Set<String>, backgroundSyncEnabled: Boolean, readDaysRequested: Int): DeviceStatusPayload =
        DeviceStatusPayload(
            appVersion = BridgeConfig.APP_VERSION,
            sdkAvailable = sdkStatus(context) == HealthConnectClient.SDK_AVAILABLE,
            dataPermissionsGranted = DATA_PERMISSIONS.count(granted::contains),
            dataPermissionsTotal = DATA_PERMISSIONS.size,
            stepsPermissionGranted = PERMISSION_STEPS in granted,
            sleepPermissionGranted = PERMISSION_SLEEP in granted,
            backgroundPermissionGranted = BACKGROUND_PERMISSION in granted,
            backgroundSyncEnabled = backgroundSyncEnabled,
            readDaysRequested = readDaysRequested.coerceIn(1, 30),
        )

    private suspend fun readDay(day: LocalDate, granted: Set<String>): DailyPayload {
        // Day bounds use the device zone's start of day, so a day with a clock change is 23 or 25
        // hours long, not a fixed 24.
        val start = day.atStartOfDay(zone).toInstant()
        val end = day.plusDays(1).atStartOfDay(zone).toInstant()

        val aggregates = aggregateBestEffort(DAILY_METRIC_GROUPS, granted, start, end)
        val sleep = readSleepStages(start, end, granted)

        return DailyPayload(
            day = day.toString(),
            timezone = zone.id,
            steps = aggregates[StepsRecord.COUNT_TOTAL]?.toInt(),
            activeCaloriesKcal = aggregates[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories,
            totalCaloriesKcal = aggregates[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories,
            distanceM = aggregates[DistanceRecord.DISTANCE_TOTAL]?.inMeters,
            avgHrBpm = aggregates[HeartRateRecord.BPM_AVG]?.toDouble(),
            minHrBpm = aggregates[HeartRateRecord.BPM_MIN]?.toDouble(),
            maxHrBpm = aggregates[HeartRateRecord.BPM_MAX]?.toDouble(),
            restingHrBpm = aggregates[RestingHeartRateRecord.BPM_AVG]?.toDouble(),
            hrvRmssdMs = latestHrv(start, end, granted),
            sleepMinutes = aggregates[SleepSessionRecord.SLEEP_DURATION_TOTAL]?.toMinutes()?.toInt(),
            deepSleepMinutes = sleep.deep,
            remSleepMinutes = sleep.rem,
            lightSleepMinutes = sleep.light,
            awakeMinutes = sleep.awake,
            weightKg = aggregates[WeightRecord.WEIGHT_AVG]?.inKilograms,
            bodyFatPct = latestBodyFat(start, end, granted),
            vo2Max = latestVo2Max(start, end, granted),
        )
    }

    private suspend fun readWorkouts(
        start: Instant,
        end: Instant,
        granted: Set<String>,
    ): List<WorkoutPayload> {
        // Without the exercise permission no read is tried and the payload carries an empty
        // workout list.
        if (PERMISSION_EXERCISE !in granted) return emptyList()
        val sessions = bestEffort {
            client.readRecords(
                ReadRecordsRequest(
                    ExerciseSessionRecord::class,
                    TimeRangeFilter.between(start, end),
                    pageSize = 1000,
                ),
            ).records
        } ?: return emptyList()

        return sessions.map { session ->
            val aggregates = aggregateBestEffort(
                WORKOUT_METRIC_GROUPS,
                granted,
                session.startTime,
                session.endTime,
            )
            WorkoutPayload(
                externalId = session.metadata.id.ifBlank { "${session.startTime}-${session.endTime}-${session.exerciseType}" },
                startAt = session.startTime.toString(),
                endAt = session.endTime.toString(),
                activityType = session.exerciseType.exerciseTypeName(),
                title = session.title,
                sourceApp = session.metadata.dataOrigin.packageName,
                durationMin = Duration.between(session.startTime, session.endTime).toMinutes().toInt(),
                avgHrBpm = aggregates[HeartRateRecord.BPM_AVG]?.toDouble(),
                maxHrBpm = aggregates[HeartRateRecord.BPM_MAX]?.toDouble(),
                activeCaloriesKcal = aggregates[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories,
                distanceM = aggregates[DistanceRecord.DISTANCE_TOTAL]?.inMeters,
            )
        }
    }

    private suspend fun readSleepStages(
        start: Instant,
        end: Instant,
        granted: Set<String>,
    ): SleepStages {
        if (PERMISSION_SLEEP !in granted) return SleepStages.EMPTY
        val sessions = bestEffort {
            client.readRecords(
                ReadRecordsRequest(
                    SleepSessionRecord::class,
                    TimeRangeFilter.between(start, end),
                    pageSize = 1000,
                ),
            ).records
        } ?: return SleepStages.EMPTY

        var deep = 0
        var rem = 0
        var light = 0
        var awake = 0

        sessions.forEach { session ->
            session.stages.forEach { stage ->
                val minutes = Duration.between(stage.startTime, stage.endTime).toMinutes().toInt()
                // Stage types not listed here (such as unknown or generic sleeping) add to no
                // bucket.
                when (stage.stage) {
                    SleepSessionRecord.STAGE_TYPE_DEEP -> deep += minutes
                    SleepSessionRecord.STAGE_TYPE_REM -> rem += minutes
                    SleepSessionRecord.STAGE_TYPE_LIGHT -> light += minutes
                    // Awake, awake in bed and out of bed are all counted as awake time.
                    SleepSessionRecord.STAGE_TYPE_AWAKE,
                    SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED,
                    SleepSessionRecord.STAGE_TYPE_OUT_OF_BED,
                    -> awake += minutes
                }
            }
        }

        // A bucket that totals zero is sent as null, so "no such stage recorded" and "zero
        // minutes" look the same.
        return SleepStages(
            deep = deep.nullIfZero(),
            rem = rem.nullIfZero(),
            light = light.nullIfZero(),
            awake = awake.nullIfZero(),
        )
    }

    private suspend fun latestHrv(
        start: Instant,
        end: Instant,
        granted: Set<String>,
    ): Double? {
        if (PERMISSION_HRV !in granted) return null
        return bestEffort {
            client.readRecords(
                ReadRecordsRequest(
                    HeartRateVariabilityRmssdRecord::class,
                    TimeRangeFilter.between(start, end),
                    pageSize = 1000,
                ),
            ).records.maxByOrNull { it.time }?.heartRateVariabilityMillis
        }
    }

    private suspend fun latestBodyFat(
        start: Instant,
        end: Instant,
        granted: Set<String>,
    ): Double? {
        if (PERMISSION_BODY_FAT !in granted) return null
        return bestEffort {
            client.readRecords(
                ReadRecordsRequest(
                    BodyFatRecord::class,
                    TimeRangeFilter.between(start, end),
                    pageSize = 1000,
                ),
            ).records.maxByOrNull { it.time }?.percentage?.value
        }
    }

    private suspend fun latestVo2Max(
        start: Instant,
        end: Instant,
        granted: Set<String>,
    ): Double? {
        if (PERMISSION_VO2_MAX !in granted) return null
        return bestEffort {
            client.readRecords(
                ReadRecordsRequest(
                    Vo2MaxRecord::class,
                    TimeRangeFilter.between(start, end),
                    pageSize = 1000,
                ),
            ).records.maxByOrNull { it.time }?.vo2MillilitersPerMinuteKilogram
        }
    }

    /**
     * Reads all granted metrics in one aggregate request; if that fails, falls
     * back to one request per group so a single failing metric doesn't empty
     * the rest.
     */
    private suspend fun aggregateBestEffort(
        groups: List<MetricGroup>,
        granted: Set<String>,
        start: Instant,
        end: Instant,
    ): BestEffortAggregates {
        val readable = groups.filter { it.permission in granted }
        // With no readable group no request is made at all, so a day with no granted metrics costs
        // no call.
        if (readable.isEmpty()) return BestEffortAggregates.EMPTY

        val timeRange = TimeRangeFilter.between(start, end)
        // A linked set keeps insertion order and drops metrics that two groups both list, so each
        // metric is requested once.
        val all = linkedSetOf<AggregateMetric<*>>().apply {
            readable.forEach { addAll(it.metrics) }
        }

        val combined = bestEffort {
            client.aggregate(AggregateRequest(all, timeRange))
        }
        // A combined result is only used when the whole request succeeded; a single failing metric
        // makes the combined call throw, which is why the per-group pass below exists.
        if (combined != null) return BestEffortAggregates(listOf(combined))

        val recovered = mutableListOf<AggregationResult>()
        readable.forEach { group ->
            bestEffort {
                // Any group whose aggregate throws is skipped, so the result can hold fewer groups
                // than were readable; its metrics then read as null.
                recovered.add(client.aggregate(AggregateRequest(group.metrics, timeRange)))
            }
        }
        return BestEffortAggregates(recovered)
    }

    private suspend fun <T> bestEffort(block: suspend () -> T): T? =
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }

    private fun Int.exerciseTypeName(): String =
        "exercise_$this"

    companion object {
        /**
         * Steps and sleep are kept apart from the optional set so the UI can check them on their
         * own; both sets together form DATA_PERMISSIONS.
         */
        val RECOMMENDED_PERMISSIONS = setOf(PERMISSION_STEPS, PERMISSION_SLEEP)

        val OPTIONAL_PERMISSIONS = setOf(
            PERMISSION_ACTIVE_CALORIES,
            PERMISSION_TOTAL_CALORIES,
            PERMISSION_DISTANCE,
            PERMISSION_EXERCISE,
            PERMISSION_HEART_RATE,
            PERMISSION_HRV,
            PERMISSION_RESTING_HEART_RATE,
            PERMISSION_WEIGHT,
            PERMISSION_BODY_FAT,
            PERMISSION_VO2_MAX,
        )

        val DATA_PERMISSIONS = RECOMMENDED_PERMISSIONS + OPTIONAL_PERMISSIONS
        val REQUEST_PERMISSIONS = DATA_PERMISSIONS
        /**
         * The background permission is not part of DATA_PERMISSIONS, so it is excluded from
         * dataPermissionsGranted and dataPermissionsTotal.
         */
        val BACKGROUND_PERMISSION = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

        fun hasAnyDataPermission(granted: Set<String>): Boolean =
            granted.any(DATA_PERMISSIONS::contains)

        fun hasStepsPermission(granted: Set<String>): Boolean =
            PERMISSION_STEPS in granted

        fun hasSleepPermission(granted: Set<String>): Boolean =
            PERMISSION_SLEEP in granted

        fun sdkStatus(context: Context): Int =
            HealthConnectClient.getSdkStatus(context, HEALTH_CONNECT_PROVIDER)
    }
}
