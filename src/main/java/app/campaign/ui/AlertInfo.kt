/*
 * Alert texts: message and close label required, title and action optional.
 */
package app.campaign.ui

data class AlertInfo(
    val title: String?,
    val message: String,
    val closeBtn: String,
    val actionBtn: String?
)
