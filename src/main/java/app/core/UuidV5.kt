/*
 * Derives a name-based UUID in RFC 4122 version 5 form from the SHA-1 digest of the namespace's 16
 * bytes followed by the string's bytes.
 */
package app.core

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

val NIL_UUID = UUID(0, 0)

fun String.nameBasedUuid(nsUuid: UUID = NIL_UUID): UUID {
    val md = MessageDigest.getInstance("SHA-1")
    val hi = nsUuid.mostSignificantBits
    val lo = nsUuid.leastSignificantBits
    md.update(ByteBuffer.allocate(16).putLong(hi).putLong(lo).array())
    md.update(toByteArray())
    val data = md.digest()
    // Set version 5 and the RFC 4122 variant bits
    data[6] = (data[6].toInt() and 0x0F or 0x50).toByte()
    data[8] = (data[8].toInt() and 0x3F or 0x80).toByte()
    // The digest is 20 bytes, and only the first 16 become the UUID, read big-endian as its high
    // and low halves.
    val bb = ByteBuffer.wrap(data, 0, 16)
    val msb = bb.long
    val lsb = bb.long
    return UUID(msb, lsb)
}
