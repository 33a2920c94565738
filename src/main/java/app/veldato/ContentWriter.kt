/*
 * One operation: copy an input stream's content into the target file.
 */
package app.veldato

import java.io.File
import java.io.InputStream

internal interface ContentWriter {
    fun copyTo(input: InputStream, target: File)
}
