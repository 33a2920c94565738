/*
 * Binds FileCache to the application with the fixed arguments "campaigns" and "context".
 */
package com.talvotix.sdk.core.storage

import android.app.Application
import app.core.FileCache

internal class CampaignsStorage(context: Application) : FileCache(
    context,
    "campaigns",
    "context"
)
