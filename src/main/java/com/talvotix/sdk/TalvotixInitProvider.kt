package com.talvotix.sdk

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

import app.session.SessionState

import com.talvotix.sdk.utils.Logger

/**
 * TalvotixInitProvider is a ContentProvider that initializes the Talvotix SDK during app startup.
 *
 * This provider overrides the onCreate method of ContentProvider to initialize the Talvotix SDK when the app starts.
 * It assumes the context is an instance of Application, and uses it to call SessionState.start().
 * If the context is not an Application, it logs an error message.
 *
 * All other methods of ContentProvider that this class needs to override return null or 0 (as appropriate) since this class does not need to use them.
 */
class TalvotixInitProvider : ContentProvider() {
  /**
   * Android calls this on the main thread during app startup, so SessionState.start runs before
   * the app's own code.
   */
  override fun onCreate(): Boolean {
    // A null context and a non-Application context both give null here, and both take the logging
    // branch.
    val application = context as? Application
    if (application != null) {
      SessionState.start(application)
    } else {
      Logger.log("TalvotixInitProvider: initialization failed. Application cannot be null.")
    }
    // Returns true even when start was skipped, so the provider still counts as loaded and a
    // failure only shows in the log.
    return true
  }

  override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?
  ): Cursor? = null

  override fun getType(uri: Uri): String? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

  override fun update(
    uri: Uri,
    values: ContentValues?,
    selection: String?,
    selectionArgs: Array<out String>?
  ): Int = 0
}
