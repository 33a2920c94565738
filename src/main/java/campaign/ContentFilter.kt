/*
 * Caches the content groups of the current context: setContent replaces the whole map, and every
 * getContentList call filters that map on the spot, keeping the items' order.
 */
package campaign

import com.talvotix.sdk.model.ContentGroup
import com.talvotix.sdk.model.ContentItem

/**
 * Holds the context's content groups; null until a context sets them.
 */
internal class ContentFilter {

    /**
     * Replaced as a whole by setContent, never merged; setting null makes every getContentList
     * return an empty list.
     */
    private var content: Map<String, ContentGroup>? = null

    fun setContent(content: Map<String, ContentGroup>?) {
        this.content = content
    }

    fun getContent(): Map<String, ContentGroup>? = content

    /**
     * Items of the group with the given key that carry every one of the tags. No tags gives all
     * items with the key; an unknown group gives an empty list.
     */
    fun getContentList(groupKey: String, contentKey: String, tags: List<String>): List<ContentItem> =
        content?.get(groupKey)?.items.orEmpty().filter { it.key == contentKey && it.tags.containsAll(tags) }
}
