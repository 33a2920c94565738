/*
 * Copies an InputStream into a file chunk by chunk, wrapping only read failures in
 * WrappedIOException, while write failures propagate unchanged.
 */
package app.veldato

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

internal object ContentFileWriter : ContentWriter {
    override fun copyTo(input: InputStream, target: File) {
        FileOutputStream(target).use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = try {
                    input.read(buffer)
                } catch (throwable: IOException) {
                    throw WrappedIOException(throwable)
                }
                if (count < 0) break
                output.write(buffer, 0, count)
            }
            // Syncs to the device while the descriptor is still open, before use closes it.
            output.fd.sync()
        }
    }
}
