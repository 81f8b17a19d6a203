// Installs the stand-ins for the device's Android Keystore and Health Connect service in every Robolectric
// run (listed in META-INF/services), before the Application starts, so that nothing is owed by a test.
package stubs

import android.health.connect.aidl.IHealthConnectService
import java.security.Security
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

class StandIns : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStore())
        HealthConnectService.stored.clear()
        // Calls return null or zero, unlike the real service.
        ShadowServiceManager.addBinderService(
            "healthconnect",
            IHealthConnectService::class.java,
            ReflectionHelpers.createNullProxy(IHealthConnectService::class.java),
        )
    }
}
