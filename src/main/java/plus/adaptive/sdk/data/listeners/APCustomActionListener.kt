/*
 * Callback that receives a popup's action parameters when the user taps the popup.
 */
package plus.adaptive.sdk.data.listeners

fun interface APCustomActionListener {
    fun onRun(params: Map<String, Any>)
}
