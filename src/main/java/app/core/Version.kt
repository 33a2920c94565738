/*
 * Parses a dotted version string into numeric components and orders versions by them. Whitespace
 * is stripped. Each segment yields its leading digits, capped to the first nine. A segment with no
 * leading digit is skipped, so "1.beta.3" gives [1,3]. Trailing zeros are then removed, so "1.2.0"
 * and "1.2" compare and hash equal, while toString keeps the raw text.
 */
package app.core

class Version(val versionString: String) : Comparable<Version> {

    val subversions = ArrayList<Int>()

    init {
        val segments = versionString.replace(Regex("\\s"), "").split(".")
        segments.forEach { segment ->
            var segmentNumber: Int
            if (segment.length > 0) {
                var isDigit = true
                for (j in 0..segment.length-1) {
                    if (!segment[j].isDigit()) {
                        isDigit = false
                        break
                    }
                }
                if (isDigit) {
                    // Keeping at most nine digits keeps the value within Int range: "12345678901"
                    // becomes 123456789.
                    segmentNumber = if (segment.length > 9) {
                        segment.substring(0, 9).toInt()
                    } else {
                        segment.toInt()
                    }
                    subversions.add(segmentNumber)
                    return@forEach
                }
            }
            // Otherwise take the leading digits of the segment, if any
            for (j in 0..segment.length-1) {
                if (!segment[j].isDigit()) {
                    // A j above zero means at least one digit comes before the first non-digit, so
                    // "rc1" adds nothing while "3rc" adds 3.
                    if (j > 0) {
                        val firstDigitBlock = segment.substring(0, j)
                        segmentNumber = if (firstDigitBlock.length > 9) {
                            firstDigitBlock.substring(0, 9).toInt()
                        } else {
                            firstDigitBlock.toInt()
                        }
                        subversions.add(segmentNumber)
                    }
                    break
                }
            }
        }
        // Drop trailing zero components
        while (this.subversions.isNotEmpty() && (this.subversions.lastIndexOf(0) == this.subversions.size - 1)) {
            // Here lastIndexOf(0) is the last index, so this removes the final element; [2,0,0]
            // shrinks to [2].
            this.subversions.removeAt(this.subversions.lastIndexOf(0))
        }
    }

    /**
     * Versions with equal component lists are equal; anything else falls back to identity.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Version) {
            if (compare(subversions, other.subversions) == 0) return true
        }
        return super.equals(other)
    }

    /**
     * This agrees with equals because trailing zeros are already stripped, so versions that
     * compare equal have identical lists.
     */
    override fun hashCode(): Int {
        return 31 + subversions.hashCode()
    }

    override fun toString(): String {
        return versionString
    }

    override fun compareTo(other: Version): Int {
        return if (compare(subversions, other.subversions) == 0) 0
        else if (compare(subversions, other.subversions) < 0) -1
        else 1
    }

}
