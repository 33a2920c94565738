/*
 * File.renameTo reports failure only by returning false, so replace turns that false into an
 * IOException that names both paths.
 */
package app.veldato

import java.io.File
import java.io.IOException

/**
 * Swaps source in for destination with one rename, so readers see either the old or the new file.
 */
internal object AtomicFileReplacer {
    fun replace(source: File, destination: File) {
        if (!source.renameTo(destination)) {
            throw IOException("Can't replace '$destination' with '$source'.")
        }
    }
}
