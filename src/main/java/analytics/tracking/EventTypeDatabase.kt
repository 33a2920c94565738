/*
 * A file cache for each event type, named by the type's key under "analytics".
 */
package analytics.tracking

import android.content.Context
import app.core.FileCache
import com.talvotix.sdk.analytics.EventType

internal class EventTypeDatabase(
    context: Context,
    type: EventType
) : FileCache(context, "analytics", type.key)
