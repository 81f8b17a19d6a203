/*
 * Checks HealthConnectReader.readPayload against the in-memory Health Connect registered for
 * Robolectric. Before each test a fixed set of records for today and for two days ago is inserted.
 * Each test then grants a different set of permissions and reads a payload. The tests cover
 * per-day totals, heart-rate and sleep figures, the one workout built from the records overlapping
 * a run, the device status counts, and clamping of the day window.
 */
package ae.telnevia.mealos.healthbridge

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord.Stage
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthConnectReaderTest {
    /**
     * A getter, so each record is given its own new manual-entry Metadata rather than one shared
     * object.
     */
    private val meta get() = Metadata.manualEntry()

    @Before
    fun insertTodayAndTwoDaysAgo() {
        // This must run before any at() call, because at() reads the default zone that lateEvening
        // sets; it keeps every record, all before 22:00 local today, in the past.
        lateEvening()
        // Today: the steps are 1200 + 300 = 1500. Heart-rate samples at 08:06, 08:09 and 08:12
        // (minute = bpm / 10) give avg 90, min 60 and max 120. Sleep from 01:00 to 07:00 is 360
        // minutes, with deep 60, REM 60 and light 120. The awake, awake-in-bed and out-of-bed
        // stages of 10 minutes each give 30 awake minutes, and the final 'sleeping' stage falls in
        // none of these. Two days ago: a 45-minute run with samples 140 and 160 at 12:10 and
        // 12:20.
        insert(
            StepsRecord(at(0, 8), null, at(0, 9), null, 1200, meta),
            StepsRecord(at(0, 10), null, at(0, 11), null, 300, meta),
            ActiveCaloriesBurnedRecord(at(0, 8), null, at(0, 9), null, Energy.kilocalories(250.0), meta),
            TotalCaloriesBurnedRecord(at(0, 0), null, at(0, 20), null, Energy.kilocalories(2100.0), meta),
            DistanceRecord(at(0, 8), null, at(0, 9), null, Length.meters(1500.0), meta),
            HeartRateRecord(at(0, 8), null, at(0, 9), null, listOf(60L, 90L, 120L).map { HeartRateRecord.Sample(at(0, 8, it.toInt() / 10), it) }, meta),
            RestingHeartRateRecord(at(0, 7), null, 55, meta),
            WeightRecord(at(0, 7), null, Mass.kilograms(70.5), meta),
            SleepSessionRecord(
                at(0, 1), null, at(0, 7), null, meta, null, null,
                listOf(
                    Stage(at(0, 1), at(0, 2), SleepSessionRecord.STAGE_TYPE_DEEP),
                    Stage(at(0, 2), at(0, 3), SleepSessionRecord.STAGE_TYPE_REM),
                    Stage(at(0, 3), at(0, 5), SleepSessionRecord.STAGE_TYPE_LIGHT),
                    Stage(at(0, 5), at(0, 5, 10), SleepSessionRecord.STAGE_TYPE_AWAKE),
                    Stage(at(0, 5, 10), at(0, 5, 20), SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED),
                    Stage(at(0, 5, 20), at(0, 5, 30), SleepSessionRecord.STAGE_TYPE_OUT_OF_BED),
                    Stage(at(0, 5, 30), at(0, 7), SleepSessionRecord.STAGE_TYPE_SLEEPING),
                ),
            ),
            HeartRateVariabilityRmssdRecord(at(0, 7), null, 45.0, meta),
            HeartRateVariabilityRmssdRecord(at(0, 6), null, 40.0, meta),
            BodyFatRecord(at(0, 7), null, Percentage(21.0), meta),
            Vo2MaxRecord(at(0, 7), null, meta, 43.5),
            ExerciseSessionRecord(at(2, 12), null, at(2, 12, 45), null, meta, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, "Run", exerciseRoute = null),
            HeartRateRecord(at(2, 12, 5), null, at(2, 12, 30), null, listOf(HeartRateRecord.Sample(at(2, 12, 10), 140), HeartRateRecord.Sample(at(2, 12, 20), 160)), meta),
            ActiveCaloriesBurnedRecord(at(2, 12), null, at(2, 12, 45), null, Energy.kilocalories(300.0), meta),
            DistanceRecord(at(2, 12), null, at(2, 12, 45), null, Length.meters(5000.0), meta),
        )
    }

    /**
     * The default of 14 days covers both today and two days ago.
     */
    private fun read(days: Int = 14) = runBlocking { HealthConnectReader(context).readPayload(days = days) }

    @Test
    fun readsTheLastDaysNewestFirst() {
        grant(*HealthConnectReader.DATA_PERMISSIONS.toTypedArray())
        val payload = read()

        // Days come newest first, and yesterday, which has no record, is left out rather than sent
        // empty.
        assertEquals(listOf(LocalDate.now(), LocalDate.now().minusDays(2)).map { it.toString() }, payload.daily.map { it.day })
        val today = payload.daily[0]
        assertEquals(1500, today.steps)
        assertEquals(250.0, today.activeCaloriesKcal!!, 0.01)
        assertEquals(2100.0, today.totalCaloriesKcal!!, 0.01)
        assertEquals(1500.0, today.distanceM!!, 0.01)
        // Heart-rate values are compared as Doubles, so the reader must give Double and not Long
        // for each of them.
        assertEquals(listOf(90.0, 60.0, 120.0, 55.0), listOf(today.avgHrBpm, today.minHrBpm, today.maxHrBpm, today.restingHrBpm))
        assertEquals(70.5, today.weightKg!!, 0.01)
        assertEquals(listOf(360, 60, 60, 120, 30), listOf(today.sleepMinutes, today.deepSleepMinutes, today.remSleepMinutes, today.lightSleepMinutes, today.awakeMinutes))
        // The HRV readings were 40 at 06:00 and 45 at 07:00; 45 is expected, which is both the
        // later and the larger.
        assertEquals(listOf(45.0, 21.0, 43.5), listOf(today.hrvRmssdMs, today.bodyFatPct, today.vo2Max))

        val workout = payload.workouts.single()
        // The id is only checked for being non-blank, since the inserted data does not fix its
        // value.
        assertTrue(workout.externalId.isNotBlank())
        assertEquals("exercise_${ExerciseSessionRecord.EXERCISE_TYPE_RUNNING}", workout.activityType)
        // The duration is 12:00 to 12:45 = 45 minutes, and the average heart rate is (140 + 160) /
        // 2 = 150.
        assertEquals(listOf<Any?>("Run", 45, 150.0, 160.0), listOf(workout.title, workout.durationMin, workout.avgHrBpm, workout.maxHrBpm))
        assertEquals(300.0, workout.activeCaloriesKcal!!, 0.01)
        assertEquals(5000.0, workout.distanceM!!, 0.01)

        val status = payload.deviceStatus!!
        // Every one of the 12 data permissions was granted above.
        assertEquals(listOf(12, 12), listOf(status.dataPermissionsGranted, status.dataPermissionsTotal))
        // The background permission stays false because DATA_PERMISSIONS, which is what was
        // granted, does not carry it.
        assertEquals(listOf(true, true, true, false), listOf(status.sdkAvailable, status.stepsPermissionGranted, status.sleepPermissionGranted, status.backgroundPermissionGranted))
    }

    @Test
    fun permissionsGateTheReads() {
        // Everything but the exercise permission is granted: the run session and its overlapping
        // records exist, yet no workout may be built.
        grant(*(HealthConnectReader.DATA_PERMISSIONS - PERMISSION_EXERCISE).toTypedArray())
        assertEquals(emptyList<WorkoutPayload>(), read().workouts)
    }

    @Test
    fun onlyStepsGrantedReadsOnlySteps() {
        grant(PERMISSION_STEPS)
        val payload = read()
        // Data-class equality checks that every other field is null, and the day two days ago,
        // which has no steps, is absent.
        assertEquals(listOf(DailyPayload(day = LocalDate.now().toString(), timezone = payload.timezone, steps = 1500)), payload.daily)
        assertEquals(1, payload.deviceStatus!!.dataPermissionsGranted)
    }

    @Test
    fun daysAreClampedToOneToThirty() {
        grant(PERMISSION_STEPS, PERMISSION_EXERCISE)
        // Days of 0 clamps to 1, so only today is read. The run two days ago falls outside that
        // window, giving 0 workouts.
        val oneDay = read(days = 0)
        assertEquals(listOf(1, 1, 0), listOf(oneDay.daily.size, oneDay.deviceStatus!!.readDaysRequested, oneDay.workouts.size))
        // 90 days is clamped down to 30.
        assertEquals(30, read(days = 90).deviceStatus!!.readDaysRequested)
    }
}
