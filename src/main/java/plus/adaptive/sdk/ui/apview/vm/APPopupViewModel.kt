/*
 * Loads popup templates for each view id and counts how often each campaign has been seen.
 * requestTemplate fetches and parses on a worker thread, then hands the result to the main looper,
 * which fills the cache and notifies the listener; getDataModel reads that cache afterwards. The
 * counts are stored in private shared preferences keyed by campaign id, so they last across
 * launches.
 */
package plus.adaptive.sdk.ui.apview.vm

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import plus.adaptive.sdk.data.API_BASE_URL
import plus.adaptive.sdk.data.models.story.APTemplateDataModel
import plus.adaptive.sdk.utils.runDelayedTask
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread

class APPopupViewModel(context: Context) : ViewModel() {
    private val preferences = context.getSharedPreferences("adaptive_plus_popup", Context.MODE_PRIVATE)
    private val dataModels = mutableMapOf<String, APTemplateDataModel>()
    private var listener: ((APTemplateDataModel) -> Unit)? = null
    val locale: String? = Locale.getDefault().language

    fun setListener(listener: (APTemplateDataModel) -> Unit) {
        this.listener = listener
    }

    fun requestTemplate(apViewId: String) {
        thread { runCatching {
            // The base URL is read on every call, so a new API_BASE_URL value applies to the next
            // request.
            val json = URL("$API_BASE_URL/ap-views/$apViewId/template").readText()
            // Any I/O or parse error, and a JSON body that parses to null, ends in runCatching,
            // which leaves the cache and the listener untouched.
            val dataModel = Gson().fromJson(json, APTemplateDataModel::class.java)!!
            runDelayedTask({
                // The cache is written only here, on the main thread, after the zero-delay post.
                dataModels[apViewId] = dataModel
                listener?.invoke(dataModel)
            }, 0)
        } }
    }

    fun getDataModel(apViewId: String) = dataModels[apViewId]

    fun getWatchedPopupIdCount(campaignId: String) = preferences.getInt(campaignId, 0)

    fun saveWatchedPopupIdCount(campaignId: String) {
        // Reads the stored count and writes it back plus one, for example 2 becomes 3; apply saves
        // it asynchronously.
        preferences.edit().putInt(campaignId, getWatchedPopupIdCount(campaignId) + 1).apply()
    }
}

class APPopupViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        APPopupViewModel(context.applicationContext) as T
}
