/*
 * Loads popup template data through a view model and shows the first popup of a campaign as a
 * dialog after that popup's delay. preload asks the view model for a template, and the listener
 * registered in init preloads the popup image and keeps the data. show reads the data back, checks
 * it against the shared CAN_SHOW_POPUP flag and the campaign's show count, records a view, then
 * schedules the dialog. Each path that shows nothing invokes the dismissed callback.
 */
package plus.adaptive.sdk.ui

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import plus.adaptive.sdk.data.CAN_SHOW_POPUP
import plus.adaptive.sdk.data.listeners.APCustomActionListener
import plus.adaptive.sdk.data.models.story.APTemplateDataModel
import plus.adaptive.sdk.ui.apview.vm.APPopupViewModel
import plus.adaptive.sdk.ui.apview.vm.APPopupViewModelFactory
import plus.adaptive.sdk.ui.dialogs.AdaptivePlusPopupDialog
import plus.adaptive.sdk.utils.getFirstPopup
import plus.adaptive.sdk.utils.preloadImage
import plus.adaptive.sdk.utils.runDelayedTask
import plus.adaptive.sdk.utils.throwableRun

class AdaptivePlusPopup(
    private val fragmentActivity: FragmentActivity,
    private val fragmentManager: FragmentManager? = null
) {
    /**
     * The provider is owned by the activity, so every instance created for the same activity gets
     * the same view model and its cached templates.
     */
    private val viewModel: APPopupViewModel = ViewModelProvider(
        fragmentActivity,
        APPopupViewModelFactory(fragmentActivity)
    )
        .get(APPopupViewModel::class.java)
    private var apCustomActionListener: APCustomActionListener? = null
    private var preloadMethod: ((APTemplateDataModel) -> Unit)? = null
    private var onPopupDismissedCallback: (() -> Unit)? = null
    private var templateData: APTemplateDataModel? = null


    companion object {
        @JvmStatic
        fun newInstance(fragmentActivity: FragmentActivity): AdaptivePlusPopup {
            return AdaptivePlusPopup(fragmentActivity)
        }
    }

    private fun fragmentManagerInstance(): FragmentManager {
        return fragmentManager ?: fragmentActivity.supportFragmentManager
    }

    init {
        // Registered in init so that a template answered for any later preload call preloads its
        // popup image before show needs it.
        preloadMethod = { data: APTemplateDataModel ->
            if (data.campaigns.isNotEmpty()) {
                val popupItem = data.getFirstPopup()
                popupItem?.image?.let {
                    fragmentActivity.preloadImage(it)
                }
            }

            templateData = data
        }
        preloadMethod?.let { listener ->
            viewModel.setListener(listener)
        }
    }


    fun preload(apViewId: String) {
        viewModel.requestTemplate(apViewId)
    }

    fun show(apViewId: String) {
        // The global flag is cleared when a popup is being scheduled and set back on each early
        // exit, so a second show while one is pending only fires the dismissed callback.
        if (CAN_SHOW_POPUP) {
            val data = viewModel.getDataModel(apViewId)
            if (data != null) {
                throwableRun(fail = { err ->
                    onPopupDismissedCallback?.invoke()
                }) {
                    checkAndCreateDialog(data)
                }
            } else onPopupDismissedCallback?.invoke()
        } else {
            onPopupDismissedCallback?.invoke()
        }
    }

    private fun checkAndCreateDialog(apTemplateDataModel: APTemplateDataModel) {
        CAN_SHOW_POPUP = false
        val popupItem = apTemplateDataModel.getFirstPopup()
        // A popup with no delay is treated as not showable.
        if (popupItem == null || popupItem.delay == null) {
            CAN_SHOW_POPUP = true
            onPopupDismissedCallback?.invoke()
            return
        }

        val watchedPopupCount =
            viewModel.getWatchedPopupIdCount(apTemplateDataModel.campaigns[0].id)

        // Example: showCount 3 with 3 recorded views skips the popup, while 2 recorded views lets
        // it through; a null showCount always skips.
        if (apTemplateDataModel.campaigns[0].showCount == null || apTemplateDataModel.campaigns[0].showCount <= watchedPopupCount) {
            CAN_SHOW_POPUP = true
            onPopupDismissedCallback?.invoke()
            return
        }

        // The view is recorded before the delay starts, so it counts even if creating the dialog
        // later fails.
        viewModel.saveWatchedPopupIdCount(apTemplateDataModel.campaigns[0].id)
        // The delay is in seconds and is turned into milliseconds, so a delay of 2 waits 2000 ms.
        runDelayedTask({
            createDialogAndShow(apTemplateDataModel)
        }, (popupItem.delay * 1000).toLong())
    }

    /**
     * On failure the flag is restored so later show calls are not blocked.
     */
    private fun createDialogAndShow(apTemplateDataModel: APTemplateDataModel) =
        throwableRun(fail = { err ->
            CAN_SHOW_POPUP = true
            onPopupDismissedCallback?.invoke()
        }) {
            AdaptivePlusPopupDialog.newInstance(
                activity = fragmentActivity,
                dataModel = apTemplateDataModel,
                locale = viewModel.locale ?: "ru"
            )
                .apply {
                    this@AdaptivePlusPopup.apCustomActionListener?.let {
                        this.setAPCustomActionListener(it)
                    }
                    // Listeners are copied when the dialog is built, so ones set after the delay
                    // ends do not reach this dialog.
                    this@AdaptivePlusPopup.onPopupDismissedCallback?.let {
                        onPopupDismissed = it
                    }
                }
                .show(
                    fragmentManagerInstance(),
                    "AdaptivePlusPopup"
                )
        }


    fun setAPCustomActionListener(listener: APCustomActionListener) {
        this.apCustomActionListener = listener
    }

    fun setOnDismissedListener(callback: (() -> Unit)) {
        this.onPopupDismissedCallback = callback
    }
}
