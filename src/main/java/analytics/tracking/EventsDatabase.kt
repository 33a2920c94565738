/*
 * One shared file cache, read and then deleted by EventsDispatcher.
 */
package analytics.tracking

import android.content.Context
import app.core.FileCache

internal class EventsDatabase(context: Context) : FileCache(context, "analytics", "analytics_events")
