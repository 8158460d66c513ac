/*
 * Shape that Gson parses a template into: campaigns, each with an id, a show count and an optional
 * popup.
 */
package plus.adaptive.sdk.data.models.story

data class APTemplateDataModel(val campaigns: List<APCampaign>)

data class APCampaign(val id: String, val showCount: Int, val popup: APPopup?)

data class APPopup(val image: String?, val delay: Double?, val actionParams: Map<String, Any>?)
