// Stand-in for the device's Health Connect service (the platform's HealthConnectManager, which Robolectric
// lacks). StandIns registers the "healthconnect" binder so that Robolectric builds the real manager; this
// shadow of it keeps inserted records in memory and reads and aggregates them. Only what the app reaches.
package stubs

import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.RestingHeartRateRecord
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.TotalCaloriesBurnedRecord
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.datatypes.units.Mass
import android.os.OutcomeReceiver
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(HealthConnectManager::class, minSdk = 34)
class HealthConnectService {
    /**
     * No permission is checked on insert, read or aggregate, unlike the platform service, which
     * rejects calls lacking the matching Health Connect permission.
     */
    @Implementation
    fun insertRecords(
        records: List<Record>,
        executor: Executor,
        callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>,
    ) {
        records.forEach { it.metadata.id = UUID.randomUUID().toString() }
        stored += records
        executor.execute { callback.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        val filter = (request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter
        // Only the time filter and page size are used. The data-origin filter and the ascending
        // flag are ignored, results always come oldest first, and the page token is always -1,
        // which the platform uses for "no more pages", even when matches were cut at pageSize.
        val found = inRange(request.recordType, filter).map(request.recordType::cast).take(request.pageSize)
        executor.execute { callback.onResult(ReadRecordsResponse(found, -1)) }
    }

    @Implementation
    fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) {
        val results = mutableMapOf<Int, AggregateResult<*>>()
        for (type in request.aggregationTypes) {
            // Any aggregation outside METRICS throws IllegalArgumentException here, though the
            // platform supports more types.
            val metric = METRICS[type] ?: throw IllegalArgumentException("unsupported aggregation $type")
            val records = inRange(metric.recordType, request.timeRangeFilter)
            // Values from every app are pooled, whereas the platform de-duplicates data from
            // different apps by their priority.
            val values = records.flatMap(metric.values)
            if (values.isEmpty()) continue
            val value = when (type.aggregateOperationType) {
                AggregationType.SUM -> values.sum()
                AggregationType.AVG -> values.average()
                AggregationType.MIN -> values.min()
                AggregationType.MAX -> values.max()
                else -> throw IllegalArgumentException("unsupported operation of $type")
            }
            results[type.aggregationTypeIdentifier] = AggregateResult(metric.wrap(value))
                .setDataOrigins(records.map { it.metadata.dataOrigin.packageName }.distinct())
        }
        executor.execute { callback.onResult(AggregateRecordsResponse<T>(results)) }
    }

    private class Metric(val recordType: Class<out Record>, val values: (Record) -> List<Double>, val wrap: (Double) -> Any)

    companion object {
        /** What was inserted; StandIns empties it before each test. */
        val stored = mutableListOf<Record>()

        private fun inRange(type: Class<out Record>, filter: TimeRangeFilter?): List<Record> {
            // Only instant ranges are handled; a local-time range filter, which the platform
            // accepts, fails this cast.
            val range = filter as TimeInstantRangeFilter
            val start = range.startTime ?: Instant.MIN
            val end = range.endTime ?: Instant.MAX
            return stored.filter { type.isInstance(it) }.filter {
                when (it) {
                    is InstantRecord -> it.time >= start && it.time < end
                    is IntervalRecord -> it.startTime < end && it.endTime > start
                    else -> false
                }
            }.sortedBy { (it as? InstantRecord)?.time ?: (it as IntervalRecord).startTime }
        }

        private fun heartRates(record: Record) = (record as HeartRateRecord).samples.map { it.beatsPerMinute.toDouble() }
        private fun restingHeartRate(record: Record) = listOf((record as RestingHeartRateRecord).beatsPerMinute.toDouble())
        private fun rounded(value: Double): Any = Math.round(value)

        private val METRICS: Map<AggregationType<*>, Metric> = mapOf(
            StepsRecord.STEPS_COUNT_TOTAL to Metric(StepsRecord::class.java, { listOf((it as StepsRecord).count.toDouble()) }, ::rounded),
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL to Metric(
                ActiveCaloriesBurnedRecord::class.java,
                { listOf((it as ActiveCaloriesBurnedRecord).energy.inCalories) },
                Energy::fromCalories,
            ),
            TotalCaloriesBurnedRecord.ENERGY_TOTAL to Metric(
                TotalCaloriesBurnedRecord::class.java,
                { listOf((it as TotalCaloriesBurnedRecord).energy.inCalories) },
                Energy::fromCalories,
            ),
            DistanceRecord.DISTANCE_TOTAL to Metric(DistanceRecord::class.java, { listOf((it as DistanceRecord).distance.inMeters) }, Length::fromMeters),
            HeartRateRecord.BPM_AVG to Metric(HeartRateRecord::class.java, ::heartRates, ::rounded),
            HeartRateRecord.BPM_MIN to Metric(HeartRateRecord::class.java, ::heartRates, ::rounded),
            HeartRateRecord.BPM_MAX to Metric(HeartRateRecord::class.java, ::heartRates, ::rounded),
            RestingHeartRateRecord.BPM_AVG to Metric(RestingHeartRateRecord::class.java, ::restingHeartRate, ::rounded),
            SleepSessionRecord.SLEEP_DURATION_TOTAL to Metric(
                SleepSessionRecord::class.java,
                { listOf(Duration.between((it as SleepSessionRecord).startTime, it.endTime).toMillis().toDouble()) },
                ::rounded,
            ),
            WeightRecord.WEIGHT_AVG to Metric(WeightRecord::class.java, { listOf((it as WeightRecord).weight.inGrams) }, Mass::fromGrams),
        )
    }
}
