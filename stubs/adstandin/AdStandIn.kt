// Stand-in helpers shared by the CSJ and GDT ad SDK stand-ins, part of neither SDK: the main-looper
// handler every SDK callback is posted on, the plain placeholder shown where an ad would be, and
// how a stand-in answers its next load.
package adstandin

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

object AdStandIn {
    val main = Handler(Looper.getMainLooper())

    /** One solid shape with the word "Ad", in the network's colour. */
    fun placeholder(context: Context, color: Int): TextView = TextView(context).apply {
        text = "Ad"
        textSize = 32f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(color)
    }

    /** Puts the placeholder over the activity's content, as an ad that shows its own screen. */
    fun cover(activity: android.app.Activity, color: Int): TextView =
        placeholder(activity, color).also {
            activity.addContentView(
                it,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
        }

    fun remove(view: TextView) {
        (view.parent as? ViewGroup)?.removeView(view)
    }
}

/**
 * How a stand-in answers loads: each is filled, unless a test's own call asked for the next one to
 * get no fill or no answer at all.
 */
class NextLoad {
    private var noFill: Pair<Int, String>? = null
    private var unanswered = false

    fun noFill(code: Int, message: String) {
        noFill = code to message
    }

    fun unanswered() {
        unanswered = true
    }

    /** Posts the fill or the no-fill callback on the main looper, or nothing. */
    fun answer(onFill: () -> Unit, onNoFill: (Int, String) -> Unit) {
        val failure = noFill
        val silent = unanswered
        noFill = null
        unanswered = false
        when {
            silent -> Unit
            failure != null -> AdStandIn.main.post { onNoFill(failure.first, failure.second) }
            else -> AdStandIn.main.post(onFill)
        }
    }
}
