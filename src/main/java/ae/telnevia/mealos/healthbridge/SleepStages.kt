/*
 * Holds optional per-stage sleep figures, and EMPTY marks the case where all four stages are null.
 */
package ae.telnevia.mealos.healthbridge

internal data class SleepStages(
    val deep: Int?,
    val rem: Int?,
    val light: Int?,
    val awake: Int?,
) {
    companion object {
        val EMPTY = SleepStages(null, null, null, null)
    }
}
