package ae.telnevia.mealos.healthbridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The snake_case serial names form the wire format, so renaming a Kotlin property leaves the JSON
 * unchanged, but changing a serial name breaks whatever reads it.
 */
@Serializable
data class DeviceStatusPayload(
    @SerialName("app_version") val appVersion: String,
    @SerialName("sdk_available") val sdkAvailable: Boolean,
    @SerialName("data_permissions_granted") val dataPermissionsGranted: Int,
    @SerialName("data_permissions_total") val dataPermissionsTotal: Int,
    @SerialName("steps_permission_granted") val stepsPermissionGranted: Boolean,
    @SerialName("sleep_permission_granted") val sleepPermissionGranted: Boolean,
    @SerialName("background_permission_granted") val backgroundPermissionGranted: Boolean,
    @SerialName("background_sync_enabled") val backgroundSyncEnabled: Boolean,
    @SerialName("read_days_requested") val readDaysRequested: Int,
)
