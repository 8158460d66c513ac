/*
 * Runs one popup for one view id against file-based stubs and checks the order of events: a show
 * before any template has loaded, a shown popup with an action, and a repeat show.
 */
package plus.adaptive.sdk.ui

import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import plus.adaptive.sdk.data.API_BASE_URL
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdaptivePlusPopupTest {
    @Test
    fun preloadsShowsRunsActionAndKeepsShowCount() {
        // A file URI makes the view model's URL reads load local stub JSON.
        API_BASE_URL = File("stubs/api").toURI().toString()
        val activity = Robolectric.setupActivity(FragmentActivity::class.java)
        val events = mutableListOf<Any>()
        val popup = AdaptivePlusPopup.newInstance(activity)
        popup.setOnDismissedListener { events.add("dismissed") }
        popup.setAPCustomActionListener { events.add(it) }
        popup.show("welcome")
        popup.preload("welcome")
        // This gives the worker thread time to read the stub, and idling the looper then runs the
        // posted cache update.
        Thread.sleep(1000)
        ShadowLooper.idleMainLooper()
        popup.show("welcome")
        // This moves the main looper clock forward one second, so tasks delayed up to that time
        // run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        activity.supportFragmentManager.findFragmentByTag("AdaptivePlusPopup")!!.view!!.performClick()
        ShadowLooper.idleMainLooper()
        popup.show("welcome")
        assertEquals(listOf("dismissed", mapOf("screen" to "sale"), "dismissed", "dismissed"), events)
    }
}
