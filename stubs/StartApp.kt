// Starts the app as a phone does, under its host here (Robolectric, with the stand-ins): MainActivity from its
// launcher intent, or from the pairing link given as -Dlink=..., then prints the text the screen shows.
// mvn -B -q test -Dtest=StartApp [-Dlink='mealoshealth://pair?token=...']
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the activity that the intent resolves to through the manifest (an alias to its target). */
fun start(intent: Intent): ActivityController<out Activity> {
    val context = RuntimeEnvironment.getApplication()
    val name = context.packageManager.resolveActivity(intent, 0)!!.activityInfo.let { it.targetActivity ?: it.name }
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent.setClassName(context, name)).setup()
}

/** The texts the screen shows, one a line, once the main looper is idle. */
fun screen(activity: Activity): String {
    shadowOf(Looper.getMainLooper()).idle()
    fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
    return texts(activity.window.decorView).joinToString("\n")
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = System.getProperty("link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        println(screen(start(intent).get()))
    }
}
