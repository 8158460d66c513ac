/*
 * Process-wide mutable settings: a flag that gates popups and the base URL for template requests.
 */
package plus.adaptive.sdk.data

var CAN_SHOW_POPUP = true
var API_BASE_URL = "http://localhost:8080"
