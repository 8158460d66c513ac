/*
 * Shows the first campaign's popup image as the dialog's whole view and reports taps and
 * dismissals. The template must be set through newInstance before the view is created. A tap
 * passes the popup's action params to the custom action listener and then dismisses the dialog.
 * Every dismissal sets the global popup gate back to true and then calls onPopupDismissed.
 */
package plus.adaptive.sdk.ui.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.squareup.picasso.Picasso
import plus.adaptive.sdk.data.CAN_SHOW_POPUP
import plus.adaptive.sdk.data.listeners.APCustomActionListener
import plus.adaptive.sdk.data.models.story.APTemplateDataModel
import plus.adaptive.sdk.utils.getFirstPopup

class AdaptivePlusPopupDialog : DialogFragment() {
    private var dataModel: APTemplateDataModel? = null
    private var apCustomActionListener: APCustomActionListener? = null
    var onPopupDismissed: (() -> Unit)? = null

    companion object {
        @JvmStatic
        fun newInstance(activity: FragmentActivity, dataModel: APTemplateDataModel, locale: String) =
            AdaptivePlusPopupDialog().apply { this.dataModel = dataModel }
    }

    fun setAPCustomActionListener(listener: APCustomActionListener) {
        this.apCustomActionListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // This is null when there is no model, when the campaign list is empty, or when the first
        // campaign has no popup; the view is still built, but it has no image.
        val popupItem = dataModel?.getFirstPopup()
        return ImageView(context).also {
            popupItem?.image?.let { image -> Picasso.with(context).load(image).into(it) }
            it.setOnClickListener {
                // The listener runs only when both the params and a listener are present, and the
                // dialog closes either way.
                popupItem?.actionParams?.let { params -> apCustomActionListener?.onRun(params) }
                dismiss()
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The gate is reopened before the callback runs, so the callback can show another popup at
        // once.
        CAN_SHOW_POPUP = true
        onPopupDismissed?.invoke()
    }
}
