/*
 * Plain value holder for a card's texts, resource, button labels and attributes.
 */
package com.talvotix.sdk.model.internal

data class CardCreative(
    val title: String,
    val text: String,
    val resource: CreativeResource,
    val actionButton: String,
    val closeButton: String,
    val attributes: Map<String, Any>
)
