/*
 * Pairs one Health Connect permission string with the aggregate metrics it covers.
 */
package ae.telnevia.mealos.healthbridge

import androidx.health.connect.client.aggregate.AggregateMetric

internal data class MetricGroup(
    val permission: String,
    val metrics: Set<AggregateMetric<*>>,
)
