/*
 * Small helpers for finding the popup, warming Picasso's cache, posting to the main thread and
 * catching failures.
 */
package plus.adaptive.sdk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.squareup.picasso.Picasso
import plus.adaptive.sdk.data.models.story.APTemplateDataModel

/**
 * Only the first campaign is checked, even if later campaigns have popups.
 */
fun APTemplateDataModel.getFirstPopup() = campaigns.firstOrNull()?.popup

fun Context.preloadImage(url: String) = Picasso.with(this).load(url).fetch()

fun runDelayedTask(task: () -> Unit, delayMillis: Long) {
    // The task is posted even when the delay is zero, so it runs on a later turn of the main loop
    // and never inline.
    Handler(Looper.getMainLooper()).postDelayed(task, delayMillis)
}

fun throwableRun(fail: (Throwable) -> Unit, run: () -> Unit) {
    try {
        run()
    } catch (e: Throwable) {
        fail(e)
    }
}
