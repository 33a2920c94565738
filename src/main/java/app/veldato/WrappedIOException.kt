/*
 * Wraps an IOException as source; fetchFile catches it to fall back on a cached file.
 */
package app.veldato

import java.io.IOException

class WrappedIOException(
    val source: IOException
) : IOException(source)
