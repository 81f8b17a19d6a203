/*
 * Shows a single plain text screen that explains what Health Connect data MealOS reads and where
 * it is sent.
 */
package ae.telnevia.mealos.healthbridge

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class RationaleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = TextView(this).apply {
            text = "MealOS reads Health Connect activity, sleep, heart, body and workout summaries only after you grant permission. Data is sent to your own MealOS account using the bridge token you create in MealOS."
            textSize = 17f
            // setPadding takes raw pixels, so the margin does not scale with screen density.
            setPadding(40, 48, 40, 48)
        }
        setContentView(view)
    }
}
