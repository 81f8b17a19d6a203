package ae.telnevia.mealos.healthbridge

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()

    private fun start(intent: Intent): MainActivity {
        val resolved = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.setClassName(context, resolved.name)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun screen(activity: MainActivity): String {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val out = StringBuilder()
        fun walk(view: View) {
            if (view is TextView) out.appendLine(view.text)
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out.toString()
    }

    @Test
    fun launcherShowsStatus() {
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val text = screen(start(launcher))
        println(text)
        assertTrue(text, text.contains("Health Connect available: yes"))
        assertTrue(text, text.contains("Paired: no"))
    }
}
