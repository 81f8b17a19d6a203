/*
 * Looks up an aggregate metric across several Health Connect aggregation results in list order,
 * returning the first non-null value, or null when no result holds it.
 */
package ae.telnevia.mealos.healthbridge

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult

internal class BestEffortAggregates(private val results: List<AggregationResult>) {
    operator fun <T : Any> get(metric: AggregateMetric<out T>): T? {
        for (result in results) {
            val value = result[metric]
            if (value != null) return value
        }
        return null
    }

    companion object {
        val EMPTY = BestEffortAggregates(emptyList())
    }
}
