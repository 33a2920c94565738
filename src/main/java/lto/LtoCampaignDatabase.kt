/*
 * A FileCache built with "campaigns" and "lto" that adds no members.
 */
package lto

import android.content.Context
import app.core.FileCache

class LtoCampaignDatabase(context: Context) : FileCache(context, "campaigns", "lto")
